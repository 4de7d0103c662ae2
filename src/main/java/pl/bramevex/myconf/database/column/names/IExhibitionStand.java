/*
 * Names the exhibition_stand table, which pairs exhibition ids with stand ids.
 */
package pl.bramevex.myconf.database.column.names;

public interface IExhibitionStand{
	public static final String TABLE_NAME = "exhibition_stand";
	public static final String EXHIBITION_ID = "exibition_id";
	public static final String STAND_ID = "stand_id";
}
