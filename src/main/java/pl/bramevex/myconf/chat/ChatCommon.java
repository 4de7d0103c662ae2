package pl.bramevex.myconf.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Class created for:
 * - common methods which are used for chat feature,
 * - constants helpful in using the chat feature.
 *
 */
public class ChatCommon {

    /**
     * The whole nickname must be at least three characters long and contain no single or double
     * quote.
     */
    private static final String LOGIN_PATTERN = "[^'\"]{3}[^'\"]*";

    /**
     * This must stay equal to the {3} in the pattern above.
     */
    private static final int minCharsInLogin = 3;

    /**
     * Method to get pattern used for nickname validation.
     * @return pattern
     */
    public static Pattern getNicknamePattern() {
        return Pattern.compile(LOGIN_PATTERN);
    }

    public static void saveUserNickname(Context ctx, String userNickname) {
        SharedPreferences pref = LocalSettings.getChatConfig(ctx);
        LocalSettings.setChatSettings(ctx, userNickname);

    }

    public static String restoreUserNickname(Context ctx) {
        String userNickname = null;
        SharedPreferences pref = LocalSettings.getChatConfig(ctx);
        if (pref != null) {
            // This is null when no nickname was stored or the chat preferences are unavailable.
            userNickname = pref.getString("user_nickname", null);
        }
        return userNickname;
    }

}
