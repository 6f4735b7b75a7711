/*
 * Tests how MessageService turns Firebase push messages into Android notifications, under
 * Robolectric. receive() is the common path: it packs key/value pairs into a Bundle, passes them
 * to onMessageReceived as a RemoteMessage, and reads back the posted notification with the highest
 * id, taken as the one just posted. The tests check titles, texts, channels, icons and the tap
 * intent. They also fetch a big picture from a local HTTP server, call the static token and topic
 * methods through the Firebase library, and create, rename, remove and clear channels and
 * notifications through NotificationControler.
 */
package com.renlalia.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.renlalia.main.Game;
import com.renlalia.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    /**
     * The service is built and created through Robolectric so it has a context. JUnit makes a new
     * test object for each test method, so each test gets a fresh service.
     */
    private final MessageService service = Robolectric.buildService(MessageService.class).create().get();
    /**
     * This manager belongs to the service's own context, so it holds the notifications the service
     * posts.
     */
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as Firebase delivers it: notification fields under "gcm.n.", data beside them. */
    private Notification receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read in pairs, the even index as key and the next as value: ("title",
        // "Gift", "body", "Now") gives title=Gift and body=Now. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        StatusBarNotification last = null;
        // The highest id among active notifications is taken as the latest one. If nothing was
        // posted, last stays null and the next line throws NullPointerException.
        for (StatusBarNotification posted : manager.getActiveNotifications()) if (last == null || posted.getId() > last.getId()) last = posted;
        return last.getNotification();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so a failed assertEquals
        // shows a value instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void messagesBecomeNotifications() {
        // Carries notification fields under gcm.n. together with a data "title". The assertions
        // require that the notification title wins, that its HTML tags are stripped, that "News"
        // is the channel when none is given, that the small icon is the pns_icon drawable, that a
        // large icon is set and that a tap opens MainActivity.
        Notification notification = receive("gcm.n.e", "1", "gcm.n.title", "<b>Event</b>", "gcm.n.body", "Starts now", "title", "data title");
        assertEquals("Event", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Starts now", text(notification, Notification.EXTRA_TEXT));
        assertEquals("News", notification.getChannelId());
        assertEquals(service.getResources().getIdentifier("pns_icon", "drawable", service.getPackageName()), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A data-only message: title and body come from the plain data keys, and
        // android_channel_id chooses the channel.
        notification = receive("title", "Gift", "body", "Open the mailbox", "android_channel_id", "Gifts");
        assertEquals("Gift", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Open the mailbox", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Gifts", notification.getChannelId());

        // Neither title nor body is present, so both fall back to fixed texts.
        notification = receive("other", "x");
        assertEquals("HotM", text(notification, Notification.EXTRA_TITLE));
        assertEquals("missing notification body!", text(notification, Notification.EXTRA_TEXT));
        // Three messages left three notifications, so no later post replaced an earlier one.
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aDataUrlGivesABigPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×4 PNG is encoded in memory; the width 8 is what identifies the image later.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; the port is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            // The content length is the exact PNG size, so the client reads the whole image and
            // stops.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";
        try {
            // While the server runs, the "url" data key is downloaded and decoded into the big
            // picture. A width of 8 shows it is the served image.
            Bitmap picture = (Bitmap) receive("title", "Sale", "body", "Now", "url", url).extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(8, picture.getWidth());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
        // The same message after the server is gone: the download fails, but the notification is
        // still posted, with its title and no picture.
        Notification notification = receive("title", "Sale", "body", "Now", "url", url);
        assertEquals("Sale", text(notification, Notification.EXTRA_TITLE));
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void tokenAndTopicsGoThroughFirebase() throws Exception {
        // Installing FirebaseInitProvider initializes the default FirebaseApp, which the static
        // MessageService calls below use.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.garrifen.hotm.firebaseinitprovider");
        // Every listener callback appends here, so the list records which answers arrived and in
        // what order.
        List<String> answers = new ArrayList<>();
        MessageService.getToken(new MessageService.OnGetTokenCompletedListener() {
            public void OnSuccess(String token) { answers.add("token"); }
            public void OnFailure(int status, String message) { answers.add(message); }
        });
        MessageService.subscribeToTopic("news", new MessageService.OnSubscribeToTopicCompletedListener() {
            public void OnSuccess() { answers.add("subscribed"); }
            public void OnFailure(int status, String message) { answers.add(message); }
        });
        MessageService.unsubscribeFromTopic("news", new MessageService.OnUnsubscribeFromTopicCompletedListener() {
            public void OnSuccess() { answers.add("unsubscribed"); }
            public void OnFailure(int status, String message) { answers.add(message); }
        });
        // Polls at most 1000 times, 10 ms apart (about ten seconds). Each pass runs main-looper
        // tasks so that callbacks posted there execute, and the loop stops at the first answer.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Without Play services no token can be had, and the library's topic sync stops before it starts
        // (TopicsSyncTask checks Metadata.isGmscorePresent()), so the topic listeners are not called.
        assertEquals("[java.util.concurrent.ExecutionException: java.io.IOException: MISSING_INSTANCEID_SERVICE]", answers.toString());
    }

    @Test
    public void channelsAndClearing() {
        // Game.start() runs before the NotificationControler calls, which are given no context.
        Game.start();
        // The assertions read the arguments as id, name and description. The channel is created
        // with default importance and vibration on.
        NotificationControler.CreateChannel("Events", "Events", "Game events");
        NotificationChannel channel = manager.getNotificationChannel("Events");
        assertEquals("Game events", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        // Calling again with the same id and a new name renames the existing channel instead of
        // failing.
        NotificationControler.CreateChannel("Events", "Live events", "Game events");
        assertEquals("Live events", manager.getNotificationChannel("Events").getName());
        NotificationControler.RemoveChannel("Events");
        assertNull(manager.getNotificationChannel("Events"));

        receive("title", "a");
        receive("title", "b");
        // Unlike the channel calls, clearing takes a context; afterwards the manager holds no
        // notifications at all.
        NotificationControler.clearNotifications(service);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
