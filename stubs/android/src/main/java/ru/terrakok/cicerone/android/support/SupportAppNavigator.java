// Stand-in for Cicerone 5's SupportAppNavigator (ru.terrakok.cicerone.android.support): applies commands as fragment transactions in one container.
package ru.terrakok.cicerone.android.support;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.LinkedList;

import ru.terrakok.cicerone.Navigator;
import ru.terrakok.cicerone.commands.Back;
import ru.terrakok.cicerone.commands.BackTo;
import ru.terrakok.cicerone.commands.Command;
import ru.terrakok.cicerone.commands.Forward;
import ru.terrakok.cicerone.commands.Replace;

/**
 * Each screen opened with forward (and each screen replacing one of those) is a back stack entry named by its
 * screen key; the root screen is not on the back stack. Transactions are committed with commit(), so they take
 * effect when the main looper runs them.
 */
public class SupportAppNavigator implements Navigator {
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final int containerId;
    /** Names of the back stack entries, kept up to date while one batch of commands is applied. */
    private final LinkedList<String> localStackCopy = new LinkedList<>();

    public SupportAppNavigator(FragmentActivity activity, FragmentManager fragmentManager, int containerId) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    @Override
    public void applyCommands(Command[] commands) {
        // runs what earlier batches committed, so the current fragment and the back stack are those on screen
        fragmentManager.executePendingTransactions();
        localStackCopy.clear();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            localStackCopy.add(fragmentManager.getBackStackEntryAt(i).getName());
        }
        for (Command command : commands) {
            applyCommand(command);
        }
    }

    private void applyCommand(Command command) {
        if (command instanceof Forward) {
            forward((Forward) command);
        } else if (command instanceof Replace) {
            replace((Replace) command);
        } else if (command instanceof BackTo) {
            backTo((BackTo) command);
        } else if (command instanceof Back) {
            back();
        }
    }

    private void forward(Forward command) {
        SupportAppScreen screen = (SupportAppScreen) command.getScreen();
        Fragment fragment = screen.getFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        setupFragmentTransaction(command, fragmentManager.findFragmentById(containerId), fragment, fragmentTransaction);
        fragmentTransaction
                .replace(containerId, fragment)
                .addToBackStack(screen.getScreenKey())
                .commit();
        localStackCopy.add(screen.getScreenKey());
    }

    private void replace(Replace command) {
        SupportAppScreen screen = (SupportAppScreen) command.getScreen();
        Fragment fragment = screen.getFragment();
        if (localStackCopy.isEmpty()) {
            // the root screen: replaced in place
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            setupFragmentTransaction(command, fragmentManager.findFragmentById(containerId), fragment, fragmentTransaction);
            fragmentTransaction
                    .replace(containerId, fragment)
                    .commit();
        } else {
            // a screen on the back stack: popped, and the new one takes its place on the back stack
            Fragment currentFragment = fragmentManager.findFragmentById(containerId);
            fragmentManager.popBackStack();
            localStackCopy.removeLast();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            setupFragmentTransaction(command, currentFragment, fragment, fragmentTransaction);
            fragmentTransaction
                    .replace(containerId, fragment)
                    .addToBackStack(screen.getScreenKey())
                    .commit();
            localStackCopy.add(screen.getScreenKey());
        }
    }

    private void back() {
        if (localStackCopy.isEmpty()) {
            activityBack();
        } else {
            fragmentManager.popBackStack();
            localStackCopy.removeLast();
        }
    }

    private void backTo(BackTo command) {
        if (command.getScreen() == null) {
            backToRoot();
            return;
        }
        String key = command.getScreen().getScreenKey();
        int index = localStackCopy.lastIndexOf(key);
        if (index == -1) {
            backToRoot();
        } else {
            fragmentManager.popBackStack(key, 0);
            while (localStackCopy.size() > index + 1) {
                localStackCopy.removeLast();
            }
        }
    }

    private void backToRoot() {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        localStackCopy.clear();
    }

    /** Back with nothing left to go back to: the activity ends. */
    private void activityBack() {
        activity.finish();
    }

    /**
     * Called before a transaction that shows a new fragment (forward, replace) is committed, with the fragment on
     * screen (null when the container is empty) and the one coming.
     */
    protected void setupFragmentTransaction(Command command,
                                            Fragment currentFragment,
                                            Fragment nextFragment,
                                            FragmentTransaction fragmentTransaction) {
    }
}
