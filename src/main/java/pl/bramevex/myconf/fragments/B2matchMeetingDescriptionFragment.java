/*
 * Shows one b2match meeting from strings passed as fragment arguments. newInstance stores eight
 * values under short keys, and onCreate reads them back into fields. onCreateView inflates the
 * layout and calls populateView. That method writes an HTML title with the partner's name and
 * organisation, a start date and time with an end time, and optional location, table and type
 * lines.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;

/** Fragment showing the details of a b2match meeting */
public class B2matchMeetingDescriptionFragment extends Fragment{
	
	// FRAGMENT OPTIONS //
	
	private TextView eventDescriptionTitle;
	private TextView eventDescriptionTitleLabel;
	private TextView eventLocation;
	private TextView eventDescriptionStartDate;
	private TextView eventDescriptionEndDate;

	/**
	 * These fields stay null when the fragment has no arguments.
	 */
	private String b2mSessionTitle;
	/**
	 * Expected as a date, a 'T', a time with seconds and one trailing character. populateView
	 * trims by these positions.
	 */
	private String begin;
	private String end;
	private String table;
	private String location;
	private String type;
	private String partnerName;
	private String partnerOrganisation;
	
	// DATEFORMATTER
	
	DateFormat formatter;
	
	/** Context for this fragment */
	public Context ctx;
	
	/**
	 * The bundle keys here must match those read in onCreate.
	 */
	public static B2matchMeetingDescriptionFragment newInstance(
			String _b2mSessionTitle, String _begin, String _end, String _table, String _location, String _type, String _partnerName, String _partnerOrganisation){
		
		B2matchMeetingDescriptionFragment myFragment = new B2matchMeetingDescriptionFragment();
		Bundle args = new Bundle();
		args.putString("seT", _b2mSessionTitle);
		args.putString("beg", _begin);
		args.putString("end", _end);
		args.putString("table", _table);
		args.putString("locat", _location);
		args.putString("type", _type);
		args.putString("pName", _partnerName);
		args.putString("pOrg", _partnerOrganisation);
		
		myFragment.setArguments(args);
		return myFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	 	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 	
		// Take arguments to the eventDescription
		Bundle b = getArguments();
		
		// A missing or empty bundle leaves every string field null.
		if(b!=null && !b.isEmpty()){
			b2mSessionTitle = b.getString("seT");
			begin = b.getString("beg");
			end = b.getString("end");
			table = b.getString("table");
			location = b.getString("locat");
			type = b.getString("type");
			partnerName = b.getString("pName");
			partnerOrganisation = b.getString("pOrg");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("B2matchMeetingDescriptionFragment","onCreateView");
		final View v = inflater.inflate(R.layout.b2match_meeting_description, container, false);
		
		eventDescriptionTitle = (TextView) v.findViewById(R.id.event_description_title);
		eventDescriptionTitleLabel = (TextView) v.findViewById(R.id.event_description_title_label);
		eventLocation = (TextView) v.findViewById(R.id.event_description_location);
		eventDescriptionStartDate = (TextView) v.findViewById(R.id.event_description_start_date);
		eventDescriptionEndDate = (TextView) v.findViewById(R.id.event_description_end_date);

		populateView();
		return v;
	}	
	
	/** Checks if string is null or empty */
	private static boolean isNullOrBlank(String s){
		// Whitespace-only strings count as blank.
		return (s==null || s.trim().equals(""));
	}
	
	/** Converts b2match date string to nicer format */
	public String convertToNicerDate(String b2matchDate)
	{
		Date b2matchDateObj = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
		    // Only the leading yyyy-MM-dd is parsed.
		    b2matchDateObj = sdf.parse(b2matchDate);
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		// Default-locale output: abbreviated weekday, abbreviated month, day of month.
		SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, MMM d");
		return sdf1.format(b2matchDateObj);
	}
	
	/** Load data to the fragment views */
	private void populateView(){
		// Uppercases whatever label text the layout supplies.
		eventDescriptionTitleLabel.setText(eventDescriptionTitleLabel.getText().toString().toUpperCase());
		eventDescriptionTitleLabel.setVisibility(View.VISIBLE);
		
		// Partner name in bold, organisation on the next line.
		final String mtitle = "<b>"+getString(R.string.meeting_with_)+partnerName+"</b><br />"+partnerOrganisation;
		
		eventDescriptionTitle.setText(Html.fromHtml(mtitle));
		eventDescriptionTitle.setVisibility(View.VISIBLE);
		
		// The date lines are filled only when both begin and end are non-blank.
		if( !(isNullOrBlank(begin)) && !(isNullOrBlank(end)) ){
			
			// One line fancy date
			
			String startDateTime = begin;
			// For a string of the form yyyy-MM-ddTHH:mm:ssZ, startDate is the text before the last
			// 'T'. startTime drops the 'T' and the final character, giving HH:mm:ss.
			String startDate = startDateTime.substring(0, startDateTime.lastIndexOf('T'));
			String startTime = startDateTime.substring(startDateTime.lastIndexOf('T')+1, 
						startDateTime.length()-1);
			
			// Cutting at the last ':' drops the seconds, so HH:mm:ss shows as HH:mm.
			eventDescriptionStartDate.setText(Html.fromHtml(convertToNicerDate(startDate)
						+", <b>"+startTime.substring(0, startTime.lastIndexOf(':'))+ "</b> -") );
			
			eventDescriptionStartDate.setVisibility(View.VISIBLE);
			
			// Only the end time is shown, the end date is assumed to be the start date
			String endDate = end;
			// The end value gets the same slicing as the start, giving HH:mm:ss before the seconds
			// are cut.
			String endTime = endDate.substring(endDate.lastIndexOf('T')+1, endDate.length()-1);
			
			eventDescriptionEndDate.setText(Html.fromHtml("<b>"+endTime.substring(0, endTime.lastIndexOf(':'))+"</b>"));
			eventDescriptionEndDate.setVisibility(View.VISIBLE);
		}
		
		// Each optional part is added only when non-empty, with a <br /> in front so it starts its
		// own line.
		final String mlocation = ( location != null && location.length() > 0) ? "<br />"+getString(R.string.my_agenda_location_string)+" <b>"+location+"</b>" : "";
		final String mtable = ( table != null && table.length() > 0) ? "<br />table <b>"+table+"</b>" : "";
		final String s = ( type != null && type.length() > 0) ? "<br /><b>"+type+"</b>" : "";
		
		// Parts that are empty add nothing, so the view may show only blank text.
		eventLocation.setText(Html.fromHtml(mlocation+mtable+s));
		eventLocation.setVisibility(View.VISIBLE);	
	}
}
