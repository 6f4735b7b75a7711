/*
 * Holds one catalog entry parsed from a JSON object string, exposing six fields as strings while
 * toString shows the raw JSON.
 */
package com.renlalia.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

    private String mJson;

    private String mId;
    private String mName;
    private String mDesc;
    private String mPrice;
    private String mAmount;
    private String mCurrency;





    /**
     * optString turns missing keys into empty strings, and Price and Amount stay as strings.
     * Invalid JSON throws, which makes Setup skip that entry.
     */
    public ProductDetails(String jsonStr) throws JSONException
    {
        mJson = jsonStr;
        JSONObject object = new JSONObject(mJson);

        mId = object.optString("Id");
        mName = object.optString("Name");
        mDesc = object.optString("Desc");
        mPrice = object.optString("Price");
        mAmount = object.optString("Amount");
        mCurrency = object.optString("Currency");
    }

    public String getAmount() {
        return mAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "ProductDetails : " + mJson;
    }
}
