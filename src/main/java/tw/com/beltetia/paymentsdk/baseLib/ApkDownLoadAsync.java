/*
 * Downloads the payment APK into app-specific storage on a background thread while a horizontal
 * progress dialog is shown, then reports the outcome to the host activity through its
 * SdkManager.SDKListener callbacks. The constructor fixes the target file and prepares the dialog.
 * onPreExecute shows the dialog. doInBackground picks a download address from the activity's
 * intent extras, streams the response into the file and publishes whole-percent progress.
 * onPostExecute dismisses the dialog and calls DownLoadFinish or DownLoadFailure. CheckApkVersion,
 * getApkVersion, fileIsExists and deleteExternalStoragePrivateFile all inspect or remove that same
 * file, so they reflect whatever the last download left there.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ApkDownLoadAsync extends AsyncTask<ContentValues, Integer, Boolean> {
    private Activity act;
    private File saveFilePath = null;
    private SdkManager.SDKListener listener;
    private ProgressDialog Pd;
    private String downloadurl;
    String msg;
    public ApkDownLoadAsync(Activity act) {
        this.act = act;
        // The host activity must implement SdkManager.SDKListener, otherwise this cast throws
        // ClassCastException as soon as the task is constructed.
        this.listener = (SdkManager.SDKListener) this.act;
        this.Pd = new ProgressDialog(this.act);
        Pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//進度條
        Pd.setMessage("Loading...");
        Pd.setMax(100);//最大進度
        Pd.setIndeterminate(false);
        Pd.setCancelable(false);

        // External app-specific storage is preferred and the internal files directory is the
        // fallback; if both return null, saveFilePath stays null, and of the file methods only
        // deleteExternalStoragePrivateFile checks for that.
        if (this.act.getExternalFilesDir(null) != null) {
            saveFilePath = new File(this.act.getExternalFilesDir(null), "PaymentApp.apk");
        } else if (this.act.getFilesDir() != null) {
            saveFilePath = new File(this.act.getFilesDir(), "PaymentApp.apk");
        }
    }

    /**
     * 檢查apk版本
     *
     * @param versionCode 必要的VersionCode
     */
    public boolean CheckApkVersion(int versionCode) {
        boolean isVersionLow = true;

        PackageManager pm = this.act.getPackageManager();
        // getPackageArchiveInfo parses the APK file without installing it; a missing or
        // unparseable file yields null, which counts as too low. For example, with 5 required, a
        // file with versionCode 4 gives true, while 5 or 6 gives false.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(saveFilePath.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

        if (packageInfo != null) {
            int apkVersionCode = packageInfo.versionCode;
            isVersionLow = apkVersionCode < versionCode;
        } else
            isVersionLow = true;

        return isVersionLow;
    }

    public void deleteExternalStoragePrivateFile() {
        if (saveFilePath != null)
            saveFilePath.delete();
    }

    public boolean fileIsExists() {

        if (!saveFilePath.exists()) {
            Log.e("AppFileDownUtils", "File not exists");
            return false;
        }
        Log.e("AppFileDownUtils", "File exists");
        return true;
    }

    public String getApkVersion() {
        String version = "";

        PackageManager pm = this.act.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(saveFilePath.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

        // When the file cannot be parsed, the empty string is returned instead of a version name.
        if (packageInfo != null) {
            version = packageInfo.versionName;

        }

        return version;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        UiUtil.showProgressDialog(act, Pd);
    }

    @Override
    protected Boolean doInBackground(ContentValues... params) {
        boolean blnResult = false;

        // With no extras, the defaults (isTest true, isBeta false) select the CPTest address.
        boolean isTest = act.getIntent().getBooleanExtra("isTest", true);
        boolean isBeta = act.getIntent().getBooleanExtra("isBeta", false);

        if (isTest && isBeta) //Test_1
        {
            downloadurl = "https://test1api.payment.example/ApkDemoTest/PaymentApp.apk";
            Log.e("下載啥版>>>>>>>>>", "Test");
        } else if (isTest && !isBeta)//CPTest
        {
            downloadurl = "https://api.payment.example/ApkBeta/PaymentApp.apk";
            Log.e("下載啥版>>>>>>>>>", "CPTest");
        } else if (!isTest && isBeta)//beta
        {
            downloadurl = "https://api.payment.example/ApkDemoBeta/PaymentApp.apk";
            Log.e("下載啥版>>>>>>>>>", "Beta");
        } else //預設使用Real
        {
            downloadurl = "https://api.payment.example/Apk/PaymentApp.apk";
            Log.e("下載啥版>>>>>>>>>", "Real");
        }

        try {
            //新建一個URL对象
            URL url = new URL(downloadurl);
            //打開一個HttpURLConnection連接
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            if (urlConn == null)
                return false;

            //設置讀取超時爲10秒
            urlConn.setReadTimeout(10 * 1000);
            //設置請求方式爲GET
            urlConn.setRequestMethod("GET");
            urlConn.setDoInput(true);
            //連接
            urlConn.connect();
            //判断请求是否成功
            if (urlConn.getResponseCode() == 200) {
                FileOutputStream out = null;

                int fileLength = urlConn.getContentLength();

                //讀取到的數據長度
                int len;
                //當前進度
                int curLength = 0;
                int process = -1;

                //獲取inputStream流
                InputStream is = urlConn.getInputStream();

                //新建一個FileOutputStream，用戶寫入數據
                out = new FileOutputStream(saveFilePath);

                //新建一個緩存
                byte[] buf = new byte[1024];
                //開始讀取
                while ((len = is.read(buf)) != -1) {
                    curLength += len;
                    //循環計算進度
                    int progressCur = (int) (curLength * 100.0 / fileLength);
                    //寫入到文件中
                    out.write(buf, 0, len);
                    synchronized (this) {
                        // Only changed percentages are published, so each value reaches the dialog
                        // once; the chunk that completes the file (curLength equal to fileLength)
                        // is not published, and the dialog is simply dismissed in onPostExecute.
                        if (curLength != fileLength && process != progressCur) {
                            publishProgress(progressCur);
                            process = progressCur;
                        }
                    }
                }

                //刷新緩存
                out.flush();
                //關閉流
                out.close();
                //關閉網路
                is.close();
                blnResult = true;
            } else {
                // On a non-200 status the failure message is the code in parentheses followed by
                // the error body, e.g. "(404)" plus the server's text; the "\\A" delimiter makes
                // Scanner return the whole stream as one token.
                msg = "(" + urlConn.getResponseCode() + ")";
                InputStream err = urlConn.getErrorStream();
                if (err != null) {
                    Scanner body = new Scanner(err, "UTF-8").useDelimiter("\\A");
                    msg += body.hasNext() ? body.next() : "";
                    body.close();
                }
            }

        } catch (Exception e) {
            // Any exception, including an I/O error partway through the stream, leaves blnResult
            // false and passes the exception message to DownLoadFailure.
            msg = e.getMessage();
            e.printStackTrace();
        }

        return blnResult;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        UiUtil.dismissProgressDialog(act, Pd);

        // Runs on the UI thread after doInBackground returns, so the listener callbacks may touch
        // views directly.
        if (result) {
            Log.e("downSuc", "MSG_FINISH");
            listener.DownLoadFinish();
        } else {
            Log.e("downSuc", "MSG_FAILURE");
            listener.DownLoadFailure(msg);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Called on the UI thread with each value from publishProgress; values fit the dialog's
        // maximum of 100.
        Pd.setProgress(progress[0]);
    }
}
