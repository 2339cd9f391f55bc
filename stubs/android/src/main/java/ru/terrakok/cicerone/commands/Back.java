// Stand-in for Cicerone 5's Back command (ru.terrakok.cicerone.commands): leaves the current screen.
package ru.terrakok.cicerone.commands;

public class Back implements Command {
}
