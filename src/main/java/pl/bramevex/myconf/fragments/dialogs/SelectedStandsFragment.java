/*
 * Lists selected stands in a title-less dialog and opens a stand's details when one is tapped.
 * Each entry is a string of the form "exhibitionId,standId;name". newInstance stores the list in
 * the arguments, and onCreate reads it back and creates the adapter, which onCreateView attaches
 * to the list. The adapter shows only the name part, and the click listener turns the two numbers
 * into ids for StandDescriptionFragment.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.bramevex.myconf.R;

public class SelectedStandsFragment extends DialogFragment {

    ArrayList<String> selectedStandsAL;
    SelectedStandsListAdapter selectedStandsListAdapter;

    ListView selectedStandsLV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.selected_stands, container);

        selectedStandsLV = (ListView) v.findViewById(R.id.selected_stand_lv);
        selectedStandsLV.setAdapter(selectedStandsListAdapter);
        selectedStandsLV.setOnItemClickListener(listItemOnClickListener);

        return v;

    }

    public static SelectedStandsFragment newInstance(ArrayList<String> stands){

        SelectedStandsFragment dialog = new SelectedStandsFragment();
        Bundle args = new Bundle();

        // A null list is left out of the arguments, so selectedStandsAL stays null and the adapter
        // reports zero rows.
        if(stands != null){
            args.putStringArrayList("stands", stands);
        }
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);

        Bundle b = getArguments();
        if (b != null && !b.isEmpty() && b.containsKey("stands")) {
            this.selectedStandsAL = b.getStringArrayList("stands");
        }
        // The adapter must exist before onCreateView attaches it, which the fragment lifecycle
        // ensures by calling onCreate first.
        this.selectedStandsListAdapter = new SelectedStandsListAdapter(getActivity());
    }

    private class SelectedStandsListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public SelectedStandsListAdapter(Context ctx){
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return selectedStandsAL!= null ? selectedStandsAL.size():0;
        }

        @Override
        public Object getItem(int i) {
            return selectedStandsAL.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A row's id is simply its position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused and only their text is replaced.
            if(view == null) {
                view = mInflater.inflate(R.layout.selected_stands_list_elem, null);
            }

            TextView name = (TextView)view.findViewById(R.id.selected_stands_name);

            // show only the text after ';'
            try {
                // For "12,7;Hall A" this shows "Hall A". Without a ';' indexOf returns -1, so the
                // whole string is shown, and any exception leaves the row's old text in place.
                name.setText(selectedStandsAL.get(i).substring(selectedStandsAL.get(i).indexOf(";") + 1));
            }catch (Exception e){}

            return view;
        }
    }

    AdapterView.OnItemClickListener listItemOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            try {
                String item = selectedStandsAL.get(i);

                // For "12,7;Hall A" this gives exhibitionId 12 and standId 7. A missing comma or
                // semicolon, or text that is not a number, throws, and the catch below shows a
                // toast instead.
                int exhibitionId = Integer.parseInt(item.substring(0, item.indexOf(",")));
                int standId = Integer.parseInt(item.substring(item.indexOf(",") + 1, item.indexOf(";")));

                StandDescriptionFragment sdf = StandDescriptionFragment.newInstance(standId, exhibitionId);
                // The details dialog is opened through this fragment's manager, on top of the list
                // dialog.
                sdf.show(getFragmentManager(), "DialogStandDescription");
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.there_is_no_more_information, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
