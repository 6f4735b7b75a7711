package example;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.renlalia.main.MainActivity;
import com.renlalia.main.NativeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: MainActivity under Robolectric, and the game's part, printing what UnitySendMessage got. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeManager game = NativeManager.Instance();

        System.out.println("GetSystemLanguage: " + game.GetSystemLanguage());
        System.out.println("GetDisplayWidth x GetDisplayHeight: " + game.GetDisplayWidth() + " x " + game.GetDisplayHeight());

        game.showDialog("GameObject", "OnDialogResult", "Update", "Download the new version?", "Later", "Now", true);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The platform answers the permission request as a user who allows it would.
        String[] permissions = {Manifest.permission.CAMERA};
        game.requestPermission(permissions, "GameObject", "OnPermissionResult");
        activity.onRequestPermissionsResult(10000, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
