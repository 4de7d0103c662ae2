/*
 * Builds the navigation drawer header for a congress from its name and logo, read with a single
 * query. Returns null when no congress has the given id.
 */
package pl.bramevex.myconf.congress.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.navigationdrawer.NDHeader;

public class NavigationDrawerProvider {

	private static final String TAG = "NavigationDrawerProvider";

	public static NDHeader getCongressModel(Context ctx, int congressId, SQLiteDatabase db) {
		NDHeader ndHeader = null;

		final String[] args = new String[] {String.valueOf(congressId)};
		final String selectQuery =
				"select c.name, i.image_location " +
						"from congress c " +
						"left outer join image_data i on (c.logo_id = i.id) " +
						"where c.id = ?";
		Log.d(TAG, "QUERY = " + selectQuery);

		Cursor result = db.rawQuery(selectQuery, args);

		if (result.getCount() == 0) {
			result.close();
		} else {
			result.moveToFirst();

			// When MemoryAccess.getImage gives null, the bundled default drawable is used instead,
			// so the header still gets an image.
			Drawable drawable = MemoryAccess.getImage(result.getString(1), ctx);
			if (drawable == null) {
				drawable = ctx.getResources().getDrawable(R.drawable.c4me_logo_2_200_200);
			}

			ndHeader = new NDHeader(result.getString(0), drawable);
			result.close();
		}

		return ndHeader;
	}
}
