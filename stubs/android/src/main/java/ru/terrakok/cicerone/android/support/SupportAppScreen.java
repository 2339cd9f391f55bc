// Stand-in for Cicerone 5's SupportAppScreen (ru.terrakok.cicerone.android.support): a screen shown as an androidx Fragment.
package ru.terrakok.cicerone.android.support;

import androidx.fragment.app.Fragment;

import ru.terrakok.cicerone.Screen;

public abstract class SupportAppScreen extends Screen {
    /** A new fragment for this screen; overridden by each screen. */
    public Fragment getFragment() {
        return null;
    }
}
