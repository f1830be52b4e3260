/*
 * Shows the fragment for a tag in a container, replacing whatever is there, unless a fragment with
 * that tag is already visible. First it saves the state of every fragment the manager holds into a
 * static map keyed by tag. A fragment created later for the same tag starts from that saved state.
 * The map outlives the manager and is shared by every call.
 */
package de.calrorix.customer.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentHelper {
    public interface FragmentFactory {
        Fragment createFragment(String tag);
    }

    /**
     * Static, so saved states survive across activities for the life of the process, and a later
     * save under the same tag replaces the earlier one.
     */
    private static Map<String, Fragment.SavedState> savedStates = new HashMap<String, Fragment.SavedState>();

    public static void showFragment(FragmentManager manager, int containerID, String tag, FragmentFactory factory) {
        Fragment currentFragment = manager.findFragmentByTag(tag);
        if (currentFragment == null || !currentFragment.isVisible()) {
            List<Fragment> fragments = manager.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    savedStates.put(f.getTag(), manager.saveFragmentInstanceState(f));
                }
            }

            Fragment newFragment = factory.createFragment(tag);
            if (savedStates.containsKey(tag)) {
                newFragment.setInitialSavedState(savedStates.get(tag));
            }

            manager.beginTransaction().replace(containerID, newFragment, tag).commit();
        }
    }
}
