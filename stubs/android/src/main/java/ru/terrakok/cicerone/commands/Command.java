// Stand-in for Cicerone 5's Command (ru.terrakok.cicerone.commands): one navigation step.
package ru.terrakok.cicerone.commands;

public interface Command {
}
