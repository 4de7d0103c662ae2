/*
 * Checks SpeakersActivityProvider's speaker list, merged people list and single-speaker lookup
 * against the TestDb fixture, which is opened before each test. The speaker list is expected to
 * hold only people with a speaker role, sorted by family name, and to be filtered by a text. The
 * people list gives one entry per contact, carrying every role that contact holds.
 */
package pl.bramevex.myconf.speakers.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.bramevex.myconf.TestDb.ctx;
import static pl.bramevex.myconf.TestDb.map;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.TestDb;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeakersActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestDb.open();
	}

	@Test
	public void speakersOnlyByFamilyName() {
		// Ortega only chairs and Ruiz (own row) is only an author, so neither is a speaker
		db.execSQL("insert into event_person values (?, ?, ?)", new Object[] {5001, 9, 1});
		// An empty filter returns every speaker. García sorts between Becker and Haddad, and Lin
		// sorts before Lindqvist because it is that name's prefix.
		assertEquals(Arrays.asList("Becker", "García", "Haddad", "Lin", "Lindqvist", "Mensah", "Rossi"),
				map(SpeakersActivityProvider.getSpeakersSearchable(ctx(), db, ""), SpeakerModel::getFamilyName));
		// The lower-case filter "lin" still matches Lin and Lindqvist, so the match ignores case.
		assertEquals(Arrays.asList("Lin", "Lindqvist"),
				map(SpeakersActivityProvider.getSpeakersSearchable(ctx(), db, "lin"), SpeakerModel::getFamilyName));
		// No match gives null rather than an empty list.
		assertNull(SpeakersActivityProvider.getSpeakersSearchable(ctx(), db, "Kowalski"));
	}

	@Test
	public void peopleMergedWithAllRoles() {
		List<PersonSearchModel> people = SpeakersActivityProvider.getPeople(ctx(), db);
		// Contacts 11 to 18 each appear once, in contact id order.
		assertEquals(Arrays.asList(11, 12, 13, 14, 15, 16, 17, 18), map(people, SpeakerModel::getContactInfoID));
		assertEquals(new HashSet<>(Arrays.asList("Discussant", "Chair",
				ctx().getString(R.string.event_description_label_speaker), ctx().getString(R.string.event_description_label_author))),
				people.get(4).getPersonRoles());
		// Index 7 is contact 18, whose only role is Chair.
		assertEquals(new HashSet<>(Arrays.asList("Chair")), people.get(7).getPersonRoles());
		assertEquals("+34 600 000 111", people.get(0).getPhone());
	}

	@Test
	public void speakerInfoByContactId() {
		SpeakerModel s = SpeakersActivityProvider.getSpeakerInfo(ctx(), 13, db);
		assertEquals("Lin", s.getFamilyName());
		// The image path includes the congress images folder.
		assertEquals("e_ss21_2016_images/photo_lin.png", s.getImageLocation());
		// A contact id that has no speaker gives null.
		assertNull(SpeakersActivityProvider.getSpeakerInfo(ctx(), 3, db));
	}
}
