/*
 * Hands the stored URI, typed as any video, to an installed player through an ACTION_VIEW intent,
 * and shows a long toast when no app can play it.
 */
package pl.bramevex.myconf.stream;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import pl.bramevex.myconf.R;

/**
 * Opens a video stream URI in a player app installed on the device.
 */
public class StreamIntentIntegrator {

	private Activity activity;
	private String uri;

	public StreamIntentIntegrator(Activity activity, String uri) {
		this.activity = activity;
		this.uri = uri;
	}

	public void initiateStream() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri), "video/*");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.stream_no_player, Toast.LENGTH_LONG).show();
		}
	}
}
