/*
 * Tests AppleSignInPlugin's sign-in against a local GameServer, under Robolectric. login() calls
 * Login, takes the intent the plugin started for a result from the host MainActivity, and builds
 * AppleSinginActivity from it. finish() answers that screen, either by calling its "JsonViewer"
 * JavaScript interface with the redirect page's JSON or by pressing back, then hands the screen's
 * result to the host with request code 2002. page() gets that JSON by posting an Apple-style form
 * to the server. The AppleAuthorization.json file in the host's files directory is what lets later
 * Login calls succeed without the screen.
 */
package com.renlalia.signinawithapple;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlalia.main.Game;
import com.renlalia.main.MainActivity;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import tw.com.beltetia.paymentsdk.https.CustomHttpURLConnection;

@RunWith(RobolectricTestRunner.class)
public class AppleSignInPluginTest {
    /**
     * Init runs again in every test's constructor with that test's server URL, so each test's
     * Login talks to its own server.
     */
    private final AppleSignInPlugin plugin = AppleSignInPlugin.Instance();
    /**
     * A new server on a free port for each test; stop() shuts it down after the test.
     */
    private final GameServer server = new GameServer();
    /**
     * The host activity: the plugin starts the sign-in screen from it, and its files directory
     * holds the stored authorization.
     */
    private final MainActivity activity = Game.start();
    /**
     * failure holds the status of the last OnLoginFailure, with 0 meaning none since it was last
     * reset; success holds the last authorization given.
     */
    private int failure;
    private AppleSignInPlugin.AppleAuthorization success;
    private final AppleSignInPlugin.LoginCompletedListener listener = new AppleSignInPlugin.LoginCompletedListener() {
        public void OnLoginFailure(int status, String message) { failure = status; }
        public void OnLoginSuccess(AppleSignInPlugin.AppleAuthorization authorization) { success = authorization; }
    };

    public AppleSignInPluginTest() throws Exception {
        // The redirect_uri assertion shows that the second argument is the base of the redirect
        // URL, with /authorization appended.
        plugin.Init("com.garrifen.hotm.signin", server.url(), true);
    }

    @After
    public void stop() {
        // Stops the server so its thread and port do not outlast the test.
        server.stop();
    }

    /** The redirect page's JSON: Apple's form post to the game's server, answered by it. */
    private String page(String code) throws Exception {
        ContentValues form = new ContentValues();
        form.put("code", code);
        // The user field is a JSON string inside the form, as Apple sends it. The server joins
        // first and last name into one name.
        form.put("user", "{\"name\":{\"firstName\":\"Ann\",\"lastName\":\"Lee\"},\"email\":\"ann@example.com\"}");
        String page = CustomHttpURLConnection.postByHttpURLConnection(server.url() + "/authorization", form);
        // Keeps only the text between the first <pre> and the following </pre>; the +5 skips
        // "<pre>" itself. A page with no <pre> throws StringIndexOutOfBoundsException.
        return page.substring(page.indexOf("<pre>") + 5, page.indexOf("</pre>"));
    }

    /** Login, then the sign-in screen run with the intent it was given; answers the screen. */
    private AppleSinginActivity login() {
        plugin.Login(listener);
        // If Login started no activity, this returns null and .intent throws NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup() creates, starts and resumes the screen, so its WebView exists and has loaded the
        // first URL.
        return Robolectric.buildActivity(AppleSinginActivity.class, intent).setup().get();
    }

    private void finish(AppleSinginActivity screen, String json) throws Exception {
        if (json != null) {
            // The screen registers an object under "JsonViewer" on its WebView. Result is called
            // by reflection, and setAccessible is needed because that object's class is not public
            // here.
            Object viewer = shadowOf(screen.mWebView).getJavascriptInterface("JsonViewer");
            Method result = viewer.getClass().getMethod("Result", String.class);
            result.setAccessible(true);
            result.invoke(viewer, json);
        } else {
            // A null answer stands for the user backing out of the screen.
            screen.onBackPressed();
        }
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver activity results by itself, so the screen's result is
        // handed to the host with request code 2002; the plugin's listener is called from there.
        shadowOf(activity).callOnActivityResult(2002, shadow.getResultCode(), shadow.getResultIntent());
    }

    private File stored() {
        return new File(activity.getFilesDir(), "AppleAuthorization.json");
    }

    @Test
    public void signInStoresTheAuthorization() throws Exception {
        AppleSinginActivity screen = login();
        // The first URL the screen loads is Apple's authorize endpoint, carrying the client id,
        // redirect URL, response type and scope.
        Uri authorize = Uri.parse(shadowOf(screen.mWebView).getLastLoadedUrl());
        assertEquals("appleid.apple.com", authorize.getHost());
        assertEquals("com.garrifen.hotm.signin", authorize.getQueryParameter("client_id"));
        assertEquals(server.url() + "/authorization", authorize.getQueryParameter("redirect_uri"));
        assertEquals("code id_token", authorize.getQueryParameter("response_type"));
        assertEquals("name email", authorize.getQueryParameter("scope"));

        String json = page("code-1");
        // The JSON is padded with a space and a newline, so the screen must trim it before
        // parsing.
        finish(screen, " " + json + "\n");
        assertEquals(new JSONObject(json).getJSONObject("data").getString("access_token"), success.data.accessToken);
        assertEquals("Ann Lee", success.user.name);
        assertTrue(new String(Files.readAllBytes(stored().toPath())).contains(success.data.refreshToken));

        // Stored and fresh: accepted at once, with no screen.
        success = null;
        // With a fresh stored authorization, Login answers success synchronously and starts no
        // screen.
        plugin.Login(listener);
        assertEquals("ann@example.com", success.user.email);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Logout deletes the file, so the following login() must start the screen again; if no
        // screen starts, it throws.
        plugin.Logout();
        assertFalse(stored().exists());
        login();
    }

    @Test
    public void refusedCancelledOrBadAnswersFail() throws Exception {
        // The three answers are a refusal, a back press and a success that lacks the user and the
        // other tokens. A refusal or a cancel gives 1001, and an incomplete answer gives 1002.
        // Nothing is stored in any case.
        String[] answers = {"{\"success\":false}", null, "{\"success\":true,\"data\":{\"access_token\":\"a\"}}"};
        int[] codes = {1001, 1001, 1002};
        for (int i = 0; i < answers.length; i++) {
            // Only failure is reset; success starts null in this test object and must stay null
            // throughout.
            failure = 0;
            finish(login(), answers[i]);
            assertEquals(codes[i], failure);
            assertNull(success);
            assertFalse(stored().exists());
        }
    }

    private void store(String accessToken, String refreshToken) throws Exception {
        // Writes the stored format: camelCase keys under data and user. With expiresIn 60 and
        // authTime 1000, the stored authorization is old, so Login must ask the server again
        // instead of accepting it at once.
        JSONObject data = new JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken).put("idToken", "i").put("expiresIn", 60);
        JSONObject user = new JSONObject().put("userId", "u").put("email", "").put("name", "").put("authTime", 1000);
        try (FileOutputStream out = new FileOutputStream(stored())) {
            out.write(new JSONObject().put("data", data).put("user", user).toString().getBytes());
        }
    }

    @Test
    public void anOldAuthorizationIsRevalidatedWithTheAccessThenTheRefreshToken() throws Exception {
        // The tokens come from a real server answer, so the server knows them both.
        JSONObject issued = new JSONObject(page("code-2")).getJSONObject("data");
        String access = issued.getString("access_token"), refresh = issued.getString("refresh_token");
        // The first pair has a known access token and an unknown refresh token; the second has the
        // reverse. Both must succeed without a screen, so either token can revalidate the login.
        String[][] tokens = {{access, "unknown"}, {"unknown", refresh}};
        for (String[] pair : tokens) {
            store(pair[0], pair[1]);
            success = null;
            plugin.Login(listener);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            // The expiry becomes the server's EXPIRES_IN, 3600, instead of the stored 60.
            assertEquals(GameServer.EXPIRES_IN, success.data.expiresIn);
            // The new access token is stored as such; the refresh token is kept.
            assertEquals(pair[1], success.data.refreshToken);
            // The server issues access tokens with the prefix "a.", so this checks that the token
            // is a new one from the server and not the stored one.
            assertTrue(success.data.accessToken.startsWith("a.") && !success.data.accessToken.equals(pair[0]));
            String file = new String(Files.readAllBytes(stored().toPath()));
            assertTrue(file.contains("\"expiresIn\":" + GameServer.EXPIRES_IN) && file.contains("\"refreshToken\":\"" + pair[1] + "\""));
        }

        // When both tokens are unknown, Login gives no success and falls back to the sign-in
        // screen, and the old file is left in place.
        store("unknown", "unknown too");
        success = null;
        plugin.Login(listener);
        assertNull(success);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(stored().exists());
    }

    @Test
    public void theScreenKeepsToAppleAndTheRedirect() {
        AppleSinginActivity screen = login();
        WebView web = screen.mWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The redirect URL with a query string still counts as the redirect.
        String redirect = server.url() + "/authorization?state=1";
        // For Apple's hosts and for the redirect, the client returns true and loads the URL in the
        // same WebView, so the last loaded URL is that URL.
        for (String url : new String[]{"https://appleid.apple.com/auth/authorize?x=1", "https://iforgot.apple.com/password/verify/appleid", redirect}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }
        // Any other host also returns true, but reloads the screen's own mUrl, so the WebView
        // stays in the sign-in flow.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/elsewhere"));
        assertEquals(screen.mUrl, shadowOf(web).getLastLoadedUrl());
    }
}
