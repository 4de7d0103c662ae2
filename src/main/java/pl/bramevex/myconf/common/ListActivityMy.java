/*
 * Swallows the search key by reporting it handled, and keeps back key presses away from the
 * ListActivity handling.
 */
package pl.bramevex.myconf.common;

import android.app.ListActivity;
import android.view.KeyEvent;

/**
 * List activity with additional features specific to this application
 */
public class ListActivityMy extends ListActivity{
	@Override
	public boolean onSearchRequested() {
        return true;
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
	    }
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
