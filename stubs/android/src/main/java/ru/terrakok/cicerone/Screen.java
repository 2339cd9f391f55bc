// Stand-in for Cicerone 5's Screen (ru.terrakok.cicerone): a destination named by its key.
package ru.terrakok.cicerone;

public abstract class Screen {
    /** The class name: each screen class (or object) is one destination. */
    public String getScreenKey() {
        return getClass().getName();
    }
}
