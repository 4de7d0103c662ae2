package pl.bramevex.myconf.common;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * A class created as if father class for each activity used in mobile congress application.
 *
 *
 */
public class ActivityMy extends Activity {


    /**
     * Returning true without starting a search suppresses the search UI.
     */
    @Override
    public boolean onSearchRequested() {

        return true;
    }

    /**
     * Back is consumed on key up and not passed to super, so the default back handling never runs
     * in subclasses.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {

            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Back key-down is not passed to super either.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
