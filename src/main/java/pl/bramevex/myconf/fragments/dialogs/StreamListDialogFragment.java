/*
 * Shows an alert dialog that lists the stream URIs passed to newInstance as numbered entries.
 * Tapping an entry starts that stream through StreamIntentIntegrator.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stream.StreamIntentIntegrator;

public class StreamListDialogFragment extends DialogFragment{

	private static final String URIS_KEY = "stream_uris";
	ArrayList<String> uris;
	
	/**
	 * 
	 * @param uris - ArrayList<String> of uris
	 * @return new Dialog with list of uris
	 */
	public static StreamListDialogFragment newInstance(ArrayList<String> uris){
		StreamListDialogFragment f = new StreamListDialogFragment();
		Bundle args = new Bundle();
		args.putStringArrayList(URIS_KEY, uris);
		f.setArguments(args);
		
		return f;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Read again from the arguments each time the dialog is built, so the list survives
    	// recreation of the fragment.
    	uris = getArguments().getStringArrayList(URIS_KEY);
    	String[] urisNames = new String[uris.size()];
    	for (int i = 0; i < urisNames.length; i++) {
			// Labels are the stream string followed by a 1-based index, so three URIs get labels
			// ending in 1, 2 and 3.
			urisNames[i] = getActivity().getString(R.string.stream_space) + (i+1);
		}
    	
       
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.available_streams)
               .setItems(urisNames, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's 0-based position, which matches the index of its
					// URI in the list.
					StreamIntentIntegrator integrator = new StreamIntentIntegrator(getActivity(), 
							uris.get(which));
					integrator.initiateStream();
			}
		});
        
        return builder.create();
    }


}
