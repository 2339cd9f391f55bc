// Stand-in for Cicerone 5's Router (ru.terrakok.cicerone): turns navigation calls into commands for the navigator holder.
package ru.terrakok.cicerone;

import ru.terrakok.cicerone.commands.Back;
import ru.terrakok.cicerone.commands.BackTo;
import ru.terrakok.cicerone.commands.Command;
import ru.terrakok.cicerone.commands.Forward;
import ru.terrakok.cicerone.commands.Replace;

public class Router {
    final NavigatorHolder navigatorHolder = new NavigatorHolder();

    /** Opens the screen on top of the current one (back returns to the current one). */
    public void navigateTo(Screen screen) {
        navigatorHolder.executeCommands(new Command[]{new Forward(screen)});
    }

    /** Puts the screen in place of the current one. */
    public void replaceScreen(Screen screen) {
        navigatorHolder.executeCommands(new Command[]{new Replace(screen)});
    }

    /** Clears the whole chain and makes the screen its root. */
    public void newRootScreen(Screen screen) {
        navigatorHolder.executeCommands(new Command[]{new BackTo(null), new Replace(screen)});
    }

    /** Goes back to the root screen, then opens the screens on top of it, one after another. */
    public void newChain(Screen... screens) {
        Command[] commands = new Command[screens.length + 1];
        commands[0] = new BackTo(null);
        for (int i = 0; i < screens.length; i++) {
            commands[i + 1] = new Forward(screens[i]);
        }
        navigatorHolder.executeCommands(commands);
    }

    /** Leaves the current screen (the navigator finishes the activity when nothing is left). */
    public void exit() {
        navigatorHolder.executeCommands(new Command[]{new Back()});
    }
}
