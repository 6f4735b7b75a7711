package com.renlalia.main;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The host's and the game's part in tests: starts MainActivity and reads what UnitySendMessage got. */
public class Game {
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Every message sent to object.method so far, oldest first. */
    public static List<String> received(String objectAndMethod) {
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            if (item.msg.startsWith(objectAndMethod + ": ")) messages.add(item.msg.substring(objectAndMethod.length() + 2));
        }
        return messages;
    }

    public static String last(String objectAndMethod) {
        List<String> messages = received(objectAndMethod);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
