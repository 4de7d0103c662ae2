/*
 * Declares an activity with no behaviour of its own.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;

public class CredentialsDialog extends Activity{

}
