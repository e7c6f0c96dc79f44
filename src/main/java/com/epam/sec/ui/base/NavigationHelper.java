/*
 * Static helpers for swapping fragments in the R.id.container view: showFragment replaces its
 * content and records the change on the back stack, while navigateToRoot and placeRootElement
 * first pop entries through clearBackStack.
 */
package com.epam.sec.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.epam.sec.R;

public final class NavigationHelper {

    private static final int ROOT_CONTAINER_ID = R.id.container;
    
    public static boolean navigateToRoot(FragmentActivity activity) {
        // Pops everything above the first back stack entry and returns true, or returns false when
        // the stack has zero or one entry.
        return clearBackStack(activity.getSupportFragmentManager(), true);
    }
    
    public static void placeRootElement(FragmentManager fragmentManager, Fragment fragment) {
        // Pops the whole stack, then adds the fragment with its own back stack entry, so it ends
        // up as the only entry; the pops are queued ahead of the commit.
        clearBackStack(fragmentManager, false);
        showFragment(fragmentManager, fragment);
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment) {
        if (activity != null) {
            showFragment(activity.getSupportFragmentManager(), fragment);
        }
    }
    
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager
            .beginTransaction()
            .replace(ROOT_CONTAINER_ID, fragment)
            .addToBackStack(null)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commit();
    }
    
    // When doPopBackStack is true the first back stack entry itself is kept.
    private static boolean clearBackStack(FragmentManager fragmentManager, boolean doPopBackStack) {
        // Example: with 3 entries and doPopBackStack true, entries 2 and 3 are popped; with 1
        // entry and false, that entry is popped; with 1 entry and true, or with 0 entries, nothing
        // changes and false is returned.
        if (fragmentManager.getBackStackEntryCount() != 0 && (fragmentManager.getBackStackEntryCount() != 1 || !doPopBackStack)) {
            int entryId = fragmentManager.getBackStackEntryAt(0).getId();
            // POP_BACK_STACK_INCLUSIVE also removes the entry with entryId. Flag 0 pops only the
            // entries above it.
            fragmentManager.popBackStack(entryId, doPopBackStack ? 0 : FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        } else {
            return false;
        }
    }
    
}
