/*
 * Fetches the required SDK version from a version endpoint on a background thread behind a spinner
 * dialog, then hands it to the host activity as an integer through SDKListener.DoSyncResult. The
 * endpoint is chosen from the activity's isTest and isBeta intent extras. Any request failure
 * leaves the result null, which closes the activity and shows a toast instead.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import tw.com.beltetia.paymentsdk.https.CustomHttpURLConnection;

public class CheckVersionAsync extends AsyncTask<String, Integer, String> {
    private Activity act;
    private ProgressDialog Pd;
    private SdkManager.SDKListener listener;
    private String strUrl, strResult;

    public CheckVersionAsync(Activity act) {
        this.act = act;
        this.listener = (SdkManager.SDKListener) this.act;
        initProgressDialog();
    }

    private void initProgressDialog() {
        Pd = new ProgressDialog(act);
        Pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Pd.setMessage("Loading...");
        Pd.setCancelable(false);
        Pd.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        UiUtil.showProgressDialog(act, Pd);
    }

    @Override
    protected String doInBackground(String... params) {
        // When the extras are absent, the defaults select the test, non-beta address.
        boolean isTest = act.getIntent().getBooleanExtra("isTest", true);
        boolean isBeta = act.getIntent().getBooleanExtra("isBeta", false);

        if (isTest) {
            if (isBeta)
                strUrl = "https://test1api.payment.example/MyBillingPaySDKAuthApi/Ver"; //Test_1
            else
                strUrl = "https://testapi.payment.example/MyBillingPaySDKAuthApi/Ver"; //CPTest
        } else {
            if (isBeta)
                strUrl = "https://api.payment.example/MyBillingPaySDKAuthApi/Ver"; //Beta
            else
                strUrl = "https://api.payment.example/MyBillingPaySDKAuthApi/Ver"; //Real
        }

        try {
            // Exceptions are only logged; strResult then stays null and onPostExecute takes the
            // failure path.
            strResult = CustomHttpURLConnection.getByHttpURLConnection(strUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strResult;
    }

    @Override
    protected void onPostExecute(String result) {
        UiUtil.dismissProgressDialog(act, Pd);

        if (result != null) {
            // The response body must be plain decimal integer text; otherwise Integer.parseInt
            // throws NumberFormatException here on the UI thread.
            listener.DoSyncResult(Integer.parseInt(result));
        } else {
            act.finish();
            Toast.makeText(act, "CheckVersion_API Error", Toast.LENGTH_SHORT).show();
        }
    }
}
