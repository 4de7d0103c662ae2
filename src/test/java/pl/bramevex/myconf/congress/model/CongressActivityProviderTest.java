package pl.bramevex.myconf.congress.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bramevex.myconf.database.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CongressActivityProviderTest {
	@Test
	public void congressInfo() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DataBaseHelper h = DataBaseHelper.getInstance(ctx, "e_ss21_2016");
		h.createDataBase(ctx, "e_ss21_2016");
		SQLiteDatabase db = h.openDatabase();
		assertEquals(3, CongressActivityProvider.getCongressInfo(ctx, 100001, db).size());
	}
}
