/*
 * Static helpers run raw SQL on a caller-supplied SQLiteDatabase and turn cursor rows into flags,
 * models or string lists for the exhibition screens. getExhibitions calls getExhibitionPlaces once
 * per exhibition row, so one congress costs one query plus one per exhibition. Each list method
 * returns null rather than an empty list when its query finds no rows, so callers must check for
 * null. Each method closes its cursor before it returns.
 */
package pl.bramevex.myconf.exhibition.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.common.Log;

public class ExhibitionActivityProvider {

	private static final String TAG = "ExhibitionActivityProvider";
	
	/**
	 * Returns true when at least one exhibition row has this congress id; getCount forces the
	 * whole result set to be counted.
	 */
	public static boolean haveExhibitions(Context ctx, int congressId, SQLiteDatabase db) {
		Boolean haveExhibition = false;
        Cursor result;
        String selectQuery;
		
        // The id is bound to the ? placeholder instead of being concatenated into the SQL text.
        String[] args = { String.valueOf(congressId) };
        
        selectQuery = "select e.id from exhibition e where e.congress_id = ?"; 
        
        Log.d(TAG, "QUERY = " + selectQuery);
        result = db.rawQuery(selectQuery, args);
        if (result.getCount() > 0) {
        	haveExhibition = true;
        }
        Log.d(TAG, "Got exhibitions " + haveExhibition.toString());
        result.close();
        return haveExhibition;
	}

	/**
	 * The inner join drops exhibitions with no exhibition_stand rows, so this can return false for
	 * a congress where haveExhibitions returns true.
	 */
	public static boolean haveStands(Context ctx, int congressId, SQLiteDatabase db) {
		Boolean haveExhibition = false;
        Cursor result;
        String selectQuery;
		
        String[] args = { String.valueOf(congressId) };
        
        selectQuery = "select es.stand_id from exhibition e join exhibition_stand es on (e.id=es.exhibition_id) where e.congress_id = ?"; 
        
        Log.d(TAG, "QUERY = " + selectQuery);
        result = db.rawQuery(selectQuery, args);
        if (result.getCount() > 0) {
        	haveExhibition = true;
        }
        Log.d(TAG, "Got exhibitions " + haveExhibition.toString());
        result.close();
        return haveExhibition;
	}
	
	/**
	 * Returns null when the congress has no exhibitions, otherwise a list ordered by longname. The
	 * left outer join keeps exhibitions that have no cedescription row, and their name and
	 * description are then null.
	 */
	public static ArrayList<ExhibitionModel> getExhibitions(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<ExhibitionModel> exhibitionsList = new ArrayList<ExhibitionModel>();
        Cursor result;
        String selectQuery;
		
        String[] args = { String.valueOf(congressId) };
        
        selectQuery = "select e.id, ce.longname, ce.description from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname"; 
        
        Log.d(TAG, "QUERY = " + selectQuery);
        result = db.rawQuery(selectQuery, args);
        if(result.getCount() == 0) {
        	result.close();
        	return null;
        }
        
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
        	if (result.getCount() == 0) {
        		break;
        	}
        	// Column indexes 0 to 2 follow the select order (id, longname, description). The
        	// nested places query runs on the same db while this cursor is still open, and it
        	// yields null for an exhibition with no places.
        	ExhibitionModel exhibitionModel = new ExhibitionModel( result.getInt(0), result.getString(1), result.getString(2), getExhibitionPlaces(ctx, result.getInt(0), db));
        	exhibitionsList.add(exhibitionModel);
        }
        Log.d(TAG, "Got " + exhibitionsList.size() + " exhibitions ");
        // The cursor is closed only after the loop, because the getInt and getString calls read
        // from it.
        result.close();
        return exhibitionsList;
	}
	
	/**
	 * Selects every place that shares the exhibition's venueinfo_id. For example, exhibition 5
	 * with venueinfo_id 2 returns all places whose venueinfo_id is 2. The left outer joins keep
	 * places that have no region, map or image, and their image_location is then null. Returns
	 * null when no place matches.
	 */
	public static ArrayList<ExhibitionPlace> getExhibitionPlaces(Context ctx, int exhibitionId, SQLiteDatabase db) {
		ArrayList<ExhibitionPlace> exhibitionPlaces = new ArrayList<ExhibitionPlace>();
        Cursor result;
        String selectQuery;
		
        String[] args = { String.valueOf(exhibitionId) };
        
        selectQuery = "select p.name, p.description, i.image_location " 
        		+ "from place p left outer join region r on (p.region_id = r.id) " 
        		+ "left outer join map m on (r.map_id = m.id) "
        		+ "left outer join image_data i on (m.image_data_id = i.id) "
        		+ "where p.venueinfo_id in (select venueinfo_id from exhibition where id = ?) "; 
        
        Log.d(TAG, "QUERY = " + selectQuery);
        result = db.rawQuery(selectQuery, args);
        if(result.getCount() == 0) {
        	result.close();
        	return null;
        }
        
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
        	if (result.getCount() == 0) {
        		break;
        	}
        	// The arguments follow the select order: name, description, image_location.
        	ExhibitionPlace exhibitionPlace = new ExhibitionPlace(result.getString(0), result.getString(1), result.getString(2));
        	exhibitionPlaces.add(exhibitionPlace);
        }
        Log.d(TAG, "Got " + exhibitionPlaces.size() + " exhibition places ");
        result.close();
        return exhibitionPlaces;
	}
	
	/**
	 * Returns every distinct stand number across the whole stand table, with no congress filter
	 * and no ORDER BY, so the order is whatever SQLite returns. Returns null when the table is
	 * empty.
	 */
	public static ArrayList<String> getAllStanNo(Context ctx, SQLiteDatabase db) {
		ArrayList<String> StanNo = new ArrayList<String>();
		Cursor result;
	    String selectQuery;
		// A null args array is passed because the query has no placeholders.
		String[] args = null;
	    selectQuery = "select distinct s.stand_no from stand s"; 

	    Log.d(TAG, "QUERY = " + selectQuery);
	    result = db.rawQuery(selectQuery,args);
	    if(result.getCount() == 0) {
	    	result.close();
	    	return null;
	    }
	
	    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
	    	if (result.getCount() == 0) {
	    		break;
	    	}
	    	StanNo.add(result.getString(0));
	    }
	    Log.d(TAG, "Got " + StanNo.size() + " stand numbers ");
	    result.close();
	    return StanNo;
	}
	
	/**
	 * Works like getAllStanNo but collects distinct stand names; a NULL name becomes one null
	 * entry.
	 */
	public static ArrayList<String> getAllStanName(Context ctx, SQLiteDatabase db) {
		ArrayList<String> StanNo = new ArrayList<String>();
		Cursor result;
	    String selectQuery;
		String[] args = null;
	    selectQuery = "select distinct s.name from stand s"; 

	    Log.d(TAG, "QUERY = " + selectQuery);
	    result = db.rawQuery(selectQuery,args);
	    if(result.getCount() == 0) {
	    	result.close();
	    	return null;
	    }
	
	    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
	    	if (result.getCount() == 0) {
	    		break;
	    	}
	    	StanNo.add(result.getString(0));
	    }
	    Log.d(TAG, "Got " + StanNo.size() + " stand names ");
	    result.close();
	    return StanNo;
	}
	
	/**
	 * Collects distinct institution longnames from all institutions in the same way, and returns
	 * null when there are none.
	 */
	public static ArrayList<String> getAllInstitutionLongname(Context ctx, SQLiteDatabase db) {
		ArrayList<String> StanNo = new ArrayList<String>();
		Cursor result;
	    String selectQuery;
		String[] args = null;
	    selectQuery = "select distinct i.longname from institution i"; 

	    Log.d(TAG, "QUERY = " + selectQuery);
	    result = db.rawQuery(selectQuery,args);
	    if(result.getCount() == 0) {
	    	result.close();
	    	return null;
	    }
	
	    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
	    	if (result.getCount() == 0) {
	    		break;
	    	}
	    	StanNo.add(result.getString(0));
	    }
	    Log.d(TAG, "Got " + StanNo.size() + " institution longnames ");
	    result.close();
	    return StanNo;
	}
}
