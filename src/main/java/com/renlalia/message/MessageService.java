/*
 * Receives Firebase Cloud Messaging pushes, turns each one into a local notification, and wraps
 * token retrieval and topic subscription in callback interfaces. onMessageReceived takes the title
 * and body from the notification payload and falls back to the data map, reads an optional image
 * URL and channel id from the data map, fills defaults for anything still empty, and hands the
 * result to NotificationControler. The static getToken, subscribeToTopic and unsubscribeFromTopic
 * methods each start an asynchronous Firebase task and report its outcome to the matching listener
 * once the task completes.
 */
package com.renlalia.message;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlalia.main.Resources;

import java.util.Map;

public class MessageService extends FirebaseMessagingService {
    private static final String TAG = "MessageService";

    /**
     * Runs for each incoming message and posts one notification through NotificationControler,
     * whose overload is chosen by whether a URL is present.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        String body = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null) {
            body = notification.getBody();
            title = notification.getTitle();
        }
        long sentTime = remoteMessage.getSentTime();
        Map<String, String> data = remoteMessage.getData();
        // Data keys are read only when the notification field is null or empty, so a notification
        // title "Hi" wins over a data title "Sale", while an empty notification title lets "Sale"
        // through.
        if((title == null || title.isEmpty()) && (data != null && data.size() > 0)) {
            title = data.get("title");
        }
        if((body == null || body.isEmpty()) && (data != null && data.size() > 0)) {
            body = data.get("body");
        }
        String url = null;
        if(data != null && data.size() > 0) {
            url = data.get("url");
        }
        String channel_id = null;
        if(data != null && data.size() > 0) {
            channel_id = data.get("android_channel_id");
        }
        // After these three defaults, title, channel and body are all non-empty: the app name
        // comes from a string resource looked up by name, the channel falls back to "News", and
        // the body to a fixed placeholder.
        if(title == null || title.isEmpty()) {
            title = getResources().getString(Resources.getStringResource(this, "app_name"));
        }
        if(channel_id == null || channel_id.isEmpty()) {
            channel_id = "News";
        }
        if(body == null || body.isEmpty()) {
            body = "missing notification body!";
        }
        // A non-empty url selects the overload that downloads an image for a big-picture
        // notification; otherwise the big-text overload is used.
        if(url != null && !url.isEmpty()) {
            NotificationControler.showNotification(this, title, body, channel_id, url, sentTime);
        } else {
            NotificationControler.showNotification(this, title, body, channel_id, sentTime);
        }
    }

    /**
     * The refreshed token is only logged here; nothing in this class forwards it.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed Token: " + token);
    }

    /**
     * OnFailure receives the exception object's hash code as its status, not a fixed error code,
     * with the exception's localized message.
     */
    public interface OnGetTokenCompletedListener {
        void OnSuccess(String token);
        void OnFailure(int status, String message);
    }

    /**
     * Returns at once; the listener runs later when the token task completes, on the main thread
     * since no executor is passed.
     */
    public static void getToken(final OnGetTokenCompletedListener listener) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            Log.w(TAG, "Fetching FCM registration token failed", exception);
                            listener.OnFailure(exception.hashCode(), exception.getLocalizedMessage());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d(TAG, "Current Token: " + token);
                        listener.OnSuccess(token);
                    }
                });
    }

    public interface OnSubscribeToTopicCompletedListener {
        void OnSuccess();
        void OnFailure(int status, String message);
    }

    /**
     * Same completion pattern as getToken; topic is final so the callback can name it in the
     * success log.
     */
    public static void subscribeToTopic(final String topic, final OnSubscribeToTopicCompletedListener listener) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            Log.w(TAG, "Fetching FCM subscribe to topic failed.", exception);
                            listener.OnFailure(exception.hashCode(), exception.getLocalizedMessage());
                            return;
                        }

                        Log.d(TAG, topic + " subscribe to topic success.");
                        listener.OnSuccess();
                    }
                });
    }

    public interface OnUnsubscribeFromTopicCompletedListener {
        void OnSuccess();
        void OnFailure(int status, String message);
    }

    /**
     * Mirror of subscribeToTopic, reporting through its own listener type.
     */
    public static void unsubscribeFromTopic(final String topic, final OnUnsubscribeFromTopicCompletedListener listener) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            Log.w(TAG, "Fetching FCM unsubscribe from topic failed.", exception);
                            listener.OnFailure(exception.hashCode(), exception.getLocalizedMessage());
                            return;
                        }

                        Log.d(TAG, topic + " unsubscribe from topic success.");
                        listener.OnSuccess();
                    }
                });
    }
}
