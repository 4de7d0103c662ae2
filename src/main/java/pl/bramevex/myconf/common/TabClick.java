/*
 * Click listener that first broadcasts the myconference_home_activities action, which tab groups
 * receive to return to their first child, and then switches the TabHost to the stored tab index.
 */
package pl.bramevex.myconf.common;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

public class TabClick implements View.OnClickListener
{
	public int tbInd;
	public TabHost th;
	
	public TabClick(int tbi, TabHost tabh)
	{
		tbInd=tbi;
		th=tabh;
	}

	@Override
	public void onClick(View v)
	{
		addOnTabClick();
		th.setCurrentTab(tbInd);
	}
	
	private void addOnTabClick()
	{	
		Intent i = new Intent();
		i.setAction("myconference_home_activities");
		th.getContext().sendBroadcast(i);
	}
	
}
