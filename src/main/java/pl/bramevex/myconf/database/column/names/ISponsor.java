/*
 * Names the sponsor table, whose rows link an institution, a cedescription, a sponsor type and a
 * sort order by id.
 */
package pl.bramevex.myconf.database.column.names;

public interface ISponsor{
	public static final String TABLE_NAME = "sponsor";
	public static final String SORT_ORDER_ID = "sortorder_id";
	public static final String INSTITUTION_ID = "institution_id";
	public static final String CEDESCRIPTION_ID = "cedescription_id";
	public static final String SPONSOR_TYPE_ID = "sponsortype_id";
}
