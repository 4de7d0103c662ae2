/*
 * Base fragment that fills currentCongress when it attaches. It takes the congress from the host
 * activity if that activity is a CongressViewer. Otherwise it builds a CurrentCongress from the id
 * saved in the current_congress preferences, matched against the locally loaded congress list. It
 * also carries a blockDatabase flag that it only stores and exposes.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SherlockFragmentActionTab extends Fragment
{
	public CurrentCongress currentCongress = null;
	private boolean blockDatabase = false;
	
	public boolean isBlockDatabase()
	{
		return blockDatabase;
	}
	
	public void setBlockDatabase(boolean blockDatabase)
	{
		this.blockDatabase = blockDatabase;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if(currentCongress==null)
		{
			if(activity instanceof CongressViewer) currentCongress = ((CongressViewer)activity).getCurrentCongress();
			else
			{
				SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("current_congress", 0);
		        int congId=-1;
		        // Without a preferences object or a saved value, the key stays -1.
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
