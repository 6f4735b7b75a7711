/*
 * Stand-in for Unity's UnityPlayer, which only the Unity engine provides. It keeps the activity
 * that hosts the game, and UnitySendMessage logs what the game's object would receive, under the
 * tag "UnitySendMessage", as "<object>.<method>: <message>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnitySendMessage", object + "." + method + ": " + message);
    }
}
