/*
 * Answers, off the main thread, whether the current congress has any venue extra-info entries of
 * the hotel kind, by reading that congress's own database while holding a read lock keyed by the
 * same database name.
 */
package pl.bramevex.myconf.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueExtraInfoModel;

/**
 * A loader that checks whether the current congress has any hotel entries.
 */
public class HotelsAvailabilityLoader extends AsyncTaskLoader<Boolean>
{
    private static final String HOTELS = "hotel";

    private Context mContext;
    private CurrentCongress mCongress;

    public HotelsAvailabilityLoader(Context context, CurrentCongress congress)
    {
        super(context);
        mContext = context;
        mCongress = congress;
    }

    @Override
    public Boolean loadInBackground()
    {
        // Stays null when the query returns null or an empty list, so callers get true or null,
        // never false.
        Boolean result = null;
        int congressId = mCongress.getCongressObject().getLocalId();
        String dbName = mCongress.getCongressObject().getName();
        // The lock is taken before the database is opened and released only after it is closed, so
        // writers holding this name's write lock are kept out for the whole query.
        ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(dbName).readLock();

        lock.lock();

        final DataBaseHelper dbHelper = DataBaseHelper.getInstance(mContext, dbName);
        final SQLiteDatabase db = dbHelper.openDatabase();

        List<VenueExtraInfoModel> items = VenueActivityProvider.getVenueExtraInfo(mContext, HOTELS, congressId, db);
        if(items != null && items.size() > 0 )
            result = true;

        dbHelper.closeDatabase();

        lock.unlock();
        return result;
    }

    @Override
    protected void onStartLoading()
    {
        // Forces a new query on every start instead of reusing a result already delivered.
        forceLoad();
    }

    @Override
    public void deliverResult(Boolean data)
    {
        super.deliverResult(data);
    }
}
