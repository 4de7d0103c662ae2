/*
 * Asks the user for a chat nickname and stores it. onCreate hands the text field, the OK button
 * and the nickname pattern from ChatCommon to a NicknameTextWatcher, and opens the soft keyboard
 * on the field. OK saves the trimmed text through ChatCommon.saveUserNickname and closes, while
 * cancel and the back key only close. onResume puts any previously saved nickname back into the
 * field.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.chat.ChatCommon;
import pl.bramevex.myconf.chat.NicknameTextWatcher;

public class ChatAccountDialog extends Activity {
	Button chatOkButton; //Przycisk do wprowadzenia identyfikatora chat
	Button chatCancelButton; //Przycisk do anulowania zalogowania do czatu
	EditText chatUserId; //Pole tekstowe do wprowadzenia identyfikatora uzytkownika
	/**
	 * Application context, which onResume uses to read the stored nickname.
	 */
	Context cont;

	public static final String DIALOG_TITLE = "dialog_title";
	Pattern pattern;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		cont = getApplicationContext();
		
		setContentView(R.layout.chat_account_activitydlg);
		
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.FILL_PARENT;
    	getWindow().setAttributes(params);
    	pattern = ChatCommon.getNicknamePattern();
		
    	chatUserId = (EditText)findViewById(R.id.chat_user_login);
    	
		chatOkButton = (Button)findViewById(R.id.chat_ok_button);
		chatOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context ctx = getApplicationContext();
				// Leading and trailing spaces are removed before saving, so ' A ' is stored as
				// 'A'.
				String userNickname = chatUserId.getText().toString().trim();
								
				
				ChatCommon.saveUserNickname(ctx, userNickname);
				finish();
				
			}
		});
		
		chatCancelButton = (Button)findViewById(R.id.chat_cancel_button);
		chatCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});		
		chatUserId.addTextChangedListener(new NicknameTextWatcher(chatUserId, chatOkButton, pattern));
		chatUserId.requestFocus();
		this.getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Runs on every resume, so the stored nickname replaces whatever the field held. A null
		// result leaves the field unchanged.
		String userNickname = ChatCommon.restoreUserNickname(cont);
		if (userNickname != null)
			chatUserId.setText(userNickname);
	}
	
	

	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    switch (keyCode)
	    {
                
	        // Back closes the dialog without saving, and the key is still passed on to the
	        // superclass afterwards.
	        case KeyEvent.KEYCODE_BACK:
                        finish();
                        break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
