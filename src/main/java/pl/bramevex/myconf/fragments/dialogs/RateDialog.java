/*
 * Dialog for rating an item, with a star rating and an optional comment of at most
 * MAX_COMMENT_LENGTH characters. The item is identified by id, type and congressId from the
 * arguments. Submit works only while the rating is above zero. It checks that the device is online
 * and that the comment fits, then starts an AddRatingThread with activityUIHandler. When that
 * handler gets a REFRESH_RATING message, it tells the parent fragment through RateDialogListener,
 * so the callback reaches a caller only when the dialog is shown as a child fragment.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.ratings.AddRatingThread;

/**
 * Custom dialog that allows user to add and modify rating.
 */

public class RateDialog extends DialogFragment {

    private static final int MAX_COMMENT_LENGTH = 300;

    private Button cancelButton;
    private RatingBar ratingBar;
    private Button submitButton;
    private EditText commentEditText;
    /**
     * Set once a submit starts and never reset in this class, so later taps on submit do nothing.
     * Offline or over-long attempts leave it false so the user can retry.
     */
    public boolean clicked = false;
    private TextView commentLength;
    private String type;
    private int id;
    private int congressId;
    private RateDialogListener mListener;

    /**
     * The handler acts only on messages whose what field equals this value; all others are
     * ignored.
     */
    public static final int REFRESH_RATING = 1111;

    /**
     * Created with no explicit Looper, so it is bound to the thread that builds the dialog.
     * Messages sent from the rating thread are therefore handled on that thread.
     */
    Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case REFRESH_RATING : {
                    // Uses the parent fragment, not the activity or a target fragment. A dialog
                    // shown straight from an activity gets no callback.
                    Fragment f = getParentFragment();

                    if ((f != null) && (f instanceof RateDialogListener)) {
                        ((RateDialogListener) f).onRateDialogSubmitClick(getMySelf());
                    }

                } break;
            }
        }
    };

    public static RateDialog newInstance(int id, String type, int congressId) {
        RateDialog dialog = new RateDialog();

        Bundle args = new Bundle();

        args.putInt("id", id);
        args.putInt("congressId", congressId);
        args.putString("type", type);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogPlatformDependent);

        Bundle b = getArguments();

        // All three keys are needed together. If any is missing, none is read, leaving id and
        // congressId at 0 and type null.
        if (b == null || b.isEmpty() || !b.containsKey("id") || !b.containsKey("type") || !b.containsKey("congressId")) {
            return;
        }

        id = b.getInt("id");
        type = b.getString("type");
        congressId = b.getInt("congressId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_dialog, container);

        cancelButton = (Button) v.findViewById(R.id.rate_dialog_cancel_button);
        submitButton = (Button) v.findViewById(R.id.rate_dialog_rate_button);
        ratingBar = (RatingBar) v.findViewById(R.id.rate_dialog_ratingbar);
        commentEditText = (EditText) v.findViewById(R.id.rate_dialog_comment);
        commentLength = (TextView) v.findViewById(R.id.rate_dialog_comment_length);

        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        getDialog().setTitle(R.string.rating_dialog_rating_and_comment);
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_edit);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Dragging the rating back to zero disables submit again; the button's first state
                // comes from the layout.
                if (rating > 0.0f)
                    submitButton.setEnabled(true);
                else
                    submitButton.setEnabled(false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is blank for an empty comment and otherwise shows the length against
                // the limit. For example, 120 characters show "120/300" in the normal colour and
                // 301 show "301/300" in red.
                if ((s != null) && (s.toString().length() == 0)) {
                    commentLength.setText("");
                } else {
                    commentLength.setText(s.toString().length() + "/" + MAX_COMMENT_LENGTH);
                }

                if ((s != null) && (s.toString().length() > MAX_COMMENT_LENGTH)) {
                    commentLength.setTextColor(Color.RED);
                } else {
                    commentLength.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (clicked == false) {

                    if (!HttpConnector.isOnline(getActivity().getApplicationContext())) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                    } else {
                        // The cast drops any fraction, so a rating of 3.5 is sent as 3.
                        int rate = (int)ratingBar.getRating();
                        String comment = commentEditText.getText().toString();

                        // A 300-character comment is accepted and a 301-character one is refused
                        // with a toast. clicked is set before the thread starts so that a second
                        // tap cannot start another submission.
                        if ((comment != null) && (comment.length() <= MAX_COMMENT_LENGTH)) {
                            clicked = true;
                            (new AddRatingThread(getActivity(), id, congressId, comment, type, rate, null,
                                    activityUIHandler)).start();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    getString(R.string.rating_dialog_edit_comment_too_long), Toast.LENGTH_SHORT)
                                .show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets the anonymous handler pass the dialog to the listener, because inside that class this
     * refers to the handler.
     */
    public RateDialog getMySelf() {
        return this;
    }

    /**
     * Implemented by the parent fragment, which gets the dialog after a rating submission reports
     * back.
     */
    public interface RateDialogListener {
        void onRateDialogSubmitClick(DialogFragment fragment);
    }
}
