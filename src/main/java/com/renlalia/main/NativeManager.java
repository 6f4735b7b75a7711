/*
 * Bridges a Unity game to Android platform services: Unity code calls public methods on the shared
 * instance, and asynchronous answers go back through UnityPlayer.UnitySendMessage to a game object
 * and method name that the caller supplies. Screen capture and permission requests happen in two
 * steps. ScreenShot and requestPermission store the target names and open a system prompt, and the
 * callback registered with CallbackEventManager in the constructor finishes the work when the
 * result arrives. mGameObjectName is shared by both flows, so the latest call decides where either
 * answer goes. AssemblyChecking has to run before Setup for Setup's string to carry the library
 * digest.
 */
package com.renlalia.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeManager
{
	/**
	 * Created eagerly when the class loads; because the constructor registers lifecycle callbacks,
	 * each further instance built with the public constructor would register its own set too.
	 */
	private static final NativeManager mInstance = new NativeManager();

	public static NativeManager Instance() {
		return mInstance;
	}

	private static String TAG = "NativeManager";

	/**
	 * Request codes let the shared onActivityResult and onRequestPermissionsResult callbacks pick
	 * out the answers meant for this class and ignore every other code.
	 */
	private static final int RequestPermission     = 10000;
	/**
	 * Passed to the Play services error dialog; the registered callback does not handle this code,
	 * so that dialog's result is ignored here.
	 */
	private static final int GoogleApiRequestCode  = 20000;
	private static final int REQUEST_MEDIA_PROJECTION	= 10100;
	
	/**
	 * Cached pool used by GetUesdMemory; it is shut down in onDestroy, after which execute would
	 * reject new tasks.
	 */
	private ExecutorService mExecService = null;

	/**
	 * Unity target object for both the screenshot and permission replies, overwritten by whichever
	 * of ScreenShot or requestPermission ran last.
	 */
	public String mGameObjectName;
	public String mRequstPermissionFunction;
	String mScreenShotResultFunction;
	String mSaveScreenShotName;

	public NativeManager(){
		mExecService = Executors.newCachedThreadPool();

		// Every asynchronous reply in this class comes through this callback, so it has to be
		// registered before ScreenShot or requestPermission can complete.
		CallbackEventManager.Instance().register(new CallbackEvent() {
			@Override
			public void onResume() { }

			@Override
			public void onPause() { }

			@Override
			public void onDestroy() {
				if(mExecService != null)
				{
					mExecService.shutdown();
				}
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if(requestCode == REQUEST_MEDIA_PROJECTION)
				{
					// A refused capture prompt reports the text "User cancel." to the same Unity
					// method that receives an empty string on success, so the Unity side must tell
					// the two apart by content.
					if(resultCode != Activity.RESULT_OK)
					{
						UnityPlayer.UnitySendMessage(mGameObjectName, mScreenShotResultFunction, "User cancel.");
						return;
					}

					final Activity activity = UnityPlayer.currentActivity;

					// mProjectionManager is only set inside ScreenShot, so this path relies on
					// ScreenShot having launched the prompt first.
					mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
					// Android 14 refuses a capture until a callback is registered.
					mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);

					// The 500 ms wait comes before the display is sized and the virtual display is
					// created. The capture then proceeds from inside the listener on the Handler's
					// thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							DisplayMetrics metrics = new DisplayMetrics();
							activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

							int density = metrics.densityDpi;
							final int Width  = metrics.widthPixels;
							final int Height = metrics.heightPixels;

							// The reader holds up to 2 frames in RGBA_8888, matching the ARGB_8888
							// bitmap the bytes are copied into below.
							final ImageReader imageReader = ImageReader.newInstance(Width, Height, PixelFormat.RGBA_8888, 2);
							// AUTO_MIRROR makes the virtual display show the default screen's
							// content into the reader's surface, so each frame it produces is a
							// copy of what the user sees.
							final VirtualDisplay virtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
									Width, Height, density,
									DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
									imageReader.getSurface(), null, null);
							imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

								@Override
								public void onImageAvailable(ImageReader reader) {

									// acquireLatestImage skips older queued frames; a null return
									// means no frame is ready yet, and the listener simply waits
									// for the next call.
									Image image = reader.acquireLatestImage();

									if(image == null)
										return;

									Image.Plane[] planes = image.getPlanes();
									ByteBuffer buffer = planes[0].getBuffer();
									int pixelStride = planes[0].getPixelStride();
									int rowStride = planes[0].getRowStride();
									// Rows in the buffer can be longer than the visible width. For
									// example, with Width 1080, pixelStride 4 and rowStride 4352,
									// rowPadding is 4352 - 4 × 1080 = 32 bytes per row.
									int rowPadding = rowStride - pixelStride * Width;

									// The bitmap is widened so that copyPixelsFromBuffer covers
									// every byte of each row, padding included. In the example
									// above it is 1080 + 32 / 4 = 1088 pixels wide, and is then
									// cropped back to Width.
									Bitmap bitmap = Bitmap.createBitmap(Width + rowPadding / pixelStride, Height, Bitmap.Config.ARGB_8888);
									bitmap.copyPixelsFromBuffer(buffer);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, Width, Height);

									// The bitmap is saved under the name stored by ScreenShot; the
									// returned path or URI is not passed on to Unity.
									NativeManager.Instance().SaveBitmap(mSaveScreenShotName, bitmap);

									// Releasing the display and reader and stopping the projection
									// after the first frame means each granted prompt produces
									// exactly one screenshot; another capture needs a new
									// ScreenShot call.
									virtualDisplay.release();
									imageReader.close();
									mMediaProjection.stop();

									UnityPlayer.UnitySendMessage(mGameObjectName, mScreenShotResultFunction, "");
								}
							}, null);
						}
					}, 500);
				}
			}

			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {

				// Only answers to requestPermission are handled; requests made elsewhere with
				// other codes fall through here.
				if(requestCode != RequestPermission)
					return;

				Activity activity = UnityPlayer.currentActivity;

				final int length = permission.length;

				// Builds one object per permission, for example
				// {"permission":"android.permission.CAMERA","show":false,"result":-1}, where
				// result is the raw grant code (0 granted, -1 denied). The show flag lets Unity
				// tell a denial that can be asked again from one where the system will not show a
				// prompt.
				JSONArray array = new JSONArray();
				for (int i = 0; i < length; ++i) {
					String permit = permission[i];
					int isGrant = grantResult[i];
					boolean isShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permit);

					try {
						JSONObject obj = new JSONObject();
						obj.put("permission", permit);
						obj.put("show", isShow);
						obj.put("result", isGrant);
						array.put(obj);
					}catch (Exception e){
						e.printStackTrace();
					}
				}

				UnityPlayer.UnitySendMessage(NativeManager.this.mGameObjectName, NativeManager.this.mRequstPermissionFunction, array.toString());
			}
		});
	}

	private boolean mDebug = false;

	/**
	 * Returns "<signature MD5>-<library MD5>", each as 32 lowercase hex digits. The first part is
	 * empty if the signature lookup fails, and the second is whatever AssemblyChecking last
	 * stored.
	 */
	public String Setup(boolean debug)
	{
		mDebug = debug;
		Activity activity = UnityPlayer.currentActivity;

		String packageName = activity.getPackageName();
		// Reset first so a failed lookup yields an empty signature part rather than a value left
		// over from an earlier call.
		mSignatures = "";

		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;

			// Only the first certificate in the signatures array is hashed.
			if(signatures.length > 0)
			{
				Signature signature = signatures[0];

				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] digest = md.digest(signature.toByteArray());

				mSignatures = "";
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
				// leave two zero-padded digits. For example, byte 0x0a gives 266 → "10a" → "0a",
				// and byte -1 gives 511 → "1ff" → "ff".
				for (int i = 0; i < digest.length; i++) {
					mSignatures += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
				}

				if(mDebug)
					Log.d(TAG, "signature : " + mSignatures);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(mDebug)
			Log.d(TAG, "second sum : " + mMd5sum);

		return mSignatures + "-" + mMd5sum;
	}

	private String mSignatures = "";
	public String GetSignature(){ return mSignatures; }

	/**
	 * Keeps its initial value until AssemblyChecking succeeds, and gets it back whenever hashing
	 * throws.
	 */
	private String mMd5sum = "00000000000000000000000000000000";

	/**
	 * Hashes libil2cpp.so found anywhere under the app's native library directory and stores the
	 * hex digest for Setup. If the file is absent, it returns early and leaves mMd5sum unchanged.
	 */
	public void AssemblyChecking()
	{
		int length;
		MessageDigest md;
		InputStream is = null;

		try {
			Activity activity = UnityPlayer.currentActivity;
			File libil2cppFile = FindFile(new File(activity.getApplicationInfo().nativeLibraryDir), "libil2cpp.so" );
			if(libil2cppFile == null)
				return;

			is = new FileInputStream(libil2cppFile);

			byte[] buffer = new byte[1024];
			md = MessageDigest.getInstance("MD5");

			// Streams the file in 1 KB chunks so the whole library is never held in memory; read
			// returns -1 only at end of file, which ends the loop.
			do
			{
				length = is.read(buffer);
				if(length > 0)
					md.update(buffer, 0, length);

			}while(length != -1);

			byte[] digest = md.digest();
			String digestString = "";
			for (int i = 0; i < digest.length; i++) {
				digestString += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}

			mMd5sum = digestString;
		}
		catch (Exception e)
		{
			mMd5sum = "00000000000000000000000000000000";
			e.printStackTrace();
		}
		finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Depth-first search: at each level an entry's name is tested before descending into it, and
	 * the first match in listing order wins. It returns null when nothing matches or file is null.
	 */
	File FindFile( File file, String name)
	{
		File fileRet = null;

		if(file != null)
		{
			File[] files = file.listFiles();
			for( File f : files)
			{
				if(f.getName().equals(name))
				{
					fileRet = f;
					break;
				}

				// The recursive result overwrites fileRet, and the check below stops the scan as
				// soon as any subtree has found the file.
				if(f.isDirectory())
					fileRet = FindFile(f, name);

				if(fileRet != null)
					break;
			}
		}

		return fileRet;
	}

	public boolean IsDebuggable(){

		boolean debuggable;
		Activity activity = UnityPlayer.currentActivity;
		// Tests the FLAG_DEBUGGABLE bit of the installed application's flags, which reflects the
		// manifest's debuggable setting.
		debuggable = 0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

		if(mDebug)
			Log.d(TAG, debuggable ? "Debuggalbe" : "Release");

		return debuggable;
	}

	/**
	 * Reports the choice to Unity as "0" for button0 (negative), "1" for button1 (positive) and
	 * "-1" for a cancel. A null or empty label leaves that button out, and cancel is only reported
	 * when isCancelable is true.
	 */
	public void showDialog( final String ObjectName, final String MethodName, final String title, final String message, final String button0, final String button1, final boolean isCancelable)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(isCancelable);

				if(button0 != null && button0.length() > 0) {
					builder.setNegativeButton(button0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(ObjectName, MethodName, "0");
						}
					});
				}

				if(button1 != null && button1.length() > 0)
				{
					builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(ObjectName, MethodName, "1");
						}
					});
				}

				if(isCancelable){
				  builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					  UnityPlayer.UnitySendMessage(ObjectName, MethodName, "-1");
					}
				  });
				}

				builder.show();
			}
		});
	}

	public void showToast(final String message)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public String GetSystemLanguage()
	{
		// Converts Java's underscore form to hyphens, for example "en_US" becomes "en-US"; every
		// underscore is replaced, including those before a script or variant.
		return Locale.getDefault().toString().replace('_','-');
	}

	/**
	 * Queries memory on a pool thread and posts the result back to the UI thread before sending it
	 * to Unity. An exception is only printed, so in that case no message reaches Unity.
	 */
	public void GetUesdMemory( String ObjectName, String MethodName)
	{
		final Activity activity = UnityPlayer.currentActivity;

		mExecService.execute(new Runnable() {
			@Override
			public void run() {

				try{
					ActivityManager actman = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
					int[] pid = new int[]{android.os.Process.myPid()};
					Debug.MemoryInfo[] memoryInfoArray = actman.getProcessMemoryInfo(pid);

					final int usedSize = memoryInfoArray[0].getTotalPss(); // PSS in KB

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage(ObjectName, MethodName, String.valueOf(usedSize));
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}

	public int GetTotalMemory()
	{
		int nTotalMem = -1;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			// The first line of /proc/meminfo looks like "MemTotal:  3745412 kB"; splitting on
			// runs of whitespace puts the number at index 1. Any failure leaves the -1 returned.
			nTotalMem = Integer.valueOf(reader.readLine().split("\\s+")[1]);
			reader.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return nTotalMem;
	}

	/**
	 * Returns null instead of throwing if the lookup fails.
	 */
	String GetAndroidID()
	{
		try{
			Activity context = UnityPlayer.currentActivity;
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e){
			return null;
		}
	}

	MediaProjectionManager mProjectionManager;
	MediaProjection mMediaProjection;

	/**
	 * Stores where and under what name the result should go, then opens the system capture consent
	 * screen; the capture itself continues in onActivityResult.
	 */
	public void ScreenShot(String saveName, String ObjectName, String MethodName)
	{
		Activity activity = UnityPlayer.currentActivity;

		mSaveScreenShotName = saveName;
		mScreenShotResultFunction = MethodName;
		mGameObjectName = ObjectName;

		if(mProjectionManager == null)
			mProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		if(mProjectionManager != null)
			activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
	}

	/**
	 * Writes a JPEG at quality 90. On Android 10 and later it inserts a MediaStore image entry and
	 * returns its content URI; on earlier versions it writes <Pictures>/<title>.jpg and returns
	 * the file path. It returns "" if an exception comes before the location is known.
	 */
	public String SaveBitmap( String title, Bitmap bitmap)
	{
		Activity activity = UnityPlayer.currentActivity;
		String strRet = "";
		try{
			OutputStream out;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, title);
				values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
				values.put(MediaStore.Images.Media.DESCRIPTION, "");
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
				values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				// The location is recorded before any bytes are written, so an exception during
				// compress still returns this URI.
				strRet = uri.toString();
				out = activity.getContentResolver().openOutputStream(uri);
			}else{
				String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
				File outFile = new File(root, title + ".jpg");
				strRet = outFile.toString();
				out = new FileOutputStream(outFile);
			}

			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		return strRet;
	}

	ProgressBar mProgressBar = null;

	public void ShowIndicator()
	{
		final Activity activity = UnityPlayer.currentActivity;
		// The content view is looked up on the calling thread, while the view changes happen on
		// the UI thread.
		final FrameLayout layout = activity.findViewById(android.R.id.content);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The null check keeps repeated calls from adding more than one spinner;
				// HideIndicator clears the field so the next call builds a new one.
				if(mProgressBar == null)
				{
					mProgressBar = new ProgressBar(activity.getApplicationContext());
					mProgressBar.setId(0x80000001);
					mProgressBar.setIndeterminate(true);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
					layout.addView(mProgressBar, params);
				}
			}
		});
	}

	public void HideIndicator()
	{
		final FrameLayout layout = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(mProgressBar != null)
				{
					layout.removeView(mProgressBar);
					mProgressBar = null;
				}
			}
		});
	}

	public boolean IsGooglePlayServices()
	{
		Activity activity = UnityPlayer.currentActivity;

		int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

		// Any status other than missing, invalid or disabled counts as available, so, for example,
		// a service that needs an update still returns true.
		return !(
				ret == ConnectionResult.SERVICE_MISSING ||
				ret == ConnectionResult.SERVICE_INVALID ||
				ret == ConnectionResult.SERVICE_DISABLED);
	}

	public void SetupGooglePlayServices()
	{
		final Activity activity = UnityPlayer.currentActivity;
		final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

		// Any status other than SUCCESS shows the Play services error dialog, including statuses
		// that IsGooglePlayServices treats as available.
		if(status != ConnectionResult.SUCCESS) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, status, GoogleApiRequestCode);
				}
			});
		}
	}

	public void deleteCache()
	{  
		try {
			// Removes the cache directory itself along with its contents; failures and exceptions
			// are ignored.
			deleteDir(UnityPlayer.currentActivity.getCacheDir());
		} catch (Exception e) {}
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be removed, returning false and
	 * leaving the rest in place. A null argument or a plain file also returns false without
	 * deleting anything.
	 */
	public boolean deleteDir(File dir) {
		if (dir!= null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				File child = new File(dir, children[i]);
				boolean success = child.isDirectory() ? deleteDir(child) : child.delete();
				if (!success)
					return false;
			}

			// The directory is now empty so delete it
			return dir.delete();
		}

		return false;
	}

	/**
	 * Compares the full physical display size with the area the app gets. For example, real
	 * 1080×2400 against usable 1080×2280 returns true, because 120 rows are taken by system UI.
	 */
	public static boolean hasSoftKeys(WindowManager windowManager){
		Display d = windowManager.getDefaultDisplay();

		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		d.getRealMetrics(realDisplayMetrics);

		int realHeight = realDisplayMetrics.heightPixels;
		int realWidth = realDisplayMetrics.widthPixels;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		d.getMetrics(displayMetrics);

		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
	}

	/**
	 * IMMERSIVE_STICKY hides the status and navigation bars; a swipe shows them only briefly. The
	 * LAYOUT flags keep content laid out as if the bars were absent, so it does not jump when they
	 * appear.
	 */
	public static void hideSystemUI(View view) {
		int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		view.setSystemUiVisibility(flag);
	}

	/**
	 * Keeps the same layout flags as hideSystemUI but drops the hide flags, so the bars come back
	 * while content stays laid out behind them.
	 */
	public static void showSystemUI(View view) {
		int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

		view.setSystemUiVisibility(flag);
	}

	/**
	 * Public and never set in this class; while it stays null, getTextFromClipboard returns null.
	 */
	public ClipboardManager clipboard = null;

	public String getTextFromClipboard()
	{
		try {
			// Only a primary clip that declares plain text is read, and only its first item;
			// anything else returns null.
			if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
				return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String getInternalStorage()
	{
		String strRet = "";

		try{
			strRet = UnityPlayer.currentActivity.getFilesDir().toString();
		}catch(Exception e){
			e.printStackTrace();
		}

		return strRet;
	}

	public String getExternalStorage()
	{
		String strRet = "";

		try{
			// getExternalFilesDir can return null when shared storage is unavailable; the
			// exception from toString is caught and "" is returned.
			strRet = UnityPlayer.currentActivity.getExternalFilesDir(null).toString();
		}catch(Exception e){
			e.printStackTrace();
		}

		return strRet;
	}

	String GetDownloadStorage()
	{
		String strRet = "";
		try{
			strRet = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		}catch(Exception e){
			e.printStackTrace();
		}
		return strRet;
	}

	public boolean IsExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves every address for the host and returns them as a JSON array of strings; an
	 * unresolvable host or any other exception returns "[]".
	 */
	public String GetHostAddress(String hostname)
	{
		String strRet = "[]";
		try{
			InetAddress[] ips = InetAddress.getAllByName(hostname);

			JSONArray array = new JSONArray();
			for( InetAddress addr : ips)
				array.put(addr.getHostAddress());

			strRet = array.toString();
		}catch(Exception e){
			e.printStackTrace();
		}

		return strRet;
	}

	/**
	 * Returns the raw PackageManager code: 0 when granted, -1 when denied.
	 */
	public int CheckPermission(String permission)
	{
		Activity activity = UnityPlayer.currentActivity;
		return activity.checkSelfPermission(permission);
	}

	/**
	 * The answer arrives later in onRequestPermissionsResult under the RequestPermission code,
	 * which sends the JSON array to the names stored here.
	 */
	public void requestPermission( String[] permissions, String objectName, String methodName)
	{
		Activity activity = UnityPlayer.currentActivity;
		mGameObjectName = objectName;
		mRequstPermissionFunction = methodName;

		ActivityCompat.requestPermissions(activity, permissions, RequestPermission);
	}

	/**
	 * Opens the system settings page for this package in a new task; NO_HISTORY and
	 * EXCLUDE_FROM_RECENTS keep it off the back stack and out of the recents list.
	 */
	public void AppDetailsActivity()
	{
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	/**
	 * Shared buffer overwritten on each call; getRealSize reports the full physical display,
	 * including areas covered by system bars.
	 */
	protected Point _Size = new Point();

	public int GetDisplayHeight()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.getWindowManager().getDefaultDisplay().getRealSize(_Size);
		return _Size.y;
	}

	public int GetDisplayWidth()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.getWindowManager().getDefaultDisplay().getRealSize(_Size);
		return _Size.x;
	}

	/**
	 * Scans the archive's entries in order and hashes the first one whose name matches entryName,
	 * ignoring case. It returns the 32-digit hex MD5, or "" if no entry matches or reading fails.
	 */
	String GetCheckSum(String apkPath, String entryName)
	{
		String ret = "";
		try{
			byte[] buffer = new byte[8192];
			InputStream fi = new FileInputStream(apkPath);
			ZipInputStream zis = new ZipInputStream(fi);
			ZipEntry entry;
			MessageDigest md = MessageDigest.getInstance("MD5");

			while((entry = zis.getNextEntry()) != null){
				if(entry.getName().compareToIgnoreCase(entryName) == 0)
				{
					int len;
					// For a ZipInputStream, read returns -1 at the end of the current entry, so
					// only that entry's bytes reach the digest.
					do{
						len = zis.read(buffer);

						if(len > 0) md.update(buffer, 0, len);
					}while(len > 0);

					byte[] digest = md.digest();
					for (int i = 0; i < digest.length; i++) {
						ret += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
					}

					break;
				}
			}
			zis.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Passes data to XigncodeClient.getCookie2 on the client's shared instance and returns its
	 * result unchanged.
	 */
	public String XigncodeServerCheck( String data)
	{
		return XigncodeClient.getInstance().getCookie2(data);
	}

	/**
	 * Forwards id to the XigncodeClient shared instance via setUserInfo.
	 */
	public void XigncodeUserInfo( String id)
	{
		XigncodeClient.getInstance().setUserInfo(id);
	}
}
