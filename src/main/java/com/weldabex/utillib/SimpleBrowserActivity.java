package com.weldabex.utillib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.weldabex.utillib.state.AppState;

import java.net.URI;
import java.net.URLDecoder;

public class SimpleBrowserActivity extends Activity {
    private String finishUrl = null;
    private String clearCookieNames = null;
    protected WebView webView;


    protected void  attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeManager.applyStyle2(this, false);
        super.onCreate(savedInstanceState);
        // When AppState.get() returns null and the app runs under the package checked here,
        // SpeakReferenceActivity is launched as a main activity and this activity finishes before
        // building any WebView.
        if (AppState.get() == null) {
            if ("com.weldabex.avar".equals(getApplicationContext().getPackageName())){
                Intent intent = Intent.makeMainActivity(new ComponentName("com.weldabex.avar", "com.weldabex.avar.SpeakReferenceActivity"));
                startActivity(intent);
                finish();
                return;
            }
        }
        setContentView(LayoutIds.simpleBrowser);
        webView = findViewById(R.id.webView);
        // WebView timers are global to all WebViews and onDestroy pauses them, so they are resumed
        // for this new instance.
        webView.resumeTimers();
        String uaString = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Mobile Safari/537.36";
        WebSettings ws = webView.getSettings();
        ws.setUserAgentString(uaString);
        ws.setJavaScriptEnabled(true);
        webView.setWebViewClient(new BrowserClient());
        Intent i = getIntent();
        if (i != null) {
            String url = i.getStringExtra("url");
            finishUrl = i.getStringExtra("finishUrl");
            clearCookieNames = i.getStringExtra("clearCookie");
            // With no url extra, nothing is loaded.
            if (url != null)
                webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent and switched to a blank, paused page before
            // destroy, so no page keeps running while it is torn down.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
            webView.clearHistory();
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.pauseTimers();
            webView.destroy();
        }
        webView = null;
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class BrowserClient extends WebViewClient
    {
        private void openMarketLink(WebView view, String url) {
            try {
                int indx = url.indexOf('=');
                if (indx > 0) {
                    String pname = url.substring(indx+1);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else
                    view.loadUrl(url);
            } catch (Exception ex) {
                // If no app handles the market intent, the original link loads in the WebView
                // instead.
                view.loadUrl(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page while names remain. With "*", the field becomes the
            // page's cookie string, so "a=1; b=2" splits into the names "a" and " b".
            if (clearCookieNames != null) {
                try {
                    CookieManager cm = CookieManager.getInstance();
                    // clear cookies; "*" means all cookies of this page
                    if ("*".equals(clearCookieNames))
                        clearCookieNames = cm.getCookie(url);
                    // A page without cookies has none to clear.
                    String[] cookieNames = clearCookieNames == null ? new String[0] : clearCookieNames.split(";");
                    String domain = new URI(url).getHost();
                    if(domain.startsWith("www.")) {
                        domain = domain.substring(4);
                    }
                    for (String cs : cookieNames) {
                        int indx = cs.indexOf('=');
                        if (indx > -1) cs = cs.substring(0, indx);
                        // Writing an empty value with an expiry in the past makes the cookie store
                        // drop that cookie.
                        cm.setCookie(url, cs + "=;path=/;domain="+domain+";expires=Sat, 01-Jan-2000 00:00:00 GMT" );
                    }
                    // Cookies are persisted before the activity closes. If any step throws, the
                    // exception is ignored and the activity stays open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) cm.flush();
                    else CookieSyncManager.createInstance(SimpleBrowserActivity.this).sync();
                    finish();
                } catch (Exception ignore) { }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // didCrash tells a renderer crash apart from the system reclaiming memory. Both cases
            // are logged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || detail.didCrash()) {
                Dialogs.logError(new Exception("SimpleBrowserActivity: The WebView rendering process crashed."));
            } else {
                Dialogs.logError(new Exception("SimpleBrowserActivity: System killed the WebView rendering process to reclaim memory."));
            }

            ViewParent parent = view.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(view);
                view.destroy();
            }

            finish();

            // Returning true tells the WebView that the loss was handled, so the app process is
            // not killed. The dead WebView is therefore removed and destroyed, and the activity
            // finishes.
            return true; // The app continues executing.
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) return false;
            // A URL starting with finishUrl sets RESULT_OK and finishes, but still falls through
            // to return false, so the WebView may begin loading it.
            if (finishUrl != null && url.startsWith(finishUrl)) {
                setResult(Activity.RESULT_OK);
                finish();   // success
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
                openMarketLink(view, url);
                return true;
            }
            else {
                try {
                    // Decoding exposes Play links inside encoded redirect URLs. In a decoded URL,
                    // the part from the Play prefix up to the first '&' is opened as a market
                    // link.
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (Exception ignore) { }
                final String mktUrl = "https://play.google.com/store/apps/details?id=";
                int indx = url.indexOf(mktUrl);
                if (indx > -1) {
                    String pkgUrl = url.substring(indx);
                    indx = pkgUrl.indexOf('&');
                    if (indx > -1)
                        openMarketLink(view, pkgUrl.substring(0, indx));
                    else
                        openMarketLink(view, pkgUrl);
                    return true;
                }
            }
            return false;
        }
    }

}
