/*
 * Names the contactinfo table and its columns for family name, name, phone, email and link.
 */
package pl.bramevex.myconf.database.column.names;

public interface IContactInfo{
	public static final String TABLE_NAME = "contactinfo";
	public static final String ID = "id";
	public static final String FAMILYNAME = "familyname";
	public static final String NAME = "name";
	public static final String PHONE = "phone";
	public static final String EMAIL = "email";
	public static final String LINK = "link";
}
