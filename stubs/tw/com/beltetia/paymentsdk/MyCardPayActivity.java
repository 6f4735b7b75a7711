/*
 * Stand-in for the MyCard pay screen, which cannot be had here. No payment can be made through it:
 * it answers unpaid at once, as a Config.PaySDK_Result JSON that carries the AuthCode it was given.
 */
package tw.com.beltetia.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.baseLib.Config;

public class MyCardPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            JSONObject json = new JSONObject();
            json.put("returnCode", 0);
            json.put("payResult", 0);
            json.put("returnMsg", "Unpaid: the MyCard pay screen is a stand-in.");
            json.put("authCode", getIntent().getStringExtra("authCode"));
            result.putExtra(Config.PaySDK_Result, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
