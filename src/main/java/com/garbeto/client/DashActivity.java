/*
 * Hosts a full-screen WebView that shows pages from a server whose host and port arrive as intent
 * extras, along with orientation, keep-on and restore options. onCreate configures the window,
 * cookies, user agent and a JavaScript bridge, then loads either the saved last dashboard URL or
 * the server root. SavingWebViewClient watches each navigation: it persists dashboard URLs to
 * shared preferences and switches the keep-screen-on flag. The back button and the bridge both
 * navigate back to the server root built from serverip and serverport.
 */
package com.garbeto.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

public class DashActivity extends AppCompatActivity {

    /**
     * Shared with SavingWebViewClient, which writes the last dashboard URL through it under the
     * key "lastURL".
     */
    SharedPreferences.Editor editor;
    public WebView mWebView;
    /**
     * Set once in onCreate from the intent and reused to rebuild the server root URL on back
     * presses and bridge calls.
     */
    public String serverip;
    public String serverport;
    private JavaScriptInterface myJavaScriptInterface;

    @Override
    public void onBackPressed() {
        //On Dash and remote dash pages, back goes to the server home page
        if(mWebView.getUrl().contains("/Dash") || mWebView.getUrl().contains("/remotecontrolleddash"))
            mWebView.loadUrl("http://"+serverip+":"+serverport+"/?AppVersion=");
        else
        {
            //Back to home activity
            Intent newIntent = new Intent(this,MainActivity.class);
            // Clearing the task makes MainActivity start as the only activity, so finish() below
            // leaves nothing of this screen on the back stack.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            newIntent.putExtra("noback",true);
            startActivity(newIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences sharedPref = getSharedPreferences("GarbeToNavPreferences",Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        serverip = getIntent().getStringExtra("serverIP");
        serverport = getIntent().getStringExtra("serverPort");
        // Missing extras default to not restoring the last URL and to keeping the screen on.
        boolean saveLast = getIntent().getBooleanExtra("saveLast",false);
        boolean alwaysKeepOn = getIntent().getBooleanExtra("alwaysKeepOn",true);
        // Must run before setContentView, because window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_dash);

        mWebView=(WebView)findViewById(R.id.dashwebview);
        WebView.setWebContentsDebuggingEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new SavingWebViewClient( editor,getWindow(), alwaysKeepOn));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Creating the sync manager singleton here is required before onResume and onPause call
        // getInstance().
        CookieSyncManager.createInstance(mWebView.getContext()).sync();

        myJavaScriptInterface = new JavaScriptInterface(this);
        // Page scripts reach this object as the global GarbeToMobile. Only methods marked
        // @JavascriptInterface are exposed.
        mWebView.addJavascriptInterface(myJavaScriptInterface,"GarbeToMobile");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every request from this WebView carries this fixed user agent instead of the default
        // one.
        webSettings.setUserAgentString("GarbeTo.Mobile");
        // Pins page text at 100% so the system font size setting does not rescale the page.
        webSettings.setTextZoom(100);

        // When the value matches none of the three options, the orientation requested by the
        // activity is left unchanged.
        String orientation = getIntent().getStringExtra("orientation");
        if(orientation.equals("Automatic")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if(orientation.equals("Landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if(orientation.equals("Landscape Reversed")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        String baseUrl = "http://"+serverip+":"+serverport+"/";

        //restore last url if same server
        String lastUrl = sharedPref.getString("lastURL",null);
        // A saved URL is reused only if it starts with the current base URL, so a dashboard saved
        // for port 9090 is ignored when connecting on port 8080.
        if(lastUrl!=null && lastUrl.startsWith(baseUrl) && saveLast)
            mWebView.loadUrl(lastUrl);
        else
            mWebView.loadUrl(baseUrl+"?appVersion=1.2");
    }


    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Both navigation hooks funnel into saveUrl, so the screen flag and saved URL follow every
     * page the WebView shows.
     */
    class SavingWebViewClient extends WebViewClient {

        SharedPreferences.Editor mPreferencesEditor;
        Window mWindow;
        boolean mAlwaysKeepOn;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            saveUrl(url);

            // Returning false lets the WebView load the URL itself after it has been recorded.
            return false;
        }

        /**
         * Dashboard URLs always keep the screen on and are saved; other pages keep the screen on
         * only when mAlwaysKeepOn is set.
         */
        void saveUrl(String url) {
            if(url.contains("/Dash") || url.contains("/remotecontrolleddash") )
            {
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mPreferencesEditor.putString("lastURL", url);
                mPreferencesEditor.commit();
                mPreferencesEditor.apply();
            }
            else {
                if(!mAlwaysKeepOn)
                    mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        /**
         * Also needed because loads started by loadUrl from the app do not pass through
         * shouldOverrideUrlLoading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            saveUrl(url);
        }

        SavingWebViewClient(SharedPreferences.Editor preferencesEditor, Window window, boolean alwaysKeepOn) {
            mPreferencesEditor=preferencesEditor;
            mWindow = window;
            mAlwaysKeepOn = alwaysKeepOn;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, since dialogs or swipes bring the system bars back;
        // sticky mode lets swiped-in bars hide again by themselves.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public class JavaScriptInterface {
        DashActivity mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(DashActivity c) {
            mContext = c;
        }

        /** Navigate back to the server home page */
        @JavascriptInterface
        public void showToast(String webMessage) {
            // Bridge methods are called on a background thread, while WebView methods must run on
            // its UI thread, so the load is posted there.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("http://" + serverip + ":" + serverport + "/");
                }
            });
        }

        /** Report the control set name to the web page */
        @JavascriptInterface
        public String getControlSet() {
            // Always answers with the same fixed name, whatever page asks.
            return "MobileApp";
        }
    }
}
