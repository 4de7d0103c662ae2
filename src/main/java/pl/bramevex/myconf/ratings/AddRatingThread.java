package pl.bramevex.myconf.ratings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import pl.bramevex.myconf.fragments.dialogs.RateDialog;

public class AddRatingThread extends Thread {
	
	Context ctx;
	int id;
	int congressId;
	String comment;
	String type;
	int rate;
	String token;
	Handler handler;

	public AddRatingThread(Context ctx, int id, int congressId,
			String comment, String type, int rate, String token, Handler handler) {
		this.ctx = ctx;
		this.id = id;
		this.congressId = congressId;
		this.comment = comment;
		this.type = type;
		this.rate = rate;
		this.token = token;
		this.handler = handler;
	}

	@Override
	public void run() {
		super.run();
		Ratings.addRating(ctx, id, congressId, comment, type, rate, token);
		// The handler always gets REFRESH_RATING once the attempt ends, whether the rating was added
		// or not; the result is not passed on.
		Message m = handler.obtainMessage(RateDialog.REFRESH_RATING);
		m.sendToTarget();
	}	
}
