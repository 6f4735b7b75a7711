/*
 * Runs MainActivity under Robolectric and checks two paths. A dialog opened through NativeManager
 * reports the pressed button back to the game through UnitySendMessage. A CallbackEvent registered
 * with CallbackEventManager receives each activity callback in the order the lifecycle delivers
 * them.
 */
package com.renlalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndCarriesTheGamesCallToUnitySendMessage() {
        MainActivity activity = Game.start();
        assertSame(activity, UnityPlayer.currentActivity);

        NativeManager.Instance().showDialog("Game", "OnDialog", "Title", "Quit?", "No", "Yes", true);
        // Runs the tasks queued on the main looper before the latest dialog is looked up.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button, labelled Yes, is expected to send "1" to Game.OnDialog.
        assertEquals("1", Game.last("Game.OnDialog"));
    }

    @Test
    public void handsEveryCallbackToTheRegisteredPlugins() {
        List<String> calls = new ArrayList<>();
        // Registered before the activity is built, so the resume that setup() drives is the first
        // entry recorded.
        CallbackEventManager.Instance().register(new CallbackEvent() {
            public void onResume() { calls.add("resume"); }
            public void onPause() { calls.add("pause"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions " + requestCode); }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).callOnActivityResult(7, 0, null);
        controller.get().onRequestPermissionsResult(8, new String[0], new int[0]);
        // stop() records nothing, because CallbackEvent has no stop callback, and destroy() gives
        // the last entry.
        controller.pause().stop().destroy();
        assertEquals("[resume, result 7, permissions 8, pause, destroy]", calls.toString());
    }
}
