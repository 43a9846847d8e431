/*
 * Hosts a single web page in a full-screen WebView and connects the page's microphone requests to
 * the Android RECORD_AUDIO permission. onCreate configures the WebView, then either loads the page
 * at once or first asks for the mic permission; the launcher result loads the page whether or not
 * it was granted. When the page asks for media, the WebChromeClient accepts only requests whose
 * origin has the target URL's scheme, host and port, and grants audio capture alone. While the
 * system dialog is open, that web request waits in pendingWebPermissionRequest. A JavaScript
 * snippet injected at page start and page finish makes navigator.permissions.query report
 * microphone and camera as granted.
 */
package com.lorlanex.aiteacher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public class WebActivity extends AppCompatActivity {

    private static final String TAG = "WebActivity";
    private static final String TARGET_URL = "https://app.example/tutor_web_app_3/index.php?app=socket";


    private WebView webView;
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * Set by loadPage before loading, so the permission result callback loads the page only if
     * onCreate has not already done so.
     */
    private boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webView);
        configureWebView();

        // Without the permission, loading waits for the dialog result; the launcher callback loads
        // the page in both outcomes.
        if (!hasMicPermission()) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        } else {
            loadPage();
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. A web request held by onPermissionRequest gets audio if
     * the user approves and is denied if the user refuses; either way it is then cleared, and the
     * page is loaded if it has not been.
     */
    private final ActivityResultLauncher<String> micPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    if (pendingWebPermissionRequest != null) {
                        grantAudioOnly(pendingWebPermissionRequest);
                        pendingWebPermissionRequest = null;
                    }
                    if (!pageLoaded) loadPage();
                } else {
                    if (pendingWebPermissionRequest != null) {
                        pendingWebPermissionRequest.deny();
                        pendingWebPermissionRequest = null;
                    }
                    // The long toast tells the user how to enable the microphone in system
                    // settings, and the page still loads afterwards.
                    Toast.makeText(this,
                            "Mic permission ke bina AI Teacher voice kaam nahi karega.\n"
                                    + "Settings > Apps > AI Teacher > Permissions me jaakar Microphone allow karein.",
                            Toast.LENGTH_LONG).show();
                    if (!pageLoaded) loadPage();
                }
            });

    private void loadPage() {
        pageLoaded = true;
        webView.loadUrl(TARGET_URL);
    }

    private boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Matches only when the scheme and host (ignoring case) and the port equal those of
     * TARGET_URL. Uri.getPort returns -1 when no port is written, so an origin with an explicit
     * :443 does not match a target without one. A null origin returns false, and the request is
     * then denied.
     */
    private static boolean isAppOrigin(Uri origin) {
        if (origin == null) return false;
        Uri target = Uri.parse(TARGET_URL);
        return target.getScheme().equalsIgnoreCase(origin.getScheme())
                && target.getHost().equalsIgnoreCase(origin.getHost())
                && target.getPort() == origin.getPort();
    }

    /**
     * Grants only audio capture, even when the request listed other resources. If the grant
     * throws, the error is logged and the request is not denied.
     */
    private void grantAudioOnly(PermissionRequest request) {
        try {
            request.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            Log.d(TAG, "Granted AUDIO_CAPTURE to " + request.getOrigin());
        } catch (Exception e) {
            Log.e(TAG, "Grant failed", e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // USB debugging: chrome://inspect

        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Mixed content allow
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {
            // Page shuru hote hi polyfill inject (DOM se pehle)
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Installs the permissions.query override as early as possible. onPageFinished
                // runs it again; the second run wraps the first override, which still passes other
                // permission names on to the browser's own query.
                view.evaluateJavascript(PERMISSIONS_POLYFILL_JS, null);
            }

            // Page load hone ke baad bhi dobara chalao (belt + braces)
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.evaluateJavascript(PERMISSIONS_POLYFILL_JS, null);
                Log.d(TAG, "Page loaded: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Saari navigation webview mein rakho — app nahi chhodenge
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread, because this path may launch the system permission
                // dialog and it writes pendingWebPermissionRequest.
                runOnUiThread(() -> {
                    Log.d(TAG, "Web permission request from " + request.getOrigin()
                            + " : " + Arrays.toString(request.getResources()));

                    if (!isAppOrigin(request.getOrigin())) {
                        request.deny();
                        return;
                    }

                    // The first audio-capture entry decides the whole request: for [VIDEO_CAPTURE,
                    // AUDIO_CAPTURE], only audio is granted. A request with no audio entry falls
                    // through to deny. Only one request is held at a time.
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                            if (hasMicPermission()) {
                                grantAudioOnly(request);
                            } else {
                                pendingWebPermissionRequest = request;
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                            }
                            return;
                        }
                    }
                    // Audio ke alawa kuch pucha toh deny
                    request.deny();
                });
            }

            // OPTIONAL: JS console logs Android Logcat me
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "JS Console [" + cm.messageLevel() + "]: " + cm.message()
                        + " @" + cm.sourceId() + ":" + cm.lineNumber());
                // Returning true marks the message as handled once it has been logged here.
                return true;
            }
        });
    }

    // Back button: pehle pichle page par jao, warna app exit kare
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // App kill hone par webview memory se saaf
        if (webView != null) {
            // The WebView is switched to about:blank so it stops showing the current page before
            // it is destroyed.
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The injected script makes query resolve to state 'granted' for the names microphone or
     * camera. Other names go to the browser's own query when one exists; if none exists, they also
     * resolve to 'granted'. It creates navigator.permissions when absent, so page code can call
     * query without checking first. Errors are only logged to the console.
     */
    private static final String PERMISSIONS_POLYFILL_JS =
            "(function(){"
                    + "  try {"
                    + "    if (!navigator.permissions) { navigator.permissions = {}; }"
                    + "    var origQuery = navigator.permissions.query ? navigator.permissions.query.bind(navigator.permissions) : null;"
                    + "    navigator.permissions.query = function(p){"
                    + "      if (p && (p.name === 'microphone' || p.name === 'camera')) {"
                    + "        return Promise.resolve({ state: 'granted', status: 'granted', onchange: null });"
                    + "      }"
                    + "      if (origQuery) { return origQuery(p); }"
                    + "      return Promise.resolve({ state: 'granted', onchange: null });"
                    + "    };"
                    + "    console.log('[AndroidApp] permissions.query polyfill installed');"
                    + "  } catch(e) { console.log('[AndroidApp] polyfill error: ' + e); }"
                    + "})();";
}
