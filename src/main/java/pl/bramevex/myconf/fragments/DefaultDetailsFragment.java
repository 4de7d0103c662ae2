/*
 * Shows a placeholder detail pane with an optional message and an optional icon. newInstance
 * stores only a non-null text and a positive icon id in the arguments. onCreate reads back
 * whichever keys are present, and onCreateView applies them to the inflated layout; the lifecycle
 * callbacks also log each stage.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.ui.RobotoTextView;

public class DefaultDetailsFragment extends Fragment {

	String displayedText;
	int iconId;

	public static DefaultDetailsFragment newInstance(final String displayedText, final int iconId) {
		DefaultDetailsFragment dla = new DefaultDetailsFragment();
		Bundle args = new Bundle();
		if(displayedText!=null) args.putString("displayedText", displayedText);
		// Zero or negative ids are left out, so iconId stays 0 and the image is not made visible.
		if(iconId>0) args.putInt("iconId", iconId);
		dla.setArguments(args);
		return dla;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.i("DefaultDetailsFragment", "onCreateView");
		View v = inflater.inflate(R.layout.empty_fragment, container, false);
		AnimationManager.setAnimationOnObject(v, 2, 50);
		RobotoTextView tv = (RobotoTextView) v.findViewById(R.id.empty_fragment_textview);
		final ImageView displayedIcon = (ImageView) v.findViewById(R.id.empty_fragment_image);
		if(displayedText!=null) tv.setText(displayedText);
		if(iconId>0){
			displayedIcon.setImageDrawable(getResources().getDrawable(iconId));
			displayedIcon.setVisibility(View.VISIBLE);
		}
		return v;
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		Log.i("DefaultDetailsFragment", "onAttach");
	}

	@Override
	public void onDetach() {
		Log.i("DefaultDetailsFragment", "onDetach");
		super.onDetach();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("DefaultDetailsFragment", "onCreate");
		
		Bundle b = getArguments();
		// Absent keys leave the fields at null and 0, which onCreateView treats as no text and no
		// icon.
		if(b!=null && !b.isEmpty()){
			if(b.containsKey("displayedText")) displayedText = b.getString("displayedText");
			if(b.containsKey("iconId")) iconId = b.getInt("iconId");
		}
	}
}
