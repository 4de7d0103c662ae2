/*
 * Names the institution table; the provider reads distinct longname values from it, and logo_id
 * and contactinfo_id point to other rows.
 */
package pl.bramevex.myconf.database.column.names;

public interface IInstitution{
	public static final String TABLE_NAME = "institution";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String LONGNAME = "longname";
	public static final String LOGO_ID = "logo_id";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String CONTACT_INFO_ID = "contactinfo_id";
}
