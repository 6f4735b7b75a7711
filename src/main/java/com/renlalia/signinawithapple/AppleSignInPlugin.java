/*
 * Runs a Sign in with Apple flow for a Unity app and keeps the resulting tokens in a private file
 * between sessions. One shared instance registers with CallbackEventManager when it is
 * constructed, so activity results reach handleActivityResult and activity destruction clears its
 * in-memory state. Init must come first, since Login and ValidAuthorization build their
 * "authorization" and "validation" endpoints from the stored base URL. Login reloads and
 * revalidates the saved authorization and, if none survives, launches AppleSinginActivity; that
 * activity's JSON reply is parsed, written to AppleAuthorization.json and passed to the listener.
 * Logout deletes that file.
 */
package com.renlalia.signinawithapple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import org.json.JSONObject;

public class AppleSignInPlugin {
    private final static String TAG                 = "SigninWithApple";
    /**
     * handleActivityResult claims only results carrying this code and returns false for all
     * others, leaving them to other registered handlers.
     */
    private final static int    REQUEST_CODE_SIGNIN = 2002;

    /**
     * Created eagerly when the class initializes, so the constructor and its callback registration
     * run once.
     */
    private final static AppleSignInPlugin mInstance = new AppleSignInPlugin();

    public static AppleSignInPlugin Instance() {
        return mInstance;
    }

    /**
     * mDebug gates most logging, including the raw JSON and HTTP bodies; the client id and base
     * URL are both set by Init.
     */
    boolean mDebug              = false;
    String  mClientId           = null;
    String  mUrl                = null;

    /**
     * The current authorization, shared by Login, ValidAuthorization and handleActivityResult;
     * null means not signed in or validation failed.
     */
    AppleAuthorization                          mAuthorization;
    /**
     * Replaced on every Login, so a sign-in result goes to the most recent caller's listener.
     */
    LoginCompletedListener                      mListener;

    /**
     * Registers lifecycle callbacks; onDestroy calls Dispose, which clears memory but leaves the
     * saved file, so the next Login can restore the session.
     */
    AppleSignInPlugin() {
        CallbackEventManager.Instance().register(new CallbackEvent() {
            @Override
            public void onDestroy() {
                if (null != AppleSignInPlugin.Instance()) {
                    AppleSignInPlugin.Instance().Dispose();
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                AppleSignInPlugin.Instance().handleActivityResult(requestCode, resultCode, intent);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {}

            @Override
            public void onPause() {}

            @Override
            public void onResume() {}
        });
    }

    /**
     * Returns true only for REQUEST_CODE_SIGNIN. The result JSON arrives in EXTRA_TEXT. Status
     * 1001 means a non-OK result or "success" false; 1002 means the JSON failed to parse or lacked
     * a required key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDebug) Log.i(TAG, "-> AppleSignInPlugin::handleActivityResult()");
        if (REQUEST_CODE_SIGNIN == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                String jsonSend = data.getStringExtra(Intent.EXTRA_TEXT);
                if (mDebug) Log.i(TAG, jsonSend);
                try {
                    JSONObject jsonObject = new JSONObject(jsonSend);
                    if (jsonObject.getBoolean("success")) {
                        // Send authorization success
                        mAuthorization = new AppleAuthorization();
                        mAuthorization.data = new AppleAuthorizationData();
                        mAuthorization.user = new AppleAuthorizationUser();
                        JSONObject data_object = jsonObject.getJSONObject("data");
                        // name and email fall back to empty strings, so their absence alone does
                        // not fail the sign-in; the other reads throw when their key is missing.
                        mAuthorization.data.accessToken             = data_object.getString("access_token");
                        mAuthorization.data.refreshToken            = data_object.getString("refresh_token");
                        mAuthorization.data.idToken                 = data_object.getString("id_token");
                        mAuthorization.data.expiresIn               = data_object.getInt("expires_in");
                        JSONObject user_object = jsonObject.getJSONObject("user");
                        mAuthorization.user.userId                  = user_object.getString("sub");
                        mAuthorization.user.name                    = user_object.optString("name", "");
                        mAuthorization.user.email                   = user_object.optString("email", "");
                        mAuthorization.user.authTime                = user_object.getInt("auth_time");

                        Log.i(TAG, "writeToFile");
                        // The file is written before the listener runs, and since the listener
                        // call sits inside the try, an exception it throws is caught below and
                        // reported to it again as failure 1002.
                        writeToFile(mAuthorization);
                        if (mListener != null) {
                            mListener.OnLoginSuccess(mAuthorization);
                        }
                    } else {
                        // Send authorization failure
                        mAuthorization = null;
                        if (mListener != null) {
                            mListener.OnLoginFailure(1001, "The user canceled the authorization attempt.");
                        }
                    }
                } catch (Exception err) {
                    // Handle error
                    if (mDebug) Log.e(TAG, err.toString());
                    if (mListener != null) {
                        mListener.OnLoginFailure(1002, "The authorization request received an invalid response.");
                    }
                }
            } else {
                // Send authorization failure
                mAuthorization = null;
                if (mListener != null) {
                    mListener.OnLoginFailure(1001, "The user canceled the authorization attempt.");
                }
            }
            // Returns true for every result with the sign-in code, including cancellations and
            // parse failures.
            return true;
        }
        return false;
    }

    /**
     * The url is the base for both endpoints, so Login and ValidAuthorization depend on Init
     * having run.
     */
    public void Init(String client_id, String url, boolean debug_mode) {
        mDebug      = debug_mode;
        if (mDebug) Log.i(TAG, "-> AppleSignInPlugin::Init()");

        mClientId   = client_id;
        mUrl        = url;
    }

    public void Dispose() {
        mAuthorization  = null;
        mListener       = null;
    }

    /**
     * ValidAuthorization runs synchronously on the calling thread and may make up to two HTTP
     * requests before the sign-in activity is started.
     */
    public void Login(LoginCompletedListener listener) {
        if (mDebug) Log.i(TAG, "-> AppleSignInPlugin::Login()");
        mListener       = listener;
        ValidAuthorization();

        if (null == mAuthorization) {
            // Start sign-in-with-apple activity
            Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, AppleSinginActivity.class);
                    intent.putExtra("client_id", mClientId);
                    // appendPath adds one encoded segment, so a base path ending in /auth becomes
                    // /auth/authorization.
                    intent.putExtra("redirect_uri", Uri.parse(mUrl).buildUpon().appendPath("authorization").build().toString());
                    intent.putExtra("response_type", "code id_token");
                    intent.putExtra("scope", "name email");
                    activity.startActivityForResult(intent, REQUEST_CODE_SIGNIN);
                }
            });
        } else {
            // A restored authorization is reported synchronously, on the calling thread, before
            // Login returns.
            mListener.OnLoginSuccess(mAuthorization);
        }
    }

    /**
     * Clears both the file and memory but keeps the listener.
     */
    public void Logout() {
        UnityPlayer.currentActivity.deleteFile("AppleAuthorization.json");
        mAuthorization = null;
    }

    /**
     * Always reloads from the file first, discarding whatever authorization was in memory.
     */
    public void ValidAuthorization() {
        mAuthorization = readFromFile();
        if (null == mAuthorization) return;

        // Before any request, the saved authorization is kept untouched while the current time in
        // seconds is at most authTime plus three times expiresIn: authTime 1,000,000 and expiresIn
        // 3,600 give 1,010,800. A refresh replaces expiresIn but leaves authTime, so later checks
        // still count from the original sign-in.
        boolean is_validated                            = false;
        String  url                                     = Uri.parse(mUrl).buildUpon().appendPath("validation").build().toString();

        /// Valid accesstoken
        if (System.currentTimeMillis() / 1000 <= (mAuthorization.user.authTime + mAuthorization.data.expiresIn * 3)) return;

        String  accesstoken                             = mAuthorization.data.accessToken;
        // The access token is tried first and the refresh token only after that fails. A null
        // response, bad JSON or "success" false all count as failure, and the first success
        // stores the new access token, keeps the refresh token and rewrites the file.
        String  accesstoken_response                    = RequestValidation(url, accesstoken);
        try {
            JSONObject jsonObject               = new JSONObject(accesstoken_response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                // Send validation success
                JSONObject data_object          = jsonObject.getJSONObject("data");
                mAuthorization.data.accessToken         = data_object.getString("access_token");
                mAuthorization.data.expiresIn           = data_object.getInt("expires_in");

                writeToFile(mAuthorization);
                is_validated                    = true;
            }
        } catch (Exception err) {
        }

        /// Valid refreshtoken
        if (false == is_validated) {
            // Runs only when the access-token attempt did not succeed, against the same validation
            // endpoint.
            String refreshtoken                         = mAuthorization.data.refreshToken;
            String refreshtoken_response                = RequestValidation(url, refreshtoken);
            try {
                JSONObject jsonObject               = new JSONObject(refreshtoken_response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    // Send validation success
                    JSONObject data_object          = jsonObject.getJSONObject("data");
                    mAuthorization.data.accessToken         = data_object.getString("access_token");
                    mAuthorization.data.expiresIn           = data_object.getInt("expires_in");

                    writeToFile(mAuthorization);
                    is_validated                    = true;
                }
            } catch (Exception err) {
            }
        }
        // The file is left in place on failure, so the next Login reads it and tries both requests
        // again.
        if (false == is_validated) {
            mAuthorization = null;
        }
    }

    /**
     * Posts the token as a form field named refresh_token whichever token is passed. Returns the
     * body text, or null when an exception occurs before the status is read; after that point,
     * partial text read so far is returned.
     */
    private String RequestValidation(String urlString, String token) {
        String returnValue                              = null;
        HttpURLConnection connection                    = null;
        StringBuffer response                           = null;

        try {
            String params                   = String.format("refresh_token=%s", token);
            byte[] postData                 = params.getBytes("UTF-8");

            URL url                         = new URL(urlString);
            connection                      = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // The length is the UTF-8 byte count, which differs from the character count for
            // non-ASCII tokens.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setUseCaches( false );


            OutputStream os                 = connection.getOutputStream();
            os.write(postData);
            os.flush();
            os.close();

            int response_code               = connection.getResponseCode();
            response                        = new StringBuffer();
            BufferedReader reader;

            // Status 200 or 201 reads the normal stream; any other status reads the error stream,
            // so an error body still reaches the caller, who treats it as failure unless it parses
            // with "success" true.
            if (response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_CREATED) {
                reader                      = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
            } else {
                reader                      = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
            }
            if (mDebug) {
                Log.i(TAG, String.format("HTTP Response Code : %d", response_code));
                Log.i(TAG, String.format("HTTP Body : %s", response.toString()));
            }
        } catch (Exception err) {
            if (mDebug) Log.i(TAG, err.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (response != null) {
            returnValue = response.toString();
        }
        return returnValue;
    }

    /**
     * Stores camelCase keys unlike the snake_case reply from sign-in; readFromFile must use the
     * same keys, and MODE_PRIVATE overwrites any earlier file.
     */
    private void writeToFile(AppleAuthorization authorization) {
        try {
            JSONObject object               = new JSONObject();
            JSONObject dataObject           = new JSONObject();
            dataObject.put("accessToken", authorization.data.accessToken);
            dataObject.put("refreshToken", authorization.data.refreshToken);
            dataObject.put("idToken", authorization.data.idToken);
            dataObject.put("expiresIn", authorization.data.expiresIn);
            object.put("data", dataObject);

            JSONObject userObject           = new JSONObject();
            userObject.put("userId", authorization.user.userId);
            userObject.put("email", authorization.user.email);
            userObject.put("name", authorization.user.name);
            userObject.put("authTime", authorization.user.authTime);
            object.put("user", userObject);

            FileOutputStream fos            = UnityPlayer.currentActivity.openFileOutput("AppleAuthorization.json", Context.MODE_PRIVATE);
            fos.write(object.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception err) {
            if (mDebug) Log.e(TAG, err.toString());
        }
    }

    /**
     * Returns null when the file is missing, unreadable or lacks any key; email and name are read
     * with getString, which works because sign-in stores empty strings instead of leaving them
     * out.
     */
    private AppleAuthorization readFromFile() {
        AppleAuthorization authorization    = null;
        String data                         = null;
        try {
            FileInputStream fis             = UnityPlayer.currentActivity.openFileInput("AppleAuthorization.json");
            byte [] buffer                  = new byte[fis.available()];

            fis.read(buffer);
            fis.close();
            data                            = new String(buffer, "UTF-8");
        } catch (Exception err) {
            if (mDebug) Log.e(TAG, err.toString());
        }
        try {
            if (null != data) {
                // Only hand back a fully parsed authorization
                AppleAuthorization parsed   = new AppleAuthorization();
                parsed.data                 = new AppleAuthorizationData();
                parsed.user                 = new AppleAuthorizationUser();
                JSONObject jsonObject       = new JSONObject(data);
                JSONObject dataObject       = jsonObject.getJSONObject("data");
                parsed.data.accessToken                     = dataObject.getString("accessToken");
                parsed.data.refreshToken                    = dataObject.getString("refreshToken");
                parsed.data.idToken                         = dataObject.getString("idToken");
                parsed.data.expiresIn                       = dataObject.getInt("expiresIn");

                JSONObject userObject       = jsonObject.getJSONObject("user");
                parsed.user.userId                          = userObject.getString("userId");
                parsed.user.email                           = userObject.getString("email");
                parsed.user.name                            = userObject.getString("name");
                parsed.user.authTime                        = userObject.getInt("authTime");
                authorization               = parsed;
            }
        } catch (Exception err) {
            if (mDebug) Log.e(TAG, err.toString());
        }
        return authorization;
    }

    /**
     * Holder written by handleActivityResult and readFromFile; both parts are set before it is
     * stored in mAuthorization.
     */
    class AppleAuthorization {
        public AppleAuthorizationData data;
        public AppleAuthorizationUser user;
    }

    /**
     * expiresIn is treated as seconds, since ValidAuthorization adds it to authTime and compares
     * against the current time divided by 1000.
     */
    class AppleAuthorizationData {
        public String accessToken;
        public String refreshToken;
        public String idToken;
        public long expiresIn;
    }

    /**
     * userId comes from the reply's "sub" claim; authTime is in seconds and is not updated by
     * validation.
     */
    class AppleAuthorizationUser {
        public String userId;
        public String email;
        public String name;
        public long authTime;
    }

    /**
     * Receives the result of Login and handleActivityResult; failure status 1001 marks a cancelled
     * or unsuccessful attempt and 1002 an unreadable reply.
     */
    public interface LoginCompletedListener {
        void OnLoginFailure(int status, String message);
        void OnLoginSuccess(AppleAuthorization authorization);
    }
}
