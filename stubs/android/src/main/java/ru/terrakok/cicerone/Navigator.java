// Stand-in for Cicerone 5's Navigator (ru.terrakok.cicerone): applies navigation commands.
package ru.terrakok.cicerone;

import ru.terrakok.cicerone.commands.Command;

public interface Navigator {
    void applyCommands(Command[] commands);
}
