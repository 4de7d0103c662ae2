package pl.bramevex.myconf.abshelper;

import android.support.v4.app.Fragment;

/**
 * Lets a fragment ask its host to show, hide or reset the fragment in a container view, identified
 * by view id.
 */
public interface FragmentSwitcher {

    /**
     * Replace the Fragment in the given container with a given
     * Fragment.
     * 
     * @param containerViewId
     *            Container in which the Fragment is placed.
     * @param fragment
     *            Fragment to place.
     * @param transition
     *            Optional transition to use.
     * @param tag
     *            Optional tag, which the Fragment will get
     *            assigned.
     */
    public void switchFragment(int containerViewId, Fragment fragment, Integer transition, String tag);
    /**
     * Empties the given container.
     */
    public void hideFragment(int containerViewId);
    public void setDefaultDetailsFragment(int containerViewId, Fragment currentFragment);
}
