/*
 * Keeps a chat nickname field's OK button enabled only while the field's trimmed text fully
 * matches the given pattern, and strips single and double quotes from the text as it is typed.
 * Only afterTextChanged does any work; the other two callbacks are empty.
 */
package pl.bramevex.myconf.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Class to watch (for text changes) in TextField, which indicates the user name while connecting to
 * chat feature.
 *
 */
public class NicknameTextWatcher implements TextWatcher {

    EditText chatUserId;
    Button chatOkButton;
    Pattern pattern;

    public NicknameTextWatcher(EditText chatUserId, Button chatOkButton, Pattern pattern) {
        this.chatUserId = chatUserId;
        this.chatOkButton = chatOkButton;
        this.pattern = pattern;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any exception, such as one from a null pattern or button, is swallowed and the remaining
        // steps are skipped.
        try {

            String currentText = null;
            if (chatUserId.getText() != null) {
                currentText = chatUserId.getText().toString().trim();
            }
            // The button is judged from the field's text before quotes are stripped; the setText
            // below fires this watcher again, and that nested pass judges the cleaned text.
            if (chatUserId != null && currentText != null && pattern.matcher(currentText).matches()) {
                chatOkButton.setEnabled(true);
            } else {
                chatOkButton.setEnabled(false);
            }

            String text = s.toString();
            if (text.contains("'") || text.contains("\"")) {
                // The rewritten text contains no quotes, so the nested pass does not call setText
                // again.
                text = text.replaceAll("'", "");
                text = text.replaceAll("\"", "");
                chatUserId.setText(text);
            }
        } catch (Exception e) {

        }

    }

}
