/*
 * Stand-in for the MyCard payment SDK's Config, which cannot be had here: the key of the pay
 * screen's result and the name of the SDK's preferences.
 */
package tw.com.beltetia.paymentsdk.baseLib;

public class Config {
    public static final String PaySDK_Result = "PaySDK_Result";
    public static final String SharedPreferences_NAME = "PaySDK";
}
