/*
 * Runs as a full-width, untitled dialog that asks whether to add one event to the device calendar.
 * The event fields come from intent extras. Either button can record the choice in agenda
 * preferences when the checkbox is ticked, then finishes with a result code. The add path first
 * parses the start and end strings into epoch millis and hands them to CalendarPlanner.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.planner.model.CalendarPlanner;

public class AddToCalendarQuestionDialog extends Activity {


    private Button dontAddButton;
    private Button addButton;
    private CheckBox decisionCheck;

    private String description;
    private String location;

    private String title;
    private String start_time;
    private String end_time;

    DateFormat formatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Window w = getWindow();
        // FEATURE_NO_TITLE must be requested before the content is set, so this runs ahead of
        // setContentView.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_to_calendar_question_dialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the dialog window to the screen width instead of wrapping its content.
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);

         // Uses the default time zone, so "2016-05-12 09:30:00" parses to that local instant's
         // epoch millis.
         formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Bundle b = getIntent().getExtras();
        // With no extras, all five event fields stay null.
        if (b != null && !b.isEmpty()) {
            title = b.getString("title");
            description = b.getString("description");
            start_time = b.getString("start_time");
            end_time = b.getString("end_time");
            location = b.getString("location");
        }
        dontAddButton = (Button) findViewById(R.id.calendar_dont_add_button);
        dontAddButton.setOnClickListener(dontAddClickListener);

        addButton = (Button) findViewById(R.id.calendar_add_button);
        addButton.setOnClickListener(addClickListener);

        decisionCheck = (CheckBox) findViewById(R.id.calendar_checkbox);

    }

    // skip adding to the calendar, remembering the decision if checked
    View.OnClickListener dontAddClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (decisionCheck.isChecked()) {
                // Stores a different string resource than the add path, so the saved choice tells
                // the two answers apart.
                Preferences.setMyAgendaPrefs(getApplicationContext(), getString(R.string.two));
            }
            // Lets the caller tell a declined add from an accepted one.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };



    // open "add to calendar" intent
    View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (decisionCheck.isChecked()) {
                Preferences.setMyAgendaPrefs(getApplicationContext(), getString(R.string.one));
            }

            // These stay null if either string fails to parse, and the nulls are passed on to
            // CalendarPlanner.
            Long startTimeLong = null;
            Long endTimeLong = null;
            try {
                startTimeLong = formatter.parse(start_time).getTime();
                endTimeLong = formatter.parse(end_time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            CalendarPlanner.addCalendarEventByIntent(title, description, location, startTimeLong, endTimeLong, AddToCalendarQuestionDialog.this);
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

}
