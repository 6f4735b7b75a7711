package com.renlalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndCarriesTheGamesCallToUnitySendMessage() {
        MainActivity activity = Game.start();
        assertSame(activity, UnityPlayer.currentActivity);

        NativeManager.Instance().showDialog("Game", "OnDialog", "Title", "Quit?", "No", "Yes", true);
        Game.received("Game.OnDialog");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1", Game.last("Game.OnDialog"));
    }
}
