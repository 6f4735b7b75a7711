/*
 * Runs in-app purchases for a Unity activity through a payment SDK, with receipts kept in a
 * private file. Setup loads the product catalog from JSON strings, restores saved receipts and
 * creates the SDK helper. payForProduct then posts the order to the configured server for an auth
 * code, and SessionAuthCodePost starts the SDK payment activity. The payment result reaches
 * handleActivityResult through the lifecycle callback registered in the constructor, where a
 * success becomes a stored Purchase. consumeForProduct later removes a stored Purchase. All state
 * lives in one static instance, and pay and consume report code 800 until Setup has created the
 * helper.
 */
package com.renlalia.iap;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.renlalia.main.CallbackEvent;
import com.renlalia.main.CallbackEventManager;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.MyCardSDK;
import tw.com.beltetia.paymentsdk.baseLib.Config;
import tw.com.beltetia.paymentsdk.https.CustomHttpURLConnection;

public class InAppPurchaseWithMyCard
{
	private static final String TAG = "IAP.MyCard";
	/**
	 * Gates most debug and error logging; a few warnings and errors (busy purchase, bad response
	 * codes, server ReturnMsg) are logged regardless.
	 */
	private boolean mLog = false;
	/**
	 * Set by Setup; sent in the auth-code request body and passed to the SDK when the payment
	 * activity is launched.
	 */
	private boolean mSandBoxMode = false;
	/**
	 * Built eagerly; its constructor registers lifecycle callbacks, so each extra instance would
	 * register another handler.
	 */
	private static final InAppPurchaseWithMyCard mInstance = new InAppPurchaseWithMyCard();
	private String mFacServiceId;
	private String mCustomerId;
	private String mUrl;

	/**
	 * Rebuilt by every Setup call, which keeps ids unique by dropping later duplicates.
	 */
	private final List<ProductDetails> mProducts = new ArrayList<>();

	/**
	 * Unconsumed receipts, mirrored in PurchasesList.json after every add or remove; Setup
	 * replaces it with the file contents.
	 */
	private List<Purchase> mReceipts = new ArrayList<>();

	/**
	 * Non-null only while the auth-code request is running; payForProduct refuses new purchases
	 * with code 802 in that window.
	 */
	private SessionAuthCodePost mDoSync = null;

    /**
     * Setup calls OnPurchaseData once per restored receipt and then OnSuccess.
     */
    public interface InitializationCompletedListener {
        public void OnSuccess();
        public void OnFailure(int responseCode, String msg);
        public void OnPurchaseData(Purchase purchase);
    }

    /**
     * Failures carry this class's own codes or, for a finished payment activity, the returnCode
     * from the SDK result.
     */
    public interface PurchaseCompletedListener {
        public void OnSuccess(Purchase purchase);
        public void OnFailure(int responseCode, String msg);
    }

    /**
     * OnSuccess receives the product id and the facTradeSeq of the receipt that was removed.
     */
    public interface ConsumeCompletedListener {
        public void OnSuccess(String productId, String trade);
        public void OnFailure(int responseCode, String msg);
    }

	/**
	 * Each listener is replaced only when a non-null one is passed in, so a later call with null
	 * reuses the previous listener.
	 */
	InitializationCompletedListener mInitializationListener;
	ConsumeCompletedListener mConsumeCompletedListener;
	PurchaseCompletedListener mPurchaseCompletedListener;

	/**
	 * Linear scan returning the first entry whose id matches, or null; id must be non-null because
	 * equals is called on it.
	 */
	private ProductDetails FindProductDetails(String id){
		for (ProductDetails data : mProducts) {
			if (id.equals(data.getId())){
				return data;
			}
		}

		return null;
	}

	/**
	 * Returns the earliest-added receipt for the product, so with two receipts for one product the
	 * older one is consumed first.
	 */
	private Purchase FindPurchaseData(String id){
        for (Purchase data : mReceipts) {
            if (id.equals(data.getProductId())){
                return data;
            }
        }
		return null;
	}

	/**
	 * Matches on the facTradeSeq parsed from the payment result rather than on the product id.
	 */
	private Purchase FindPurchaseDataWithOrderId(String id){
        for (Purchase data : mReceipts) {
            if (id.equals(data.getFacTradeSeq())){
                return data;
            }
        }
		return null;
	}

	InAppPurchaseWithMyCard()
	{
        CallbackEventManager.Instance().register(new CallbackEvent() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data){
                // Every activity result is forwarded; handleActivityResult ignores any request
                // code other than 9999.
                InAppPurchaseWithMyCard.Instance().handleActivityResult(requestCode, resultCode, data);
            }
            public void onDestroy() {
                if (null != mInstance){
                    // Dispose also drops the SDK helper, so Setup must run again before any pay or
                    // consume call can succeed.
                    mInstance.Dispose();
                }
            }

            public void onResume(){
                // Clearing the flag on resume lets payForProduct accept a new request even if an
                // earlier auth-code request has not finished yet.
                mDoSync = null;
            }
            public void onPause(){}
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){}
        });
	}

    public static InAppPurchaseWithMyCard Instance() { return mInstance; }

	/**
	 * Reads the whole file and rebuilds one Purchase per {id, data, authCode} object. A missing or
	 * unreadable file gives an empty list. A malformed entry ends parsing but keeps the entries
	 * read before it.
	 */
	private List<Purchase> readFromFile(){

		List<Purchase> list = new ArrayList<Purchase>();

		String json = null;

        try {
            FileInputStream inputStream = UnityPlayer.currentActivity.openFileInput("PurchasesList.json");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // Both branches decode UTF-8; the StandardCharsets constant is used only on API 19 and
            // later.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				json = new String(buffer, StandardCharsets.UTF_8);
			else
				json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            if (mLog)
				Log.e(TAG, ex.toString());
        }

        if(json != null)
        {
            try
            {
                JSONArray json_array = new JSONArray(json);
                int size = json_array.length();

                for(int i=0;i<size;i++)
                {
                    JSONObject json_data = json_array.getJSONObject(i);
                    Purchase data = new Purchase(json_data.getString("id"), json_data.getString("data"), json_data.getString("authCode"));
                    list.add(data);
                }
            }
            catch(Exception ex)
            {
				if (mLog)
					Log.e(TAG, ex.toString());
            }
        }

		return list;
	}

	/**
	 * Writes the same {id, data, authCode} shape that readFromFile parses and overwrites the whole
	 * file. Failures are swallowed, so the file can lag behind the in-memory list.
	 */
	private void writeToFile(List<Purchase> list)
	{
		try{
			JSONArray json_array = new JSONArray();

			for (Purchase data : list) {
				JSONObject json_data = new JSONObject();

				json_data.put("id", data.getProductId());
				json_data.put("data", data.getOriginalJson());
				json_data.put("authCode", data.getAuthCode());

				json_array.put(json_data);
			}
			FileOutputStream outputStream = UnityPlayer.currentActivity.openFileOutput("PurchasesList.json",Context.MODE_PRIVATE);

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				outputStream.write(json_array.toString().getBytes(StandardCharsets.UTF_8));
			else
				outputStream.write(json_array.toString().getBytes("UTF-8"));
			outputStream.close();
		}
		catch(Exception e)
		{
			if (mLog)
				Log.e(TAG, e.toString());
		}
	}


    /**
     * Drops listeners, catalog, receipts and the helper, but keeps the logging flag, sandbox flag,
     * ids and URL.
     */
    public void Dispose(){
        mInitializationListener = null;
        mConsumeCompletedListener = null;
        mPurchaseCompletedListener = null;

        mProducts.clear();
        mReceipts.clear();
        mHelper = null;
        mDoSync = null;
    }


	/**
	 * Created once by the first Setup call; a null helper is the "not initialized" test in pay and
	 * consume.
	 */
	private MyCardSDK mHelper;
	/**
	 * Product being bought; it must be set before SessionAuthCodePost is constructed, because its
	 * constructor reads it, and it labels the receipt made in handleActivityResult.
	 */
	private String mId;
	/**
	 * Filled from the server reply in SessionAuthCodePost and saved with the receipt on success.
	 */
	private String mAuthCode;

    public void payForProduct(String id, PurchaseCompletedListener listener){

		if (mLog)
			Log.d(TAG, String.format("Requested to pay '%s' product.", id));

		// The busy rejection happens before the listener is stored, so the listener registered
		// earlier stays in place.
		if (mDoSync != null){
			Log.w(TAG, String.format("'%s' product buy processed.", mId));
			if (null != listener)
				listener.OnFailure(802, String.format("'%s' product buy processed.", mId));
			return;
		}

		if (null != listener)
			mPurchaseCompletedListener = listener;

		// The listener was stored just above, so this failure goes to the new listener when one
		// was given.
		if (null == mHelper){
			mPurchaseCompletedListener.OnFailure(800, "MyCardSDK is not initialization.");
			return;
		}

        // Fixed prefix plus the UUID's 32 hex digits with hyphens removed, e.g. 4 + 32 = 36
        // characters; it is only sent to the server, and the receipt takes its facTradeSeq from
        // the payment result instead.
        String FacTradeSeq = "hotm" + UUID.randomUUID().toString().replace("-","").toLowerCase();
		ProductDetails product = FindProductDetails(id);
		if (null != product){
			mId = product.getId();
            // The task is stored before execute so a second payForProduct call sees the request as
            // in progress.
            mDoSync = new SessionAuthCodePost(mUrl, FacTradeSeq);
            mDoSync.execute();
		}else{
			mPurchaseCompletedListener.OnFailure(801, String.format("Product not found! (%s)", id));
		}
	}

    /**
     * Returns true when the result belongs to request code 9999 and has been handled, false
     * otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){

		if(requestCode == 9999){
            if(resultCode == Activity.RESULT_OK){
                int returnCode = -1;
                int payResult = -1;
                String resultJsonString = data.getStringExtra(Config.PaySDK_Result);

                if (mLog)
                    Log.d(TAG, String.format("result : '%s'", resultJsonString));

                {
                    try {
                        JSONObject resultJson = new JSONObject(resultJsonString);
                        // optInt yields 0 for a missing key, so a result without these fields
                        // takes the failure branch with code 0.
                        returnCode = resultJson.optInt("returnCode");
                        payResult = resultJson.optInt("payResult");
                        // returnCode 1 with payResult 3 is treated as a completed payment
                        if (1 == returnCode
                                && 3 == payResult) {

                            // The Purchase constructor reparses the result JSON to fill
                            // facTradeSeq, amount and the other fields.
                            final Purchase purchase = new Purchase(mId, resultJsonString, mAuthCode);
                            mReceipts.add(purchase);

                            // The receipt is written to disk before the listener is told of the
                            // success.
                            writeToFile(mReceipts);

                            mPurchaseCompletedListener.OnSuccess(purchase);
                        }else{
                            String msg = resultJson.optString("returnMsg");
                            mPurchaseCompletedListener.OnFailure(returnCode, msg);
                        }
                    }catch(JSONException jex){
                        jex.printStackTrace();
						// A result that is not valid JSON is reported as 882, the same code used
						// for an unparsable auth-code reply.
						mPurchaseCompletedListener.OnFailure(882, jex.getMessage());
                    }
                }
            }else{
				// Any result code other than RESULT_OK is reported as code 1.
				mPurchaseCompletedListener.OnFailure(1, "User canceled.");
            }

			// Purchase state is reset for every outcome of request 9999, including failures and
			// cancels.
			mDoSync = null;
			mId = null;
			mAuthCode = null;

			return true;
		}

		return false;
	}

    /**
     * Works only on the local receipt list: it removes the first receipt for the product and
     * rewrites the file, or reports 803 if there is none.
     */
    public void consumeForProduct(String id, ConsumeCompletedListener listener){

		if (mLog)
			Log.d(TAG, String.format("Requested to consume '%s' product.", id));

		if (null != listener)
			mConsumeCompletedListener = listener;

		if (null == mHelper){
			mConsumeCompletedListener.OnFailure(800, "MyCardSDK is not initialization.");
			return;
		}

		Purchase data = FindPurchaseData(id);

		if (data != null){
			mReceipts.remove(data);
			writeToFile(mReceipts);
			mConsumeCompletedListener.OnSuccess(data.getProductId(), data.getFacTradeSeq());
		}else{
			mConsumeCompletedListener.OnFailure(803, String.format("'%s' not found the purchase receipt.", id));
		}
	}


	/**
	 * facServiceId, customerId and url must be non-null because they are trimmed without checks.
	 * listener must also be non-null because it is called directly. A repeated call keeps the
	 * existing SDK helper.
	 */
	public void Setup(String[] jsonStr, boolean hasSandBox, String facServiceId, String customerId, String url, InitializationCompletedListener listener, boolean logging)
	{
        mLog = logging;

        if (mLog)
        {
            Log.d(TAG, String.format("MyCard initialization. (url : %s)", url));
        }

        if (mHelper == null){
            mHelper = new MyCardSDK(UnityPlayer.currentActivity);
        }

		mInitializationListener = listener;
		mSandBoxMode = hasSandBox;

		mFacServiceId = facServiceId.trim();
		mCustomerId = customerId.trim();
		mUrl = url.trim();

        // Entries that fail JSON parsing are skipped, and for duplicate ids the first occurrence
        // wins; an entry without "Id" gets an empty id.
        mProducts.clear();

		if (null != jsonStr)
		{
			ProductDetails product;

			for (String data : jsonStr) {
				try{
					product = new ProductDetails(data);

					if (null == FindProductDetails(product.getId()))
                    {
						mProducts.add(product);
                    }
					else if (mLog)
						Log.w(TAG, String.format("'%s' product id duplication.", product.getId()));
				}catch(JSONException jex){
					if (mLog)
						Log.e(TAG, String.format("'%s' Syntax error. Reason : %s", data, jex.getMessage()));
				}
			}
		}

		// Replaces the in-memory receipts with the file contents, then reports each restored
		// receipt before OnSuccess.
		mReceipts = readFromFile();

		if (null != mReceipts){
			for (Purchase purchase : mReceipts) {
				mInitializationListener.OnPurchaseData(purchase);
			}
        }

        mInitializationListener.OnSuccess();
	}

    /**
     * Returns null for an unknown id.
     */
    public ProductDetails getProductDetail(String id){

        if (mLog)
            Log.d(TAG, String.format("Requested '%s' product detail.", id));

        return FindProductDetails(id);
    }


    /**
     * Posts id, CustomerId, FacTradeSeq and authCode as JSON to the given URL. Only the status
     * code is checked; the reply body is never read.
     */
    public class SessionOrderPost extends AsyncTask<String, Void, Void> {

        String Url;
        String Json;

        SessionOrderPost(String url, String Id, String CustomerId, String FacTradeSeq, String authCode)
        {
            Url = url;
            try {
                JSONObject json = new JSONObject();
                json.accumulate("id", Id);
                json.accumulate("CustomerId", CustomerId);
                json.accumulate("FacTradeSeq", FacTradeSeq);
                json.accumulate("authCode", authCode);
                Json = json.toString();

                if (mLog)
                    Log.i(TAG, Json);
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        @Override
        protected Void doInBackground(String... strings)
        {

            URL url;
            HttpURLConnection httpConnection = null;

            int responseCode;
            // up to five attempts until the server answers 200
            int maxReconn = 5;

            try {
                url = new URL(Url);

                // Each attempt opens a new connection and resends the same body. An exception ends
                // all remaining attempts.
                do {
                    maxReconn--;

                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpConnection.setRequestProperty("Accept", "application/json");
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);

                    OutputStream outputStreamer = httpConnection.getOutputStream();

                    outputStreamer.write(Json.getBytes("UTF-8"));
                    outputStreamer.flush();
                    outputStreamer.close();

                    responseCode = httpConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        if (mLog)
                            Log.d(TAG, "Ok!");
                    } else {

                        Log.e(TAG, String.format("Response Code : %d", responseCode));
                    }

                    httpConnection.disconnect();
                } while (maxReconn > 0 && responseCode != HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts the service id as form data to a query endpoint picked by sandbox mode; onPostExecute
     * only logs the outcome.
     */
    class GetProducts extends AsyncTask<String, Integer, String> {

        String Url;
        ContentValues contentValues = new ContentValues();

        public GetProducts(){

            contentValues.put("FacServiceId", mFacServiceId);

            if (mSandBoxMode){
                Url = "https://testb2b.mycard520.com.tw/MyBillingPay/v1.1/PayItemQuery";
            } else {
                Url = "https://b2b.mycard520.com.tw/MyBillingPay/v1.1/PayItemQuery";
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = null;

            try {
                result = CustomHttpURLConnection.postByHttpURLConnection(Url,contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String json) {

            if (mLog && json != null)
                Log.d(TAG, json);

            if (null == json)
                return;

            try{
                JSONObject jsonObject = new JSONObject(json);
                int returnCode = jsonObject.optInt("ReturnCode");

                // The reply only produces a log line; the product catalog is not changed by it.
                if (1 != returnCode)
                {
                    String returnMsg = jsonObject.optString("ReturnMsg");
                    Log.e(TAG, returnMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class SessionAuthCodePost extends AsyncTask<String, Integer, String> {

        String Url;
        String Json;


        /**
         * Reads mId, mCustomerId and mSandBoxMode at construction, so later changes to them do not
         * affect this request body.
         */
        SessionAuthCodePost(String url, String FacTradeSeq)
        {
            Url = url;

            if (mLog)
                Log.d(TAG, Url);

            try {
                JSONObject json = new JSONObject();
                json.accumulate("id", mId);
                json.accumulate("CustomerId", mCustomerId);
                json.accumulate("FacTradeSeq", FacTradeSeq);
                json.accumulate("HasSandBox", mSandBoxMode);
                Json = json.toString();

                if (mLog)
                    Log.d(TAG, Json);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mPurchaseCompletedListener.OnFailure(1, "User Cancel.");
            mDoSync = null;
        }

        @Override
        protected String doInBackground(String... strings) {

            URL url;
            HttpURLConnection httpConnection = null;
            String result = null;

            int responseCode;
            // up to five attempts; stops at the first 200 response
            int maxReconn = 5;

            try {
                url = new URL(Url);

                // Closes the previous connection before each retry. On a 200 reply the body lines
                // are joined without newlines and the loop stops. After five non-200 replies the
                // result stays null, which onPostExecute reports as 881.
                do {
                    maxReconn--;

                    if (httpConnection != null){
                        httpConnection.disconnect();
                    }

                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpConnection.setRequestProperty("Accept", "application/json");
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);

                    OutputStream outputStreamer = httpConnection.getOutputStream();

                    outputStreamer.write(Json.getBytes("UTF-8"));
                    outputStreamer.flush();
                    outputStreamer.close();

                    responseCode = httpConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        if (mLog)
                            Log.d(TAG, "Ok!");

                        BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                        StringBuilder builder = new StringBuilder();
                        String tmp;

                        while ((tmp = br.readLine()) != null) {
                            builder.append(tmp);
                        }

                        br.close();
                        result = builder.toString();

                        break;
                    } else {

                        Log.e(TAG, String.format("Response Code : %d", responseCode));
                    }

                } while (maxReconn > 0);


            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // The finally block releases the last connection whether the loop broke, ran out
                // or threw.
                if (httpConnection != null){
                    httpConnection.disconnect();
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {

            if (mLog && json != null)
                Log.d(TAG, json);

            try{
                if (null == json) {
                	mPurchaseCompletedListener.OnFailure(881, "Request 'AuthGlobal' result is null.");
					return;
				}

                JSONObject jsonObject = new JSONObject(json);

                int returnCode = jsonObject.optInt("ReturnCode");

                // On ReturnCode 1 the auth code is kept and the SDK activity is launched; its
                // result returns through the constructor's callback into handleActivityResult.
                if (1 == returnCode) {
                    mAuthCode = jsonObject.optString("AuthCode");
					mHelper.StartPayActivityForResult(mSandBoxMode, mAuthCode);
                } else {
                    String returnMsg = jsonObject.optString("ReturnMsg");
                    Log.e(TAG, returnMsg);
					mPurchaseCompletedListener.OnFailure(880, returnMsg);
                }
            } catch (JSONException e) {
				mPurchaseCompletedListener.OnFailure(882, e.getMessage());
            } finally {
				// Runs for every outcome, so the busy flag covers only this network request and
				// not the payment activity that follows.
				mDoSync = null;
			}
        }
    }
}
