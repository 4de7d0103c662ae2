/*
 * Holds small helpers: a dp-to-pixel conversion by screen density and a relative-time label for a
 * date.
 */
package pl.bramevex.myconf.common;

import java.text.DateFormat;
import java.util.Date;

import android.content.Context;

public class Utils {

	public static float convertDpToPixel(float dp, Context context) {
		// 16 dp at density 2.0 gives 32 pixels.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static class PrettyDate {

		private Date date;

		public PrettyDate(Date date) {
			this.date = date;
		}

		@Override
		public String toString() {
			// Elapsed whole seconds; a date in the future gives a negative value and so reads
			// 'just now'.
			long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
			if (diff < 60) {
				return "just now";
			}
			long minutes = diff / 60;
			if (minutes < 60) {
				return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
			}
			long hours = minutes / 60;
			if (hours < 24) {
				return hours == 1 ? "1 hour ago" : hours + " hours ago";
			}
			// 30 hours is 1 day and reads 'yesterday'; 7 days or more falls back to the locale's
			// medium date format.
			long days = hours / 24;
			if (days == 1) {
				return "yesterday";
			}
			if (days < 7) {
				return days + " days ago";
			}
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
		}
	}
}
