/*
 * Collects an optional place or name text and an optional start and end date, checks them, and
 * turns them into a server query path. The resulting path is passed to a new
 * SearchResultListFragment, which the host activity shows through FragmentSwitcher. The search
 * runs from the search button or from the keyboard action on the text field, and both paths hide
 * the soft keyboard before calling doSearch. A chosen date does not come straight back here:
 * DatePickerFragment hands it to the hosting CongressManagerActivity. The text and dates are kept
 * in fields, so onCreateView can refill the form when the view is rebuilt.
 */
package pl.bramevex.myconf.congressmanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.HttpConnector;

public class SearchCategoriesFragment extends Fragment {

	/**
	 * Argument key under which newInstance stores the container id and onCreate reads it back.
	 */
	public static final String CONTAINER_ID = "cont_id";
	/**
	 * Stays null when the fragment has no arguments; otherwise it is passed to switchFragment and
	 * to the result list.
	 */
	Integer containerId;

	/**
	 * Last trimmed text read by doSearch; onCreateView puts it back into the field after the view
	 * is recreated.
	 */
	String congressNamePlace = null;

	AutoCompleteTextView congressPlaceNameACTV;
	TextView congressStartDateTV, congressEndDateTV;
	ImageButton congressStartDateB, congressEndDateB, congressStartDateClearB,
			congressEndDateClearB;
	Button congressSearchB;

	/**
	 * A null value means the bound is unset: the clear buttons reset it to null, and doSearch uses
	 * null to choose the query form.
	 */
	private Date sDate;
	private Date eDate;

	private int sYear;
	private int sMonth;
	private int sDay;

	private int eYear;
	private int eMonth;
	private int eDay;

	/**
	 * Pattern gives the year, the abbreviated month name and the day of month, for display only.
	 */
	SimpleDateFormat sdf;

	private String dateUnset;

	/**
	 * Passed as the result list's date string; that fragment parses it into the date that keys its
	 * adapter, its broadcast action and its listener calls.
	 */
	private String fakeDateString = "1990-01";

	static final int DATE_DIALOG_ID = 0;

	/**
	 * Creates the fragment with num stored under CONTAINER_ID, the container the result list is
	 * later switched into.
	 */
	static SearchCategoriesFragment newInstance(int num) {

		SearchCategoriesFragment f = new SearchCategoriesFragment();

		// Supply num input as an argument.
		Bundle b = new Bundle();
		b.putInt(CONTAINER_ID, num);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// update UI parameters based on the passed arguments
		if (getArguments() != null) {
			containerId = getArguments().getInt(CONTAINER_ID);
		}

		// Created here so it exists before onCreateView formats any restored dates; getString
		// needs the fragment attached, so it cannot run in a constructor.
		sdf = new SimpleDateFormat("yyyy MMM dd");
		dateUnset = getString(R.string.date_unset);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.congress_search_categories,
				container, false);

		congressPlaceNameACTV = (AutoCompleteTextView) v
				.findViewById(R.id.congress_search_edit_name_place);

		congressStartDateTV = (TextView) v
				.findViewById(R.id.congress_search_start_date);
		congressEndDateTV = (TextView) v
				.findViewById(R.id.congress_search_end_date);

		congressStartDateB = (ImageButton) v
				.findViewById(R.id.congress_search_start_date_button);
		congressEndDateB = (ImageButton) v
				.findViewById(R.id.congress_search_end_date_button);
		congressSearchB = (Button) v.findViewById(R.id.congress_search_button);
		congressStartDateClearB = (ImageButton) v
				.findViewById(R.id.congress_search_start_date_clear);
		congressEndDateClearB = (ImageButton) v
				.findViewById(R.id.congress_search_end_date_clear);

		congressPlaceNameACTV
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Any of these cases hides the keyboard and searches; returning false lets
						// the view's default action handling continue.
						switch (actionId) {
						case EditorInfo.IME_ACTION_NEXT:
						case KeyEvent.KEYCODE_ENTER:
						case EditorInfo.IME_ACTION_DONE:
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							// The focused view supplies the window token; when nothing has focus
							// the keyboard is left alone and the search still runs.
							View v1 = getActivity().getCurrentFocus();
							if (v1 != null) {
								imm.hideSoftInputFromWindow(v1.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
							doSearch();
							break;
						}
						return false;
					}
				});

		// Fields outlive the view, so values chosen before a view rebuild are shown again.
		if (sDate != null)
			congressStartDateTV.setText(sdf.format(sDate));
		if (eDate != null)
			congressEndDateTV.setText(sdf.format(eDate));
		if (congressNamePlace != null)
			congressPlaceNameACTV.setText(congressNamePlace);

		congressStartDateB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// true marks the picker as setting the start date; the chosen date goes to the
				// activity, not to this fragment.
				DialogFragment datePickerDialog = DatePickerFragment
						.newInstance(true);

				datePickerDialog.show(getActivity()
						.getSupportFragmentManager(),
						"start_date_picker_dialog");
			}
		});

		congressEndDateB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				DialogFragment datePickerDialog = DatePickerFragment
						.newInstance(false);
				datePickerDialog.show(getActivity()
						.getSupportFragmentManager(), "end_date_picker_dialog");

			}
		});

		congressStartDateClearB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Null makes doSearch treat the start as open, which becomes 0 seconds in the
				// query.
				sDate = null;
				congressStartDateTV.setText(dateUnset);
			}
		});

		congressEndDateClearB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				eDate = null;
				congressEndDateTV.setText(dateUnset);
			}
		});
		congressSearchB.setOnClickListener(searchClickListener);
		return v;
	}

	/**
	 * Same keyboard-hiding and search steps as the editor listener, shared by the search button.
	 */
	View.OnClickListener searchClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View v1 = getActivity().getCurrentFocus();
			if (v1 != null) {
				imm.hideSoftInputFromWindow(v1.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			doSearch();

		}
	};

	/**
	 * In the dates-only example, a start date of 1000000000 seconds with no end date gives
	 * ".../date/1000000000/2147483647/". Dates are sent as whole Unix seconds: a missing start
	 * becomes 0 and a missing end becomes Integer.MAX_VALUE.
	 */
	public void doSearch() {

		boolean online = HttpConnector.isOnline(getActivity());
		if (!online) {
			Toast.makeText(getActivity(),
					R.string.congress_search_offline_mode_message,
					Toast.LENGTH_SHORT).show();
		} else {
			// The field is null before onCreateView; then the previously stored text is used
			// instead.
			if (congressPlaceNameACTV != null)
				congressNamePlace = congressPlaceNameACTV.getText().toString()
						.trim();
			// At least one of text, start date or end date must be given.
			if ((congressNamePlace == null || congressNamePlace.length()<=0 )
					&& sDate == null && eDate == null) {
				Toast.makeText(getActivity(),
						getString(R.string.congress_search_no_values_message),
						Toast.LENGTH_SHORT).show();
			}else if(sDate!=null && eDate!=null && eDate.before(sDate)){
				Toast.makeText(getActivity(),
						getString(R.string.congress_search_start_end_date_conflict_message),
						Toast.LENGTH_SHORT).show();
			} else {
				String query;
				// Text plus any date uses the "/q/" form; text alone uses "/pname/"; dates alone
				// use "/date/".
				if (congressNamePlace != null && congressNamePlace.length()>0 && (sDate != null || eDate != null)) {
					long sDateL = 0;
					long eDateL = Integer.MAX_VALUE;
					if (sDate != null)
						sDateL = sDate.getTime() / 1000L;
					if (eDate != null)
						eDateL = eDate.getTime() / 1000L;
					query = "/availableCon2/resources/entities.tcongresses"
							+ "/q/" + Uri.encode(congressNamePlace) + "/" + sDateL + "/"
							+ eDateL + "/";

				} else if (sDate == null && eDate == null) {

					query = "/availableCon2/resources/entities.tcongresses"
							+ "/pname/" + Uri.encode(congressNamePlace) + "/";

				} else {

					long sDateL = 0;
					long eDateL = Integer.MAX_VALUE;
					if (sDate != null)
						sDateL = sDate.getTime() / 1000L;
					if (eDate != null)
						eDateL = eDate.getTime() / 1000L;
					query = "/availableCon2/resources/entities.tcongresses"
							+ "/date/" + sDateL + "/" + eDateL + "/";
				}

				// The activity is also cast to AvailableMonthCursor for the result list, so a
				// FragmentSwitcher that does not implement it throws ClassCastException.
				FragmentActivity afs = getActivity();
				if (afs instanceof FragmentSwitcher) {
					((FragmentSwitcher) afs).switchFragment(
							containerId,
							SearchResultListFragment.newInstance(containerId,
									query, fakeDateString,
									(AvailableMonthAdapter.AvailableMonthCursor) getActivity()), 0,
							"Child");
				}
			}

		}
	}

	/**
	 * Month is zero-based, as DatePickerDialog delivers it. set(year, month, day) keeps the
	 * current time of day from getInstance, so an end date picked later on the same day is not
	 * before the start. The view must exist, because the text view is updated here.
	 */
	public void setStartDate(int year, int month, int day) {

		sYear = year;
		sMonth = month;
		sDay = day;
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		sDate = cal.getTime();
		congressStartDateTV.setText(sdf.format(sDate));
	}

	public void setEndDate(int year, int month, int day) {

		eYear = year;
		eMonth = month;
		eDay = day;
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		eDate = cal.getTime();
		congressEndDateTV.setText(sdf.format(eDate));
	}

	/**
	 * Shows a date picker opened at today and reports the chosen date for either the start or the
	 * end bound.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * Defaults to the start date when no argument is present.
		 */
		private boolean startDate = true;

		public final static String START_DATE_KEY = "start_date";

		static DatePickerFragment newInstance(boolean setStartDate) {

			DatePickerFragment f = new DatePickerFragment();

			// Tell the picker whether it sets the start or the end date.
			Bundle b = new Bundle();
			b.putBoolean(START_DATE_KEY, setStartDate);
			f.setArguments(b);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// update UI parameters based on the passed arguments
			Bundle b = getArguments();
			if (b != null) {
				if (b.containsKey(START_DATE_KEY)) {
					startDate = b.getBoolean(START_DATE_KEY);
				}
			}

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);

			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);

		}

		/**
		 * Only a CongressManagerActivity host receives the date; under any other activity the
		 * choice is dropped.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {

			if (getActivity() instanceof CongressManagerActivity) {
				if (startDate)
					((CongressManagerActivity) getActivity()).setSearchStartDate(year, month,
							day);
				else
					((CongressManagerActivity) getActivity()).setSearchEndDate(year, month, day);

			}
		}
	}

}
