/*
 * Stand-in for the MyCard payment SDK's entry point, which cannot be had here. It starts the
 * stand-in pay screen, MyCardPayActivity, for request code 9999 with the AuthCode.
 */
package tw.com.beltetia.paymentsdk;

import android.app.Activity;
import android.content.Intent;

public class MyCardSDK {
    private final Activity mActivity;

    public MyCardSDK(Activity activity) {
        mActivity = activity;
    }

    public void StartPayActivityForResult(boolean isTest, String authCode) {
        Intent intent = new Intent(mActivity, MyCardPayActivity.class);
        intent.putExtra("isTest", isTest);
        intent.putExtra("authCode", authCode);
        mActivity.startActivityForResult(intent, 9999);
    }
}
