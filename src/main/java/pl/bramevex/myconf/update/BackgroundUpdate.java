package pl.bramevex.myconf.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Klasa ze statycznymi metodami pomocniczymi: sprawdzenie, czy dostępne jest łącze pozwalające
 * na pobieranie danych, oraz wyświetlanie powiadomień.
 */
public class BackgroundUpdate {

    /**
     * Metoda wykorzystywana wyłącznie w celu sprawdzenia, czy w chwili obecnej dysponujemy
     * odpowiednim łączem pozwalającym na pobieranie danych.
     * @return <b>True</b> - jeżeli łącze pozwala na pobieranie danych, <b>False</b> - gdy nie
     * może być ono wykorzystane.
     */
    public static boolean startDownloading(Context ctx) {
        // A missing system service here would throw, so this needs a Context that provides
        // CONNECTIVITY_SERVICE.
        ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected WiFi network allows downloading
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active; that case and every non-WiFi
        // type, mobile data included, end here with false.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // A WiFi network can still be connecting or already dropping; it then has type WIFI but
        // isConnected is false.
        return info.isConnected();
    }

    /**
     * Metoda wywołująca powiadomienie używające mechanizmu ? Android Bar ? . Metoda ma parametry
     * odpowiednie dla tego typu powiadomień
     * @param message opis powiadomienia
     * @param title tytuł powiadomienia
     * @param flowMessage wiadomość pojawiająca się na pasku na kilka sekund
     * @param iconId id ikony odpowiadającej za powiadomienie
     * @param activity klasa aktywności (nieużywana)
     * @param NOTIFICATION_ID id powiadomienia
     * @param ctx parametr koniecznie potrzebny dla potrzeb powiadomienia
     * @param mNM menadżer odpowiadający za poprawność wyświetlania się powiadomień
     * @param action akcja rozgłaszana po kliknięciu powiadomienia
     * @param key nazwa slotu, pod którym przechowują się dane dodatkowe
     * @param parcelable dodatkowe informacje
     * @param actionName nazwa przycisku akcji
     * @param actionIcon ikona przycisku akcji
     * @return zawsze null
     */
    public static Notification showNotification(String message, String title, String flowMessage,
					 int iconId, Class<?> activity, int NOTIFICATION_ID, Context ctx, NotificationManager mNM,
					 String action, String key, ArrayList<? extends Parcelable> parcelable, String actionName, Integer actionIcon){
		// Tapping sends this action as a broadcast rather than starting an activity, so the
		// activity parameter has no effect.
		Intent notifyIntent = new Intent(action);
		// Extras are attached only when both the key and the list are given; otherwise the
		// broadcast carries just the action.
		if(parcelable!=null && key!=null){
			notifyIntent.putParcelableArrayListExtra(key,parcelable);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means calls with the same action share one
		// PendingIntent, and the newest extras replace those of a notification still on screen.
		PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	// large icon is decoded from the same resource as the small icon
	Resources res = ctx.getResources();
	NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
	// setAutoCancel removes the notification from the bar once it is tapped.
	builder.setContentIntent(contentIntent).setSmallIcon(iconId).setLargeIcon(BitmapFactory.decodeResource(res, iconId)).setTicker(flowMessage)
		.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message);
	// The button needs both a name and an icon, and it fires the same broadcast as tapping the
	// notification body.
	if(actionName!=null && actionIcon!=null){
		builder.addAction(actionIcon, actionName, contentIntent);
	}
	Notification notification = builder.build();
	// Posting again with an id that is already shown replaces that notification instead of adding
	// a second one.
	mNM.notify(NOTIFICATION_ID, notification);
	return null;
    }


    /**
     * Metoda wywołująca powiadomienie używające mechanizmu ? Android Bar ? . Metoda ma parametry
     * odpowiednie dla tego typu powiadomień
     * @param message opis powiadomienia
     * @param title tytuł powiadomienia
     * @param flowMessage wiadomość pojawiająca się na pasku na kilka sekund
     * @param iconId id ikony odpowiadającej za powiadomienie
     * @param activity klasa aktywności (nieużywana)
     * @param NOTIFICATION_ID id powiadomienia
     * @param ctx parametr koniecznie potrzebny dla potrzeb powiadomienia
     * @param mNM menadżer odpowiadający za poprawność wyświetlania się powiadomień
     * @param action akcja rozgłaszana po kliknięciu powiadomienia
     * @param key nazwa slotu, pod którym przechowują się dane dodatkowe
     * @param parcelable dodatkowe informacje
     * @param actionName nazwa przycisku akcji (nieużywana)
     * @param actionIcon ikona przycisku akcji (nieużywana)
     * @return zawsze null
     */
    public static Notification showPushNotification(String message, String title, String flowMessage,
                                             int iconId, Class<?> activity, int NOTIFICATION_ID, Context ctx, NotificationManager mNM,
                                             String action, String key, ArrayList<? extends Parcelable> parcelable, String actionName, Integer actionIcon){
        // Unlike showNotification, no action button is added here even when actionName and
        // actionIcon are given.
        Intent notifyIntent = new Intent(action);
        if(parcelable!=null && key!=null){
            notifyIntent.putParcelableArrayListExtra(key,parcelable);
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // large icon is decoded from the same resource as the small icon
        Resources res = ctx.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setContentIntent(contentIntent).setSmallIcon(iconId).setLargeIcon(BitmapFactory.decodeResource(res, iconId)).setTicker(flowMessage)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message);


        // BigTextStyle shows the whole message when expanded. The vibration pattern is in
        // milliseconds: wait 0, vibrate 400, pause 200, vibrate 400.
        Notification notification = builder.setStyle(new NotificationCompat.BigTextStyle()
                                                             .bigText(message))
                                           .setVibrate(new long[] { 0, 400, 200, 400 }).build();

        mNM.notify(NOTIFICATION_ID, notification);
        return null;
    }


}
