/*
 * Asks for a chat nickname before the user joins the chat room of a congress, identified by
 * congress id, chat type and room id. newInstance puts those three values into the arguments,
 * onCreate reads them back, and onCreateView builds the form. A NicknameTextWatcher checks the
 * input against ChatCommon's nickname pattern. OK trims and saves the nickname, passes it to the
 * host activity if that activity implements EditChatNicknameDialogListener, and closes the dialog.
 * onResume fills the field with the stored nickname, using the context and view that onCreateView
 * has already set up.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.chat.ChatCommon;
import pl.bramevex.myconf.chat.NicknameTextWatcher;

public class ChatAccountDialogFragment extends DialogFragment {

	public static final String DIALOG_TITLE = "dialog_title";

	/**
	 * Chat type values that callers are expected to pass as the type argument.
	 */
	public static final String CHAT_TYPE_PRESENTATION = "presentation";
	public static final String CHAT_TYPE_SESSION = "session";

	private static final String CONGRESS_ID_KEY = "congress_id";
	private static final String TYPE_KEY = "type";
	private static final String ROOM_ID_KEY = "room_id";

	EditText chatUserId;

	Button chatOkButton;
	Button chatCancelButton;

	int congressId;
	String type;
	int roomId;

	Pattern pattern;

    Context cont;

	public static ChatAccountDialogFragment newInstance(int congressId, String type, int roomId) {
		ChatAccountDialogFragment chatAccountDialogFragment = new ChatAccountDialogFragment();

		Bundle args = new Bundle();

		args.putInt(CONGRESS_ID_KEY, congressId);
		args.putString(TYPE_KEY, type);
		args.putInt(ROOM_ID_KEY, roomId);

		chatAccountDialogFragment.setArguments(args);

		return chatAccountDialogFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();

		// A missing key leaves its field at the default, 0 for the ids and null for the type.
		if (b != null && !b.isEmpty()) {
			if (b.containsKey(CONGRESS_ID_KEY)) {
				congressId = b.getInt(CONGRESS_ID_KEY);
			}

 			if (b.containsKey(TYPE_KEY)) {
                type = b.getString(TYPE_KEY);
			}

 			if (b.containsKey(ROOM_ID_KEY)) {
                roomId = b.getInt(ROOM_ID_KEY);
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        cont = getActivity();

		View view = inflater.inflate(R.layout.chat_account, container);

		pattern = ChatCommon.getNicknamePattern();

		chatUserId = (EditText) view.findViewById(R.id.chat_user_login);

		chatOkButton = (Button) view.findViewById(R.id.chat_ok_button);

		chatOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The nickname is saved with the application context rather than the activity.
				Context ctx = getActivity().getApplicationContext();

				// Surrounding spaces are removed before saving, so "  anna " is stored and passed
				// on as "anna".
				String userNickname = chatUserId.getText().toString().trim();
				
				ChatCommon.saveUserNickname(ctx, userNickname);

				FragmentActivity parentActivity = getActivity();
				
				// Only the activity is notified, not a parent or target fragment; if the activity
				// lacks the interface, the nickname is saved but nobody is told.
				if (parentActivity != null && (parentActivity instanceof EditChatNicknameDialogListener)) {
					((EditChatNicknameDialogListener) parentActivity)
						.onFinishEditNickname(userNickname, congressId, type, roomId);
				}

				dismiss();

			}
		});
		
		chatCancelButton = (Button) view.findViewById(R.id.chat_cancel_button);
		
		chatCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Validation is left to NicknameTextWatcher, which is given the OK button along with the
		// field and the pattern.
		chatUserId.addTextChangedListener(new NicknameTextWatcher(chatUserId, chatOkButton, pattern));

		chatUserId.requestFocus();
		
		// Opens the soft keyboard together with the dialog, since the nickname field already has
		// focus.
		getDialog().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
		getDialog().setTitle(getString(R.string.chat_dialog_title));

		return view;
	}

	/**
	 * Callback for the host activity, receiving the saved nickname together with the room values
	 * from the arguments.
	 */
	public interface EditChatNicknameDialogListener {
		public void onFinishEditNickname(String userNickname, int congressId, String type, int roomId);
	}

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so any text the user typed is replaced by the stored nickname
        // whenever one exists. setText also fires the nickname watcher, so the restored value gets
        // checked like typed input.
        String userNickname = ChatCommon.restoreUserNickname(cont);

        if(userNickname != null)
            chatUserId.setText(userNickname);
    }
}
