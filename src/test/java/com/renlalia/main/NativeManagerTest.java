/*
 * Tests NativeManager's platform calls on a Robolectric MainActivity, reading the game's messages
 * back through Game. Three shadows supply what Robolectric lacks. Screen keeps the surface of the
 * image reader the screenshot path makes, Frame gives each captured image one padded plane, and
 * Memory reports a fixed PSS. Each test checks NativeManager's return values, the messages that
 * reach the game object, or the platform state it leaves behind, such as started intents, dialogs,
 * views and MediaStore inserts.
 */
package com.renlalia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.media.*;
import android.media.projection.*;
import android.os.*;
import android.net.*;
import android.provider.*;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeManagerTest.Screen.class, NativeManagerTest.Frame.class, NativeManagerTest.Memory.class})
public class NativeManagerTest {
    // The shared NativeManager; its clipboard is the one MainActivity's onCreate stored, so tests
    // that touch it start an activity first.
    private final NativeManager game = NativeManager.Instance();

    // The platform's part where Robolectric has none: the capture surface, the frame's pixels, a process's PSS.
    @Implements(ImageReader.class)
    public static class Screen extends ShadowImageReader {
        static Surface surface;
        /**
         * Each surface an ImageReader hands out is kept, so the screenshot test can draw onto the
         * very surface the capture listens on.
         */
        @Implementation protected Surface nativeGetSurface() { return surface = super.nativeGetSurface(); }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation protected Image.Plane[] getPlanes() {
            // Rows padded by 8 pixels, as some devices give them.
            ByteBuffer pixels = ByteBuffer.allocate((getWidth() + 8) * getHeight() * 4);
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return (getWidth() + 8) * 4; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
        @Implementation protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // The expected value is later built from a MemoryInfo with the same dalvikPss, so it
            // matches whatever getTotalPss adds up.
            info.dalvikPss = 2048;
            return new Debug.MemoryInfo[]{info};
        }
    }

    // Gives the MD5 as 32 lowercase hex digits, the form Setup's answer uses.
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void setupHashesTheSignatureAndLibil2cpp() throws Exception {
        MainActivity activity = Game.start();
        // The package gets a single signature, and the first half of Setup's answer is the MD5 of
        // its bytes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("3082abcd")};
        File libs = activity.getDir("lib", Context.MODE_PRIVATE);
        // Pointing nativeLibraryDir at a private directory lets the test decide whether
        // libil2cpp.so exists.
        activity.getApplicationInfo().nativeLibraryDir = libs.getPath();

        game.AssemblyChecking();
        String signature = md5(new Signature("3082abcd").toByteArray());
        // With no libil2cpp.so yet, the hash half of the answer is 32 zeros.
        assertEquals(signature + "-00000000000000000000000000000000", game.Setup(false));

        new File(libs, "arm64").mkdir();
        byte[] library = "il2cpp code".getBytes();
        try (FileOutputStream out = new FileOutputStream(new File(libs, "arm64/libil2cpp.so"))) { out.write(library); }
        // AssemblyChecking is run again after the library is written under arm64, before Setup
        // reports its MD5.
        game.AssemblyChecking();
        assertEquals(signature + "-" + md5(library), game.Setup(true));
        // GetSignature answers only the signature half.
        assertEquals(signature, game.GetSignature());
    }

    @Test
    public void showDialogSendsTheButtonOrCancel() {
        Game.start();
        // Negative button, positive button and cancel are sent as "0", "1" and "-1".
        String[] expected = {"0", "1", "-1"};
        for (int i = 0; i < 3; i++) {
            game.showDialog("Game", "OnDialog", "T", "M", "No", "Yes", true);
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (i == 2) dialog.cancel(); else dialog.getButton(i == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(expected[i], Game.last("Game.OnDialog"));
        }
        // An empty negative label hides that button while the positive one shows.
        game.showDialog("Game", "OnDialog", "T", "M", "", "OK", false);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void memoryAndToast() throws Exception {
        Game.start();
        game.GetUesdMemory("Game", "OnMemory");
        // GetUesdMemory answers from another thread, so this polls up to 200 times, 10 ms apart.
        for (int i = 0; i < 200 && Game.received("Game.OnMemory").isEmpty(); i++) Thread.sleep(10);
        assertEquals(String.valueOf(new Debug.MemoryInfo() {{ dalvikPss = 2048; }}.getTotalPss()), Game.last("Game.OnMemory"));
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo is the MemTotal line, and its second field is the
            // total in kB on the machine running the test.
            assertEquals(Integer.parseInt(meminfo.readLine().split("\\s+")[1]), game.GetTotalMemory());
        }
        game.showToast("Saved");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenShotAsksConsentThenSavesOneFrame() throws Exception {
        MainActivity activity = Game.start();
        game.ScreenShot("shot", "Game", "OnShot");
        // The consent screen is started under request code 10100, and a cancelled answer sends
        // "User cancel.".
        assertEquals(10100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(10100, Activity.RESULT_CANCELED, null);
        assertEquals("User cancel.", Game.last("Game.OnShot"));

        // The consent screen's answer carries the platform's projection.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null);
        // queryLocalInterface returns the proxy, so the binder is read as the projection itself.
        Binder binder = new Binder() { @Override public IInterface queryLocalInterface(String d) { return projection; } };
        game.ScreenShot("shot", "Game", "OnShot");
        activity.onActivityResult(10100, Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder));
        // Running work posted up to 500 ms ahead lets the capture set up its reader before a frame
        // is drawn.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Canvas canvas = Screen.surface.lockCanvas(null);
        // Posting one empty canvas produces the single frame that is saved.
        Screen.surface.unlockCanvasAndPost(canvas);
        // An empty string reaches OnShot when the frame is saved.
        assertEquals("", Game.last("Game.OnShot"));
        ShadowContentResolver.InsertStatement saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("shot", saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // The stored image is 320 wide, the display width, which shows the padded rows were cut
        // back.
        assertEquals(320, ImageIO.read(activity.getContentResolver().openInputStream(image)).getWidth());
    }

    @Test
    public void saveBitmapWritesAJpegIntoMediaStore() throws Exception {
        MainActivity activity = Game.start();
        String where = game.SaveBitmap("title", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(where, where.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        byte[] jpeg = new byte[2];
        activity.getContentResolver().openInputStream(Uri.parse(where)).read(jpeg);
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, jpeg);
    }

    @Test
    public void oneIndicatorAtATime() {
        MainActivity activity = Game.start();
        FrameLayout content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        game.ShowIndicator();
        game.ShowIndicator();
        ShadowLooper.idleMainLooper();
        // Two ShowIndicator calls still add a single ProgressBar, and HideIndicator removes it.
        assertEquals(before + 1, content.getChildCount());
        assertTrue(content.getChildAt(before) instanceof ProgressBar);
        game.HideIndicator();
        ShadowLooper.idleMainLooper();
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void withoutPlayServicesTheCheckFailsAndTheErrorDialogOpens() {
        Game.start();
        // Robolectric has no Play services, so the check fails and SetupGooglePlayServices opens
        // the platform's error dialog.
        assertFalse(game.IsGooglePlayServices());
        game.SetupGooglePlayServices();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HotM won't run without Google Play services, which are not supported by your device.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void deleteCacheAndDeleteDir() throws Exception {
        MainActivity activity = Game.start();
        File file = new File(activity.getCacheDir(), "a/b.txt");
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertFalse(game.deleteDir(file));
        // A null directory gives false.
        assertFalse(game.deleteDir(null));
        game.deleteCache();
        assertFalse(file.exists());
        // After deleteCache the cache directory is either gone or empty.
        assertFalse(activity.getCacheDir().exists() && activity.getCacheDir().list().length > 0);
    }

    @Test
    public void clipboardAnswersTheFirstPlainTextOnly() {
        MainActivity activity = Game.start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("code", "COUPON1");
        clip.addItem(new ClipData.Item("second"));
        clipboard.setPrimaryClip(clip);
        // Only the first item of a plain-text clip is returned.
        assertEquals("COUPON1", game.getTextFromClipboard());
        clipboard.setPrimaryClip(ClipData.newHtmlText("html", "x", "<b>x</b>"));
        // An HTML clip answers null.
        assertNull(game.getTextFromClipboard());
    }

    @Test
    public void hostAddressOfLocalhostAndOfABadName() throws Exception {
        String addresses = game.GetHostAddress("localhost");
        // localhost resolves to the IPv4 or IPv6 loopback address inside a JSON array, and a name
        // that cannot be resolved gives an empty array.
        assertTrue(addresses, addresses.matches("\\[.*\"(127\\.0\\.0\\.1|0:0:0:0:0:0:0:1)\".*]"));
        assertEquals("[]", game.GetHostAddress("[bad"));
    }

    @Test
    public void permissionAnswersReachTheGameForTheirRequestOnly() throws Exception {
        MainActivity activity = Game.start();
        assertEquals(PackageManager.PERMISSION_DENIED, game.CheckPermission(Manifest.permission.CAMERA));
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        game.requestPermission(permissions, "Game", "OnPermission");
        // The request goes out under code 10000.
        assertEquals(10000, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10001, permissions, new int[]{0, 0});
        // An answer under 10001 reaches nobody.
        assertTrue(Game.received("Game.OnPermission").isEmpty());
        activity.onRequestPermissionsResult(10000, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Each permission gets an object with its grant value (0 granted, -1 denied) and show
        // false.
        assertEquals("[{\"permission\":\"android.permission.CAMERA\",\"show\":false,\"result\":0},"
                + "{\"permission\":\"android.permission.RECORD_AUDIO\",\"show\":false,\"result\":-1}]", Game.last("Game.OnPermission"));
    }

    @Test
    public void checkSumOfOneZipEntryIgnoringCase() throws Exception {
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/a.txt"));
            zip.write("first".getBytes());
            zip.putNextEntry(new ZipEntry("lib/arm64/libil2cpp.so"));
            zip.write("second".getBytes());
        }
        // The entry is matched ignoring case, and a missing entry or a missing file both give "".
        assertEquals(md5("second".getBytes()), game.GetCheckSum(apk.getPath(), "LIB/ARM64/LIBIL2CPP.SO"));
        assertEquals("", game.GetCheckSum(apk.getPath(), "missing"));
        assertEquals("", game.GetCheckSum(apk.getPath() + ".gone", "assets/a.txt"));
    }

    @Test
    public void xigncodeGoesThroughTheAntiCheatClient() {
        game.XigncodeUserInfo("player1");
        String first = game.XigncodeServerCheck("challenge");
        game.XigncodeUserInfo("player2");
        // XigncodeServerCheck's answer changes with the user set by XigncodeUserInfo for the same
        // challenge, and it is 32 characters long.
        assertNotEquals(first, game.XigncodeServerCheck("challenge"));
        assertEquals(32, first.length());
    }

    @Test
    public void platformAnswers() {
        MainActivity activity = Game.start();
        assertFalse(game.IsDebuggable());
        // Robolectric's default locale and display give en-US and 320 by 470.
        assertEquals("en-US", game.GetSystemLanguage());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), game.GetAndroidID());
        assertFalse(NativeManager.hasSoftKeys(activity.getWindowManager()));
        View view = activity.getWindow().getDecorView();
        // hideSystemUI sets the fullscreen flag on the view, and showSystemUI clears it.
        NativeManager.hideSystemUI(view);
        assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        NativeManager.showSystemUI(view);
        assertEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(activity.getFilesDir().toString(), game.getInternalStorage());
        assertEquals(activity.getExternalFilesDir(null).toString(), game.getExternalStorage());
        assertTrue(game.GetDownloadStorage().endsWith(Environment.DIRECTORY_DOWNLOADS));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // IsExternalStorageWritable follows the external storage state: true when mounted and
        // false when removed.
        assertTrue(game.IsExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(game.IsExternalStorageWritable());
        game.AppDetailsActivity();
        // AppDetailsActivity starts the application-details settings screen for this package's
        // URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garrifen.hotm", settings.getDataString());
        assertEquals(320, game.GetDisplayWidth());
        assertEquals(470, game.GetDisplayHeight());
    }
}
