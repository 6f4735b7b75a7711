/*
 * Holds one completed payment: the caller supplies the product id and auth code, and the remaining
 * fields are parsed from the payment result JSON. The raw JSON is kept so receipts can be saved to
 * PurchasesList.json and rebuilt from it.
 */
package com.renlalia.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private String mProductId;
	private String mOriginalJson;
	private String mAuthcode;
	
	
	/**
	 * Read from the result's facTradeSeq key and returned by consumeForProduct as the trade
	 * identifier.
	 */
	private String mFacTradeSeq;

	private String mPaymentType;
	private float mAmount;
	private String mCurrency;
	private String mMyCardTradeNO;
	private String mMyCardType;
	private String mPromoCode;
	private String mSerialId;
	

	
	
	/**
	 * Missing string keys become empty strings. Invalid JSON throws, which handleActivityResult
	 * reports as 882 and which ends receipt loading in readFromFile.
	 */
	public Purchase(String productId, String jsonStr, String authcode) throws JSONException {
		
		mProductId = productId;
		mOriginalJson = jsonStr;
		mAuthcode = authcode;
		
		JSONObject object = new JSONObject(mOriginalJson);

		mFacTradeSeq = object.optString("facTradeSeq");
		mPaymentType = object.optString("paymentType");
		// optDouble gives NaN for a missing or non-numeric amount; a value such as 150 becomes
		// 150.0f after narrowing to float.
		mAmount = (float) object.optDouble("amount");
		mCurrency = object.optString("currency");
		mMyCardTradeNO = object.optString("myCardTradeNO");
		mMyCardType = object.optString("myCardType");
		mPromoCode = object.optString("promoCode");
		mSerialId = object.optString("serialId");
	}
	
	public float getAmount() {
		return mAmount;
	}

	public String getAuthCode() {
		return mAuthcode;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public String getFacTradeSeq() {
		return mFacTradeSeq;
	}

	public String getMyCardTradeNO() {
		return mMyCardTradeNO;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getPaymentType() {
		return mPaymentType;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getPromoCode() {
		return mPromoCode;
	}

	public String getSerialId() {
		return mSerialId;
	}
	
	@Override
	public String toString() {
		return "PurchaseInfo : " + mOriginalJson;
	}
}
