/*
 * Posts a JSON request for app treaty documents to a member API on a background thread behind a
 * spinner dialog. doInBackground picks the address from the activity's isTest and isBeta intent
 * extras, builds the request body with makeTreatyJson and stores the response in strResult.
 * onPostExecute dismisses the dialog and, only when the post threw, shows the exception message as
 * a toast.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.https.CustomHttpURLConnection;

public class TreatyAsync extends AsyncTask<String, Integer, Boolean> {
    private Activity act;
    private ProgressDialog Pd;
    private SdkManager.SDKListener listener;
    private String strUrl, strResult = "", strException;
    private boolean isDownloadException;

    public TreatyAsync(Activity act, boolean isDownloadException) {
        this.act = act;
        // The host activity must implement SdkManager.SDKListener, or this cast throws
        // ClassCastException at construction.
        this.listener = (SdkManager.SDKListener) this.act;
        this.isDownloadException = isDownloadException;
        initProgressDialog();
    }

    private void initProgressDialog() {
        Pd = new ProgressDialog(act);
        Pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Pd.setMessage("Loading...");
        Pd.setCancelable(false);
        Pd.setCanceledOnTouchOutside(false);
    }

    private String makeTreatyJson() {
        JSONObject mData = new JSONObject();
        JSONArray array = new JSONArray();
        array.put("mbs03");
        array.put("mbs04");
        try {
            mData.put("ver", "V1"); //版本
            // Built as language, "-r", country; for example, language zh and country TW give
            // "zh-rTW".
            mData.put("locale", Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry());
            // The body ends up like {"ver":"V1","locale":"zh-rTW","typeId":["mbs03","mbs04"]},
            // with the two type IDs sent as a JSON array.
            mData.put("typeId", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mData.toString();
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
    protected Boolean doInBackground(String... params) {
        // isReady turns false only when the post throws; a call that returns counts as ready
        // whatever the response body says.
        boolean isReady = true;
        boolean isTest = act.getIntent().getBooleanExtra("isTest", true);
        boolean isBeta = act.getIntent().getBooleanExtra("isBeta", false);

        if (isTest) {
            if (isBeta)
                strUrl = "https://testapi.payment.example/MemberForAPPV2/api/MemberAPI/AppTreaty/"; //Test_1
            else
                strUrl = "https://testapi.payment.example/MemberForAPPV2/api/MemberAPI/AppTreaty/"; //CPTest
        } else {
            if (isBeta)
                strUrl = "https://api.payment.example/MemberForAPPV2/api/MemberAPI/AppTreaty/"; //Beta
            else
                strUrl = "https://api.payment.example/MemberForAPPV2/api/MemberAPI/AppTreaty/"; //Real
        }

        try {
            strResult = CustomHttpURLConnection.postByHttpURLConnection(strUrl, makeTreatyJson());
        } catch (Exception e) {
            isReady = false;
            strException = e.getMessage();
            e.printStackTrace();
        }
        return isReady;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        UiUtil.dismissProgressDialog(act, Pd);

        // A successful post has no visible effect here; only a failure is surfaced, as a short
        // toast.
        if (!result) {
            Toast.makeText(act, strException, Toast.LENGTH_SHORT).show();
        }
    }
}
