/*
 * Clickable text span that, when tapped, shows a PersonDescriptionFragement for its person id
 * inside the host activity's detail container. The container is picked by the exact runtime class
 * of the host activity. The swap goes through that activity's FragmentSwitcher role.
 */
package pl.bramevex.myconf.common;

import android.support.v4.app.Fragment;
import android.text.style.ClickableSpan;
import android.view.View;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.fragments.PersonDescriptionFragement;

public class InternalURLSpan extends ClickableSpan {

	private SherlockFragmentActivityMy ctx;
	private String clickedSpan;
	private int clickedPersonId;

	public int getClickedPersonId() {
		return clickedPersonId;
	}

	public void setClickedPersonId(int clickedPersonId) {
		this.clickedPersonId = clickedPersonId;
	}

	public String getClickedSpan() {
		return clickedSpan;
	}

	public void setClickedSpan(String clickedSpan) {
		this.clickedSpan = clickedSpan;
	}

	/**
	 * Does nothing unless the host implements FragmentSwitcher and is exactly one of the agenda,
	 * speakers or search activities; a subclass of one of these has a different class name and is
	 * ignored. The fragment is given the same container id it is placed into and is tagged
	 * "Child".
	 */
	@Override
	public void onClick(View widget) {
		Fragment newFrag;
		if(ctx instanceof FragmentSwitcher) 
		{
			String className = ctx.getClass().getName();
			if(className.equals(AgendaSherlockFragmentActivity.class.getName())){
				newFrag = PersonDescriptionFragement.newInstance(clickedPersonId,R.id.agenda_days_fragment);
				((FragmentSwitcher) ctx).switchFragment(
						R.id.agenda_days_fragment, newFrag, 0, "Child");
			}else if(className.equals(SpeakersSherlockFragmentActivity.class.getName())){
				newFrag = PersonDescriptionFragement.newInstance(clickedPersonId,R.id.speakers_detail_fragment);
				((FragmentSwitcher) ctx).switchFragment(
						R.id.speakers_detail_fragment, newFrag, 0, "Child");
			}else if(className.equals(SearchSherlockFragmentActivity.class.getName())){
				newFrag = PersonDescriptionFragement.newInstance(clickedPersonId,R.id.search_detail_fragment);
				((FragmentSwitcher) ctx).switchFragment(
						R.id.search_detail_fragment, newFrag, 0, "Child");
			}
		}
	}

	/**
	 * Leaves clickedPersonId at 0 until setClickedPersonId is called.
	 */
	public InternalURLSpan(SherlockFragmentActivityMy ctx, String clickedString) {
		clickedSpan = clickedString;
		this.ctx = ctx;
	}

	public InternalURLSpan(int personId,SherlockFragmentActivityMy ctx, String clickedString) {
		clickedPersonId = personId;
		clickedSpan = clickedString;
		this.ctx = ctx;
	}

}
