/*
 * Runs the game's Java side end to end under Robolectric and prints the results instead of
 * asserting them. MainActivity is set up, and NativeManager is asked for the language and display
 * size. A dialog is shown and its positive button is clicked, then a camera permission is
 * requested and granted. The messages meant for the game are printed from the "UnitySendMessage"
 * log tag. Last, a purchase is set up against a local GameServer, paid through MyCardPayActivity,
 * and that screen's result is fed back with request code 9999.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.renlalia.iap.InAppPurchaseWithMyCard;
import com.renlalia.iap.Purchase;
import com.renlalia.main.MainActivity;
import com.renlalia.main.NativeManager;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.beltetia.paymentsdk.MyCardPayActivity;

/** The start: MainActivity under Robolectric, and the game's part, printing what it gets back. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeManager game = NativeManager.Instance();

        System.out.println("GetSystemLanguage: " + game.GetSystemLanguage());
        System.out.println("GetDisplayWidth x GetDisplayHeight: " + game.GetDisplayWidth() + " x " + game.GetDisplayHeight());

        // The last two arguments name the object and method that receive the answer. Idling the
        // main looper lets the dialog, posted to the main thread, exist before getLatestDialog
        // reads it.
        game.showDialog("GameObject", "OnDialogResult", "Update", "Download the new version?", "Later", "Now", true);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's callback, which reports the answer to the game.
        ShadowLooper.idleMainLooper();

        // The platform answers the permission request as a user who allows it would.
        String[] permissions = {Manifest.permission.CAMERA};
        game.requestPermission(permissions, "GameObject", "OnPermissionResult");
        // Robolectric grants nothing by itself, so the grant is fed in by hand. The request code
        // 10000 must match the one requestPermission used.
        activity.onRequestPermissionsResult(10000, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowLooper.idleMainLooper();
        // UnitySendMessage logs each message under this tag, so this prints what the dialog and
        // permission calls sent to the game.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("UnitySendMessage " + item.msg);
        }

        // A MyCard purchase: the AuthCode from the game's server stand-in, then the pay screen stand-in.
        GameServer server = new GameServer();
        InAppPurchaseWithMyCard store = InAppPurchaseWithMyCard.Instance();
        // The product list is JSON strings, and the AuthCode is requested from the local server's
        // /mycard/authcode.
        store.Setup(new String[]{"{\"Id\":\"gem100\",\"Name\":\"100 gems\"}"}, true, "fac", "player1", server.url() + "/mycard/authcode",
                new InAppPurchaseWithMyCard.InitializationCompletedListener() {
                    public void OnSuccess() { System.out.println("MyCard Setup: OnSuccess"); }
                    public void OnFailure(int code, String msg) { System.out.println("MyCard Setup: OnFailure " + code); }
                    public void OnPurchaseData(Purchase purchase) { System.out.println("MyCard Setup: OnPurchaseData " + purchase); }
                }, false);
        store.payForProduct("gem100", new InAppPurchaseWithMyCard.PurchaseCompletedListener() {
            public void OnSuccess(Purchase purchase) { System.out.println("MyCard payForProduct: OnSuccess " + purchase); }
            public void OnFailure(int code, String msg) { System.out.println("MyCard payForProduct: OnFailure " + code + " " + msg); }
        });
        ShadowActivity.IntentForResult payScreen = null;
        // Polls at most 500 times, 10 ms apart, for an activity started with request code 9999,
        // skipping any other started activity. If none comes, the next line throws
        // NullPointerException.
        for (int i = 0; i < 500 && (payScreen == null || payScreen.requestCode != 9999); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            payScreen = shadowOf(activity).getNextStartedActivityForResult();
        }
        // Building the pay screen runs its onCreate, which sets an unpaid result carrying the
        // AuthCode and finishes at once.
        ShadowActivity pay = shadowOf(Robolectric.buildActivity(MyCardPayActivity.class, payScreen.intent).setup().get());
        // The result is handed back with request code 9999 so the purchase listener is called.
        shadowOf(activity).callOnActivityResult(9999, pay.getResultCode(), pay.getResultIntent());
        server.stop();
    }
}
