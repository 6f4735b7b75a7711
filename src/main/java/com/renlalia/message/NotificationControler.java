/*
 * Builds and posts local notifications and creates or deletes notification channels. Both
 * showNotification overloads render the title and body from HTML, attach a tap intent that opens
 * MainActivity, use icons looked up by resource name, and post under an id from
 * NotificationID.getID(); one expands into tag-stripped big text, the other downloads an image
 * from a URL for a big-picture view. CreateChannel and RemoveChannel reach the system service
 * through UnityPlayer.currentActivity and do nothing below Android O, where channels do not exist.
 * clearNotifications removes everything this app has posted.
 */
package com.renlalia.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.renlalia.main.MainActivity;
import com.renlalia.main.Resources;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;

public class NotificationControler {
    private static final String TAG = "NotificationControler";

    /**
     * Both overloads use this request code with the same target intent, so with
     * FLAG_UPDATE_CURRENT they share one PendingIntent, which each new post updates rather than
     * duplicates.
     */
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

    /**
     * Precondition: body goes straight into Jsoup.parse with no null guard like fromHtml has;
     * MessageService always supplies a non-empty body.
     */
    public static void showNotification(Context context, String title, String body, String channel_id, long timestamp) {
        Spanned st_title = fromHtml(title);
        Spanned st_body = fromHtml(body);
        // The expanded view shows plain text: "<b>Sale</b> today" becomes "Sale today", while the
        // collapsed line keeps the bold span from fromHtml.
        String st_text = Jsoup.parse(body).text();

        Intent intent = new Intent(context, MainActivity.class);

        // Apps targeting Android 12 or later must declare mutability, and FLAG_IMMUTABLE does so
        // since nothing fills in this intent later.
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android O and later the channel's settings govern sound, vibration and lights, so the
        // sound and defaults set here take effect on older versions.
        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setContentIntent(pi)
                .setSmallIcon(getIcon(context))
                .setLargeIcon(getLargeIcon(context))
                .setContentTitle(st_title)
                .setContentText(st_body)
                .setSound(uri)
                .setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS
                        | Notification.DEFAULT_SOUND)
                .setWhen(timestamp)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(st_text))
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification, so whether
        // messages stack depends on the ids NotificationID returns.
        nm.notify(NotificationID.getID(), notification);
    }

    /**
     * The image is downloaded synchronously on the calling thread before the notification is
     * built, so the post waits for the download.
     */
    public static void showNotification(Context context, String title, String body, String channel_id, String url, long timestamp) {
        Spanned st_title = fromHtml(title);
        Spanned st_body = fromHtml(body);

        Bitmap bitmap = null;
        if(url != null && !url.isEmpty()) {
            // getBitmapFromURL returns null on an I/O failure or undecodable bytes, and that null
            // is what bigPicture receives.
            bitmap = getBitmapFromURL(url);
        }
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // When expanded, the summary text shows the body under the image in place of the content
        // text.
        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setContentIntent(pi)
                .setContentTitle(st_title)
                .setContentText(st_body)
                .setSmallIcon(getIcon(context))
                .setLargeIcon(getLargeIcon(context))
                .setSound(uri)
                .setDefaults(Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS
                        | Notification.DEFAULT_SOUND)
                .setWhen(timestamp)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(st_body))
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NotificationID.getID(), notification);
    }

    /**
     * cancelAll removes every notification this app has posted, not only those from this class.
     */
    public static void clearNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Decodes the drawable named "app_icon" into a Bitmap, since setLargeIcon takes a bitmap while
     * setSmallIcon takes a resource id.
     */
    private static Bitmap getLargeIcon(Context context) {
        return BitmapFactory.decodeResource(
                context.getResources(),
                Resources.getDrawableResource(context, "app_icon")
        );
    }

    private static int getIcon(Context context) {
        return Resources.getDrawableResource(context, "pns_icon");
    }

    /**
     * Opens a plain HttpURLConnection and decodes the response stream; an IOException is printed
     * and yields null, and decodeStream also yields null when the bytes are not an image.
     */
    private static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            return bm;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null becomes an empty SpannableString so the builder never gets null; the two-argument
     * Html.fromHtml exists from API 24.
     */
    private static Spanned fromHtml(String html){
        if(html == null){
            return new SpannableString("");
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Creating a channel whose id already exists updates only its name and description;
     * importance, lights and vibration stay as first created, and on O and later a notification
     * posted to a channel that was never created is not shown.
     */
    public static void CreateChannel(String channelID, String channelName, String channelDescription) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            // Alternates off and on durations in milliseconds, starting with a pause: wait 100,
            // vibrate 200, wait 100, vibrate 200.
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Deleting a channel and later creating one with the same id restores the deleted channel's
     * earlier settings.
     */
    public static void RemoveChannel(String channelID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) {
                return;
            }
            notificationManager.deleteNotificationChannel(channelID);
        }
    }
}
