/*
 * Supplies a dialog fragment that works out which congress it shows when it attaches to an
 * activity. The congress comes from the host activity when that activity implements
 * CongressViewer. Otherwise the fragment reads the id saved in the current_congress preferences
 * and looks it up among the congresses loaded by LocalSettings.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;

import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SherlockDialogFragmentMy extends DialogFragment
{
	public CurrentCongress currentCongress = null;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A congress assigned before attaching is kept; the lookup runs only while the field is
		// null.
		if(currentCongress==null)
		{
			if(activity instanceof CongressViewer) currentCongress = ((CongressViewer)activity).getCurrentCongress();
			else
			{
				SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("current_congress", 0);
		        int congId=-1;
		        if(prefs!=null) congId = prefs.getInt("congressId", -1);
		        AvailableCongresses ac = LocalSettings.readLoadedCongresses(getActivity().getApplicationContext()).get(congId);
		        CurrentCongress cc = new CurrentCongress();
		        cc.setCongressId(ac.getId());
		        cc.setCongressObject(ac);
		        currentCongress = cc;
			}
		}
	}
	
}
