/*
 * Helpers around the bundled congress database. open takes the app's DataBaseHelper singleton for
 * the name, calls createDataBase with the test application context and then opens the database.
 * confs and map build the small inputs and outputs that checks compare.
 */
package pl.bramevex.myconf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.user.settings.UserConference;

/** Opens the bundled congress e_ss21_2016 the app's way (tests only). */
public final class TestDb {
	public static final int CONGRESS = 100001, GLOBAL = 160607;
	private static final String NAME = "e_ss21_2016";

	public static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	public static SQLiteDatabase open() throws IOException {
		DataBaseHelper h = DataBaseHelper.getInstance(ctx(), NAME);
		h.createDataBase(ctx(), NAME);
		return h.openDatabase();
	}

	/**
	 * The conferences carry ids only and their names stay null, which compareTo does not look at
	 * since it orders by id.
	 */
	public static ArrayList<UserConference> confs(int... ids) {
		ArrayList<UserConference> list = new ArrayList<UserConference>();
		for (int id : ids) {
			UserConference uc = new UserConference();
			uc.setConferenceId(id);
			list.add(uc);
		}
		return list;
	}

	public static <T, R> List<R> map(Collection<T> items, Function<T, R> f) {
		List<R> out = new ArrayList<R>();
		for (T t : items) out.add(f.apply(t));
		return out;
	}
}
