/*
 * Reads the installed app's version name, fetches the version published on a server and compares
 * the two, so a caller can open the store page or post a notification that links to it. The
 * fetched text can go straight into needNewerAppVersion, which trims it and turns commas into dots
 * before comparing. Both store links choose between the Amazon and Google Play schemes through
 * isKindleFire.
 */
package pl.bramevex.myconf.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class created for:
 * - getting application version,
 * - getting application version number on market server,
 * - compare both version numbers,
 * - showing notification information about new application version,
 * - checking if application is used on amazon kindle fire.
 */
public class AppInfo {

    /**
     * A path only, with no scheme or host; it is handed to HttpConnector together with the server
     * list.
     */
    private final static String MARKET_APP_VER_URL = "/app_ver/exampleconf/and.html";




    /**
     * Returns the installed package's versionName, or null when the package manager cannot find
     * this package.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pinfo = null;
        String result = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            result = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Returns the untrimmed response body, or null when no content is obtained.
     */
    public static String getMarketAppVersion(String[] servers) {
        String version = null;

        ByteArrayOutputStream baos = HttpConnector.tryToGetContent(MARKET_APP_VER_URL,
                servers);

        if (baos != null) {
            version = baos.toString();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.v("AppInfo", "getMarketAppVersion: " + version);
        return version;
    }

    /**
     * Versions are compared part by part, numerically where a part is a number. For example, mine
     * "1.9" against market "1.10" reports an update. Commas become
     * dots only in the market version.
     */
    public static boolean needNewerAppVersion(Context context,
                                              String myVersion, String marketVersion) {
        boolean newerVersionExist = false;

        if (myVersion != null && marketVersion!= null) { // just in case ...
            marketVersion = marketVersion.replaceAll(",", ".");
            myVersion = myVersion.trim();
            marketVersion = marketVersion.trim();
            // Only a strictly greater market version counts; equal versions report no update.
            if (compareVersions(myVersion, marketVersion) < 0) {
                newerVersionExist = true;
            }

        }
        return newerVersionExist;
    }

    /**
     * Returns the sign of the first differing dot part. Missing trailing parts count as "0", so
     * "1.2" against "1.2.0" gives 0. A part that is not a whole number is compared as text with
     * the other part, so "2a" against "10" is positive because '2' sorts after '1'.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }


    public static void showAppInMarket(Context ctx) {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
        if (isKindleFire()) {
            myIntent.setData(Uri.parse("amzn://apps/android?p="
                    + ctx.getPackageName()));
        } else {
            myIntent.setData(Uri.parse("market://details?id="
                    + ctx.getPackageName()));
        }
        ctx.startActivity(myIntent);
    }



    public static void showNotification(String msg, String msgTitle,
                                        String msgTicker, int resIcon, int msgID, Context ctx,
                                        NotificationManager mNM) {

        // Tapping the notification opens the same store link as showAppInMarket, and
        // FLAG_AUTO_CANCEL removes it once tapped.
        Notification notification = new Notification(
                resIcon, msgTicker, System.currentTimeMillis());

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
        if (isKindleFire()) {
            myIntent.setData(Uri.parse("amzn://apps/android?p="
                    + ctx.getPackageName()));
        } else {
            myIntent.setData(Uri.parse("market://details?id="
                    + ctx.getPackageName()));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls, updated
        // in place; posting again with the same msgID replaces the notification already shown.
        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(ctx, msgTitle, msg,
                contentIntent);
        mNM.notify(msgID, notification);

    }


    /**
     * The manufacturer must equal "Amazon" exactly, case included, while the model matches "Kindle
     * Fire" ignoring case or starts with "KF".
     */
    public static boolean isKindleFire() {
        return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL
                .equalsIgnoreCase("Kindle Fire") || Build.MODEL
                .startsWith("KF")));
    }


}
