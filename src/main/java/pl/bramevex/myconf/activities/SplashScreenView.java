/*
 * Shows a splash screen with a progress bar while a worker thread prepares local data, then opens
 * the congress manager with its auto-start flag and closes itself. On first run, when no loaded
 * congress is stored, it registers one built-in congress and makes it current. It also copies the
 * bundled image assets, creates the congress database under a per-congress write lock, stores the
 * conferences as user conferences, creates the app UUID and sends a download statistic. On later
 * runs it reloads the stored settings and copies one asset folder. Both paths keep the splash
 * visible for at least the minimum interval, then compare the installed and market app versions to
 * post an update notice.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.parse.ParsePush;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.common.ActivityMy;
import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stats.CStatEntry;
import pl.bramevex.myconf.stats.SendAllPendingDownloadStatTask;
import pl.bramevex.myconf.stats.SendDownloadStatTask;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class SplashScreenView extends ActivityMy {
    private ProgressBar pb;
    /**
     * Hold the end and start times of the splash in milliseconds; their difference decides how
     * long to sleep.
     */
    private long eMilis;
    private long sMilis;

    private Date initialCongressStartDate;
    private Date initialCongressEndDate;
    private AvailableCongresses initialAC;
    private JSONObject initialCongressJSON;

    private Date startTime;
    private Date endTime;

    /**
     * The activity is built on the main thread, so this Handler posts to the UI thread even when
     * it is called from the worker.
     */
    private Handler mHandler = new Handler();

    private int progress;
    private ImageView pcss_logo;

    /**
     * Fixed identity of the built-in congress that is registered on first run; its id also names
     * the push channel.
     */
    private int initialCongressId = 160607;
    private int initialCongressLocalId = 100001;
    private String initialCongressName = "e_ss21_2016";
    private String initialCongressLongName = "Sociolinguistics Symposium 21";
    private String initialCongressPlace = "Murcia, Spain";
    private String initialCongressPath = "asd";

    private String initialDBInputName = "e_ss21_2016.zip";
    private int initialDeltaVer = 15;
    /**
     * Minimum splash time: 2 * 1000 = 2000 ms.
     */
    private long splashMinIntervalMilis = 2*1000L;
    private NotificationManager mNM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the app open with Parse analytics, using the launching intent.
        ParseAnalytics.trackAppOpened(getIntent());

        setContentView(R.layout.splash_screen);
        pcss_logo = (ImageView) findViewById(R.id.SplashMainImage);
        pb = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);

        // Taken before the worker starts, so the minimum interval counts from screen creation.
        startTime = new Date();
        sMilis = startTime.getTime();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // File, database and network work plus the sleep run off the UI thread; the manager is
        // started and the splash finished from this thread once initializeData returns.
        Thread waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initializeData();
                Intent intent = new Intent(getApplicationContext(), CongressManagerActivity.class);
                intent.putExtra(CongressManagerActivity.AUTO_START_KEY, true);
                startActivity(intent);
                finish();
            }
        });

        // procedure for sending all unsent congress downloads
        new SendAllPendingDownloadStatTask(getApplicationContext()).execute();

        // Started after the task that resends pending download statistics has been queued.
        waitThread.start();
    }

    private void initializeData() {
        Context ctx = getApplicationContext();
        LocalSettings.readLoadedCongresses(ctx);

        // With id 160607 this gives the channel "ID160607". The subscription is made on every
        // launch, first run or not.
        String conferenceChannel = "ID" + ((Integer) initialCongressId).toString();
        ParsePush.subscribeInBackground(conferenceChannel);
        updateProgress(15);
        Hashtable<Integer, AvailableCongresses> loadedCongresses = LocalSettings.readLoadedCongresses(ctx);

        // Any stored congress means setup has already been done, so only the settings and one
        // asset folder are refreshed.
        if (loadedCongresses != null && loadedCongresses.size() > 0) {
            LocalSettings.saveImagesInMemory(ctx);
            updateProgress(40);
            LocalSettings.readCurrentCongress(ctx);
            updateProgress(45);

            updateProgress(50);
            CopyAssetsFromDirectory("fiw", "fiw_images");
            updateProgress(80);
            endTime = new Date();
            eMilis = endTime.getTime();
            long esInterval = (eMilis - sMilis);
            // Tops the splash up to the minimum: if setup took 500 ms, the thread sleeps 2000 -
            // 500 = 1500 ms; past 2000 ms it does not sleep at all.
            if (esInterval < splashMinIntervalMilis) {
                try {
                    Thread.sleep(splashMinIntervalMilis - esInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Builds the built-in congress record from the fixed fields above.
            initialCongressStartDate = new Date(116, 5, 15);
            initialCongressEndDate = new Date(116, 5, 18);
            initialAC = new AvailableCongresses(initialCongressStartDate,
                    initialCongressEndDate, initialCongressPath, initialCongressId,
                    initialCongressLocalId, initialCongressName, initialCongressLongName, initialCongressPlace);

            initialCongressJSON = new JSONObject();
            // Dates are written with a numeric zone offset, using an English locale so the
            // formatting does not follow the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
            try {
                initialCongressJSON.put("startDate", sdf.format(initialAC.getStartDate()));
                initialCongressJSON.put("endDate", sdf.format(initialAC.getEndDate()));
                initialCongressJSON.put("path", initialAC.getPath());
                initialCongressJSON.put("id", initialAC.getId());
                initialCongressJSON.put("localId", initialAC.getLocalId());
                initialCongressJSON.put("name", initialAC.getName());
                initialCongressJSON.put("longname", initialAC.getLongname());
                initialCongressJSON.put("place", initialAC.getPlace());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CurrentCongress cc = new CurrentCongress();
            cc.setCongressId(initialAC.getId());
            cc.setCongressObject(initialAC);
            updateProgress(35);

            // The congress is stored both as an object and as its JSON text, and then becomes the
            // current congress.
            LocalSettings.addLoadedCongress(ctx, initialAC, initialCongressJSON.toString());
            LocalSettings.setCurrentCongress(ctx, cc);

            updateProgress(60);

            CopyAssetsFromDirectory("fiw", "fiw_images");
            CopyAssetsFromDirectory("eirg", "eirg1_images");

            // Delta version starts at "0" for the newly registered congress name.
            LocalSettings.setCongressDeltaVersion(ctx, "0", initialAC.getName());
            // Write lock from the lock instance shared per congress name, held while the database
            // is created, opened and queried, and released after closeDatabase.
            ReentrantReadWriteLock.WriteLock writeLock = LockMultiton.getInstance(initialAC.getName()).writeLock();
            writeLock.lock();
            DataBaseHelper dbHelper=DataBaseHelper.getInstance(getApplicationContext(), initialAC.getName());
            try {
                // A creation failure is printed and the database is still opened below.
                dbHelper.createDataBase(getApplicationContext(), initialAC.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
            SQLiteDatabase db = dbHelper.openDatabase();
            ArrayList<SimpleConfModel> conferences = CongressActivityProvider
                    .getCongressConferences(ctx, initialAC.getLocalId(), db);
            dbHelper.closeDatabase();
            writeLock.unlock();

            // A null or empty result stores no user conferences for the congress.
            if(conferences != null && conferences.size() > 0){
                ArrayList<UserConference> ucs = new ArrayList<UserConference>();
                for (int i = 0; i < conferences.size(); i++) {
                    UserConference uc = new UserConference();
                    uc.setConferenceId(conferences.get(i).getConfId());
                    uc.setConferenceName(conferences.get(i).getConfName());
                    ucs.add(uc);
                }
                // A null comparator sorts the list by the natural ordering of UserConference.
                Collections.sort(ucs, null);
                LocalSettings.setUserConferences(ctx, ucs, initialAC.getId());
            }
            LocalSettings.saveImagesInMemory(ctx);
            // Creates the app UUID in the private "chat_settings" preferences.
            LocalSettings.createAppUUID(ctx.getSharedPreferences("chat_settings",
                    ctx.MODE_PRIVATE));

            // send statistics for downloaded congress
            CStatEntry.StatsBuilder statsBuilder = new CStatEntry.StatsBuilder(getApplicationContext(), cc);
            // Describes a "download" of the current congress from an "unknown" server; it is
            // serialized with Gson and sent asynchronously.
            CStatEntry statEntry = statsBuilder
                    .action("download")
                    .congress(cc.getCongressId())
                    .server("unknown")
                    .build();
            new SendDownloadStatTask(getApplicationContext(), statEntry.getCongress()).execute(new Gson().toJson(statEntry));

            endTime = new Date();
            eMilis = endTime.getTime();
            long esInterval = (eMilis - sMilis);
            if (esInterval < splashMinIntervalMilis) {
                try {
                    Thread.sleep(splashMinIntervalMilis - esInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reads the market version from the configured master servers, on the worker thread.
        String marketVer = AppInfo.getMarketAppVersion(ctx.getResources()
                .getStringArray(R.array.master_servers));
        String currentVer = AppInfo.getAppVersion(ctx);
        // The notice is posted only when both versions are known and the installed one is older.
        if (currentVer != null
                && marketVer != null
                && AppInfo.needNewerAppVersion(ctx, currentVer, marketVer)) {
            AppInfo.showNotification(getString(R.string.new_app_notify_message),
                    getString(R.string.new_app_notify_title),
                    getString(R.string.new_app_notify_flow_message), R.drawable.icon,
                    2, ctx, mNM);
        }
        // Shows full progress just before the worker opens the congress manager.
        updateProgress(100);
    }

    private boolean ImagesDirectoryExists(String imagesDirectory) {
        boolean result = true;
        try {
            File fiw_image = getDir(imagesDirectory, Context.MODE_PRIVATE);
            result = fiw_image.exists();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Copies every file listed under an asset folder into a private app directory of the given
     * name. A failure on one file is logged and the loop moves on; a failure to list the folder is
     * printed and nothing is copied.
     */
    private void CopyAssetsFromDirectory(String fromAssetsDirectory, String toAppDestinationDirectory) {

        AssetManager assetManager = getAssets();
        String[] fiwFiles;
        try {
            fiwFiles = assetManager.list(fromAssetsDirectory);
            File fiw_image = getDir(toAppDestinationDirectory, Context.MODE_PRIVATE);
            for (String filename : fiwFiles) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(fromAssetsDirectory+File.separator + filename);
                    if (!new File(fromAssetsDirectory+File.separator + filename).exists())
                    {
                        // Destination is the private directory plus a separator plus the asset's
                        // file name.
                        out = new FileOutputStream(fiw_image.getAbsoluteFile() + File.separator + filename);
                        copyFile(in, out);
                        out.flush();
                        out.close();
                        out = null;
                    }
                    in.close();
                    in = null;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read, so a final
     * 300-byte chunk writes 300 bytes. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Stores the value, then posts at the front of the UI queue so the bar updates before other
     * pending messages. The runnable reads the field when it runs, so several quick calls show the
     * latest value.
     */
    public void updateProgress(final int progr) {
        progress = progr;
        mHandler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                pb.setProgress(progress);
            }
        });
    }
}
