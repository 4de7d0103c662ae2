/*
 * Shows a title-less dialog that asks whether to add an item to the calendar, with a checkbox for
 * remembering the answer. Each button first stores the answer through Preferences.setMyAgendaPrefs
 * if the box is ticked. It then hands the click to the calling fragment, but only when that
 * fragment is an EventDescriptionFragment or a SessionEventListFragment. The caller is kept in mSf
 * by newInstance, and onCreate takes it from getTargetFragment when the field is empty.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.DateFormat;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.fragments.EventDescriptionFragment;
import pl.bramevex.myconf.fragments.SessionEventListFragment;

public class AddToCalendarDialogFragment extends DialogFragment {

    private CheckBox decisionCheck;
    Button addButton;
    Button dontAddButton;
    DateFormat formatter;
    Fragment mSf;

    public static AddToCalendarDialogFragment newInstance(Fragment sf){
        AddToCalendarDialogFragment dialog = new AddToCalendarDialogFragment();
        // The target fragment is held in this field and registered as the target fragment; it is not
        // put into the arguments Bundle.
        dialog.mSf = sf;
        dialog.setTargetFragment(sf, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);

        // When the framework rebuilds the dialog with the default constructor, newInstance does
        // not run and mSf is null, but the target fragment set in newInstance is restored by the
        // FragmentManager.
        if (mSf == null) {
            mSf = getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself.
        View v = inflater.inflate(R.layout.add_to_calendar_question_dialog, container, false);
        decisionCheck = (CheckBox)v.findViewById(R.id.calendar_checkbox);

        dontAddButton = (Button)v.findViewById(R.id.calendar_dont_add_button);
        dontAddButton.setOnClickListener(dontAddClickListener);

        addButton = (Button)v.findViewById(R.id.calendar_add_button);
        addButton.setOnClickListener(addClickListener);

        return v;
    }

    View.OnClickListener dontAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An unticked box leaves the stored agenda preference unchanged; a ticked box saves
            // the string resource two.
            if(decisionCheck.isChecked()){
                Preferences.setMyAgendaPrefs(getActivity(), getString(R.string.two));
            }

            // A caller of any other type gets no callback, and any exception thrown by the
            // callback is printed and swallowed. Neither listener dismisses the dialog itself.
            try {
                if (mSf instanceof EventDescriptionFragment){
                    EventDescriptionFragment edf =(EventDescriptionFragment)mSf;
                    edf.onDontAddClick();
                }else if(mSf instanceof SessionEventListFragment){
                    SessionEventListFragment sf = (SessionEventListFragment)mSf;
                    sf.onDontAddClick();
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirrors the other listener, but a ticked box saves the string resource one instead.
            if(decisionCheck.isChecked()){
                Preferences.setMyAgendaPrefs(getActivity(), getString(R.string.one));
            }

            try {

                if (mSf instanceof EventDescriptionFragment){
                    EventDescriptionFragment edf =(EventDescriptionFragment)mSf;
                    edf.onAddClick();
                }else if(mSf instanceof SessionEventListFragment){
                    SessionEventListFragment sf = (SessionEventListFragment)mSf;
                    sf.onAddClick();
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };
}
