/*
 * Runs Sign in with Apple inside a WebView and hands the outcome back to the calling activity.
 * onCreate builds an authorization URL from intent extras and loads it in a WebView.
 * SignInWebViewClient keeps browsing on a few allowed URL prefixes and sends any other link back
 * to that URL. When the redirect page finishes loading, JavaScript passes the text of its first
 * pre element to a bridge object, which sets it as the RESULT_OK extra and finishes. Pressing back
 * with no page history left finishes with RESULT_CANCELED.
 */
package com.renlalia.signinawithapple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

public class AppleSinginActivity extends FragmentActivity {


    public static final String TAG = "Apple Sing In Activity";


    /**
     * Set once in onCreate; SignInWebViewClient reloads it whenever a link falls outside the
     * allowed prefixes.
     */
    String mUrl;
    WebView mWebView;
    /**
     * Used three ways: as the redirect_uri query parameter, as one allowed prefix, and as the
     * exact URL that starts result extraction in onPageFinished.
     */
    String mRedirectUrl;
    FrameLayout contentFrameLayout;

    /**
     * ARGB black with alpha byte 0xcc (204 of 255), so the container is mostly opaque behind the
     * page.
     */
    private static final int BACKGROUND_GRAY =  0xcc000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentFrameLayout = new FrameLayout(this);
        contentFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentFrameLayout.setBackgroundColor(Color.TRANSPARENT);

        Intent intent = getIntent();
        mRedirectUrl  = intent.getStringExtra("redirect_uri");

        // With response_mode form_post, Apple posts the response to redirect_uri, and
        // onPageFinished reads the page that comes back.
        mUrl = Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
                .appendQueryParameter("client_id", intent.getStringExtra("client_id"))
                .appendQueryParameter("redirect_uri", mRedirectUrl)
                .appendQueryParameter("response_type", intent.getStringExtra("response_type"))
                .appendQueryParameter("scope", intent.getStringExtra("scope"))
                .appendQueryParameter("response_mode", "form_post")
                .appendQueryParameter("v", "1.4.1")
                .build().toString();

        // A margin of 0 lets the page fill the whole frame. Both mUrl and contentFrameLayout must
        // already be set, because createWebView loads the URL and adds itself to the frame.
        createWebView(0);
        setContentView(contentFrameLayout);
    }


    protected void createWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(this);

        mWebView = new WebView(this);
        {
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setWebViewClient(new SignInWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The page stays hidden until onPageFinished first runs.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);
            // The name JsonViewer must match the object called in the script in onPageFinished.
            mWebView.addJavascriptInterface(new JavaScriptJsonViewer(this), "JsonViewer");

            // Takes focus on the first touch. Returning false still lets the WebView handle the
            // event itself.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!v.hasFocus())
                        v.requestFocus();
                    return false;
                }
            });

            mWebView.loadUrl(mUrl);
        }

        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        webViewContainer.setBackgroundColor(BACKGROUND_GRAY);
        contentFrameLayout.addView(webViewContainer);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and cancels only once no history is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    private class SignInWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(matchesUrlPrefix(url, "https://appleid.apple.com/auth/authorize") || matchesUrlPrefix(url, "https://iforgot.apple.com/password/verify/appleid") || matchesUrlPrefix(url, "https://iforgot.apple.com/appleid") || matchesUrlPrefix(url, "https://www.apple.com/privacy") || matchesUrlPrefix(url, mRedirectUrl)){
                view.loadUrl(url);
            }else{
                //Allow only apple account URL, else force login
                view.loadUrl(mUrl);
            }
            return true;
        }

        private boolean matchesUrlPrefix(String url, String prefix) {
            if (url == null || prefix == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(prefix);
            if (base.getScheme() == null || !base.getScheme().equalsIgnoreCase(target.getScheme())) {
                return false;
            }
            if (base.getHost() == null || !base.getHost().equalsIgnoreCase(target.getHost())) {
                return false;
            }
            if (base.getPort() != target.getPort()) {
                return false;
            }
            String basePath = base.getPath();
            // A prefix with no path accepts any path at the same scheme, host and port.
            if (basePath == null || basePath.isEmpty()) {
                return true;
            }
            String targetPath = target.getPath();
            return targetPath != null && targetPath.startsWith(basePath);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(AppleSinginActivity.TAG, "onPageFinished : " + url);
            super.onPageFinished(view, url);
            // The match is exact apart from case. A redirect URL with an added query or a null
            // mRedirectUrl never triggers extraction.
            if (url.equalsIgnoreCase(mRedirectUrl)){
                view.evaluateJavascript("JsonViewer.Result(document.getElementsByTagName('pre')[0].innerHTML)", null);
            }
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    private class JavaScriptJsonViewer {
        private Context ctx;

        JavaScriptJsonViewer(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void Result(String result){
            Intent result_intent =  new Intent();
            result_intent.putExtra(Intent.EXTRA_TEXT, result.trim());
            setResult(Activity.RESULT_OK, result_intent);
            finish();
        }
    }

}
