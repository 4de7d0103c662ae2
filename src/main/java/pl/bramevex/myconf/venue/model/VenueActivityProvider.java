/*
 * Runs read-only SQL against the given SQLite database and turns the rows into venue screen
 * models. Each method binds its ids as ? parameters, runs rawQuery, walks the cursor into objects
 * and closes it. When nothing matches it returns null rather than an empty list. getVenueMaps
 * works in two stages: it first lists the venue's places that have a map image, then runs one more
 * query per place with a map id to attach that map's stands.
 */
package pl.bramevex.myconf.venue.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.data.VenueInfo;

public class VenueActivityProvider {

    private static final String TAG = VenueActivityProvider.class.getSimpleName();

    /**
     * Resolves the congress's venueinfo_id through a subquery. If several rows came back, each
     * pass of the loop overwrites venueInfo, so the last row is returned. No rows gives null.
     */
    public static VenueInfo getVenueInfo(Context ctx, int currentCongressId, SQLiteDatabase db) {
        String query;
        Cursor result;
        VenueInfo venueInfo = null;
        String newQuery[] = {String.valueOf(currentCongressId)};
        query = "SELECT id, name, description, link from venueinfo where id in (select venueinfo_id from congress where id = ?)";

        Log.d(TAG, "QUERY = " + query);
        result = db.rawQuery(query, newQuery);

        // The cursor is closed on both branches before returning, so the caller never has to close
        // it.
        if (result.getCount() == 0) {
            result.close();
            venueInfo = null;
        } else if (result.getCount() != 0) {
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }
                venueInfo = new VenueInfo(result.getInt(0), result.getString(1), result.getString(2), result.getString(3));
            } while (result.moveToNext());
            result.close();
        }

        return venueInfo;
    }

    /**
     * Walks place → region → map → image_data. The outer joins keep places whose region or map is
     * missing, but the image_location filter then drops any place without an image. Rows come
     * sorted by lower-cased name, so "apple" and "Banana" sort alphabetically rather than by case.
     */
    public static ArrayList<VenueMapsModel> getVenueMaps(Context ctx, int venueId, SQLiteDatabase db) {
        String query, query1;
        Cursor result;
        ArrayList<VenueMapsModel> venueMapsModelArray = new ArrayList<>();

        String newQuery[] = {String.valueOf(venueId)};
        query = "SELECT p.name, i.image_location, m.id from place p left outer join region r on (p.region_id = r.id) left outer join map m on (r.map_id = m.id) left outer join image_data i on (m.image_data_id = i.id) where p.venueinfo_id = ? and i.image_location is not null order by lower(p.name) asc";

        Log.d(TAG, "QUERY = " + query);
        result = db.rawQuery(query, newQuery);

        if (result.getCount() == 0) {
            result.close();
            venueMapsModelArray = null;
        } else if (result.getCount() != 0) {
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }
                // A null map id picks the two-argument constructor, leaving mapId null so the
                // second stage skips that place.
                if (result.isNull(2)) {
                    venueMapsModelArray.add(new VenueMapsModel(result.getString(0), result.getString(1)));
                } else {
                    venueMapsModelArray.add(new VenueMapsModel(result.getString(0), result.getString(1), result.getInt(2)));
                }
            } while (result.moveToNext());
            result.close();

            // The second stage issues one query per place that has a map id, reusing the result
            // variable. Every cursor is closed before the next iteration starts. Two places
            // sharing a map each get their own query and their own stand list.
            for (VenueMapsModel vmm : venueMapsModelArray) {
                if (vmm.getMapId() != null) {
                    String deepQuery[] = {String.valueOf(vmm.getMapId())};
                    // Only regions with non-null coordinates are selected, so each
                    // SimpleStandModel built below has a string to parse. A stand on several
                    // exhibitions produces one entry per exhibition_stand row.
                    query1 = "select es.exhibition_id, s.id, s.name, r.id, r.coordinates from exhibition_stand es join stand s on(es.stand_id=s.id) join region r on (s.region_id=r.id) where r.map_id=? and r.coordinates is not null";
                    Log.d(TAG, "QUERY = " + query1);
                    result = db.rawQuery(query1, deepQuery);

                    // Maps with no stands keep mapStands null rather than an empty list.
                    if (result.getCount() == 0) {
                        result.close();
                        continue;
                    } else if (result.getCount() != 0) {
                        ArrayList<SimpleStandModel> mapStands = new ArrayList<>();
                        result.moveToFirst();
                        // moveToFirst succeeded because the count is non-zero, and the loop stops
                        // once moveToNext reports no further row.
                        while (!result.isAfterLast()) {
                            mapStands.add(new SimpleStandModel(result.getInt(0), result.getInt(1), result.getString(2), result.getInt(3), result.getString(4)));
                            if (!result.moveToNext()) {
                                break;
                            }
                        }

                        vmm.setMapStands(mapStands);
                    }
                    result.close();
                }
            }
        }
        return venueMapsModelArray;
    }

    /**
     * Selects the congress's info entries whose infotype has other = 0. Because of the outer
     * joins, name, description, link and map_url may each come back null. If several infotypes
     * have other = 0, SQLite's scalar subquery uses only the first one it returns.
     */
    public static ArrayList<VenueExtraInfoModel> getVenueExtraInfo(Context ctx, String infoType, int currentCongressId, SQLiteDatabase db) {
        String query;
        Cursor result;
        ArrayList<VenueExtraInfoModel> venueExtraInfoModels = new ArrayList<>();
        String complexQuery[] = {String.valueOf(currentCongressId)};
        query = "select inf.name, inf.description, inf.link, l.map_url from info i " +
                "left outer join information inf on (i.information_id = inf.id) " +
                "left outer join location l on (i.location_id = l.id) " +
                "join congress_info coi on (i.id = coi.info_id) " +
                "where i.infotype_id = (select id from infotype where other = 0) and coi.congress_id = ? ";

        Log.d(TAG, "QUERY = " + (query));
        result = db.rawQuery(query, complexQuery);

        if (result.getCount() == 0) {
            result.close();
            venueExtraInfoModels = null;
        } else if (result.getCount() != 0) {
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }
                venueExtraInfoModels.add(new VenueExtraInfoModel(result.getString(0), result.getString(1), result.getString(2), result.getString(3)));
            } while (result.moveToNext());

            result.close();
        }
        return venueExtraInfoModels;
    }

    /**
     * Same columns as getVenueExtraInfo, filtered by an explicit infotype id. The bind array order
     * (infotype, then congress) must match the order of the two ? markers.
     */
    public static ArrayList<VenueExtraInfoModel> getVenueOtherExtraInfo(Context ctx, int infotypeId, int currentCongressId, SQLiteDatabase db) {
        String query;
        Cursor result;
        ArrayList<VenueExtraInfoModel> venueExtraInfoModels = new ArrayList<>();
        String complexQuery[] = {String.valueOf(infotypeId), String.valueOf(currentCongressId)};
        query = "select inf.name, inf.description, inf.link, l.map_url from info i " +
                "left outer join information inf on (i.information_id = inf.id) " +
                "left outer join location l on (i.location_id = l.id) " +
                "join congress_info coi on (i.id = coi.info_id) " +
                "where i.infotype_id = ? and coi.congress_id = ?";

        Log.d(TAG, "QUERY = " + query);
        result = db.rawQuery(query, complexQuery);

        if (result.getCount() == 0) {
            result.close();
            venueExtraInfoModels = null;
        } else if (result.getCount() != 0) {
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }
                venueExtraInfoModels.add(new VenueExtraInfoModel(result.getString(0), result.getString(1), result.getString(2), result.getString(3)));
            } while (result.moveToNext());
            result.close();
        }

        return venueExtraInfoModels;
    }

    /**
     * Lists each infotype flagged other = 1 that has at least one info row linked to the congress,
     * sorted by description. DISTINCT collapses the duplicates the joins produce when a type has
     * several infos.
     */
    public static ArrayList<VenueOtherModel> getVenueOthers(Context ctx, int currentCongressId, SQLiteDatabase db) {
        String query;
        Cursor result;
        ArrayList<VenueOtherModel> venueOtherModels = new ArrayList<>();
        String newQuery[] = {String.valueOf(currentCongressId)};
        query = "select distinct inf.id, inf.description, inf.other from infotype inf " +
                "join info i on (inf.id = i.infotype_id) " +
                "join congress_info ci on (i.id = ci.info_id) " +
                "where ci.congress_id = ? AND inf.other = 1 ORDER BY inf.description ASC";

        Log.d(TAG, "QUERY = " + query);
        result = db.rawQuery(query, newQuery);

        if (result.getCount() == 0) {
            result.close();
            venueOtherModels = null;
        } else if (result.getCount() != 0) {
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }
                venueOtherModels.add(new VenueOtherModel(result.getInt(0), result.getString(1), result.getInt(2)));
            } while (result.moveToNext());
            result.close();
        }

        return venueOtherModels;
    }


}
