package com.renlalia.main;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every activity callback that MainActivity receives to each registered CallbackEvent, in the
 * order they registered.
 */
public class CallbackEventManager {
    private static final CallbackEventManager mInstance = new CallbackEventManager();

    public static CallbackEventManager Instance() {
        return mInstance;
    }

    // The plug-ins register from whichever thread first asks for their singleton.
    private final List<CallbackEvent> mEvents = new CopyOnWriteArrayList<>();

    public void register(CallbackEvent event) {
        mEvents.add(event);
    }

    public void onResume() {
        for (CallbackEvent event : mEvents) event.onResume();
    }

    public void onPause() {
        for (CallbackEvent event : mEvents) event.onPause();
    }

    public void onDestroy() {
        for (CallbackEvent event : mEvents) event.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (CallbackEvent event : mEvents) event.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (CallbackEvent event : mEvents) event.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
