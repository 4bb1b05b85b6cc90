/*
 * Shows a web page in a WebView under a toolbar with a back button and a title. It is started
 * through open(), which passes the title and url as intent extras. onCreate sets up the WebView in
 * a fixed order: settings first, then a client that lets only http and https navigation through
 * and cancels on SSL errors, then a chrome client that grants page audio capture only when the app
 * already holds both audio permissions and otherwise asks the user. Only after that does it load
 * the url. onRequestPermissionsResult reports refusals with a toast, and onDestroy detaches and
 * destroys the WebView.
 */
package com.getui.ai.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.getui.ai.R;
import com.getui.ai.util.AiLogger;

public class GTAgentWebActivity extends Activity implements View.OnClickListener {

    /**
     * A page's audio capture is granted only when every entry here is granted to the app. The same
     * array is passed to requestPermissions with request code 100.
     */
    private static final String[] audioPermissions = new String[] {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
    };

    private WebView webView;
    private ImageView backButton;
    private TextView titleView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gtagent_activity_web);
        webView = findViewById(R.id.webView);
        backButton = findViewById(R.id.toolbar_back);
        titleView = findViewById(R.id.toolbar_title);

        backButton.setOnClickListener(this);

        // If any setup step throws, the activity calls finish(); the loading steps further down in
        // onCreate still run afterwards.
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);
            webView.setWebViewClient(new WebViewClient());
            // If access is not required, it is recommended to disable it
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(true);
            // Various cache configuration information, which you can discover for yourself
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            // With LOAD_NO_CACHE and clearCache(true), each load goes to the network, and
            // previously cached content, including disk files, is cleared.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDatabaseEnabled(false);
            webView.clearCache(true);
            // Lets page audio and video start playing without a user tap, which a voice page that
            // begins recording or playback on its own needs.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setGeolocationEnabled(true);
        // An https page may not load any http subresource under this mode.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload is used on API 24 and later. Returning false lets the WebView load
                // the URL itself. Returning true marks the URL as handled, so any other scheme is
                // dropped: for example, "tel:123" only logs and nothing opens.
                String url = request.getUrl().toString();
                // Allow navigation for http and https protocols
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false; // Allow the WebView to load the URL
                } else {
                    // Log or handle other protocols as needed
                    Log.d("WebViewActivity_TAG", "shouldOverrideUrlLoading: " + url);
                    return true; // Prevent WebView from navigating to custom URLs
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("WebViewActivity_TAG", "Error: " + error + ", URL: " + request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("WebViewActivity_TAG", "Page loaded: " + url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() aborts the load, so a page with a certificate error is never shown.
                handler.cancel(); // Cancel the SSL request
                Log.e("WebViewActivity_TAG", "SSL Error: " + error.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Allow navigation for http and https protocols
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // This is the older String-based overload. For http(s) it loads the URL into
                    // the same view and returns true, which has the same visible result as
                    // returning false in the newer overload.
                    view.loadUrl(url);
                    return true;
                } else {
                    // Log or handle other protocols as needed
                    Log.d("WebViewActivity", "shouldOverrideUrlLoading2: " + url);
                    return true; // Prevent WebView from navigating to custom URLs
                }
            }
        });
            webView.setWebChromeClient(new WebChromeClient() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    try {
                        String[] requestedResources = request.getResources();
                        // The method returns as soon as it meets an audio capture resource.
                        // Requests that contain no audio capture, such as video only, fall through
                        // to super, which denies them by default.
                        for (String requestedResource : requestedResources) {
                            // Handle different permissions here
                            if (requestedResource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                                // Check permissions for audio capture
                                PackageManager pm = getPackageManager();
                                boolean allPermissionsGranted = true;
                                for (String audioPermission : audioPermissions) {
                                    // Checks the grant state of this app's own package. One
                                    // missing permission is enough to stop the loop.
                                    if (pm.checkPermission(audioPermission, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                                        allPermissionsGranted = false;
                                        break;
                                    }
                                }

                                if (allPermissionsGranted) {
                                    // Only audio capture is granted, even if the same request
                                    // listed more resources.
                                    request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // On M and later the system dialog opens. Its answer
                                        // arrives asynchronously in onRequestPermissionsResult
                                        // with code 100.
                                        requestPermissions(audioPermissions, 100);
                                    } else {
                                        // Below M, permissions are fixed at install time. The
                                        // results are read directly and passed to the same result
                                        // handler, so a refusal still shows the toast.
                                        int[] grantResults = new int[audioPermissions.length];
                                        PackageManager packageManager = getPackageManager();
                                        String packageName = getPackageName();

                                        int permissionCount = audioPermissions.length;
                                        for (int i = 0; i < permissionCount; i++) {
                                            grantResults[i] = packageManager.checkPermission(audioPermissions[i], packageName);
                                        }
                                        onRequestPermissionsResult(100, audioPermissions, grantResults);
                                    }
                                    // The current request is denied in both branches. The page has
                                    // to ask again once the user has granted the permissions.
                                    request.deny(); // Optionally deny the request while waiting for user response
                                }
                                return; // Exit after handling the audio capture request
                            }
                        }
                    } catch (Exception ee) {
                        // After a failure is logged, control falls through to super, which denies
                        // the request.
                        AiLogger.logWarning("onPermissionRequest", ee);
                    }
                    super.onPermissionRequest(request); // Call super for other permissions
                }
            });
            // 防越权漏洞
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            // Removes objects that older system WebViews inject under these names so that page
            // scripts cannot call them. The call has no effect when no such object exists.
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Throwable thr){
            thr.printStackTrace();
            finish();
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        Log.d("WebViewActivity", "url: " + url + " title: " + title);
        titleView.setText(title);

        // 指定 ua
        if (TextUtils.isEmpty(title)) {
            // The "; geseek/Android" suffix is appended only when no title was passed.
            // TextUtils.isEmpty treats both null and "" as empty, so open(ctx, null, url) and
            // open(ctx, "", url) both get the suffix.
            String userAgentString = webView.getSettings().getUserAgentString() + "; geseek/Android";
            webView.getSettings().setUserAgentString(userAgentString);
        }
        try {
            // If the load throws, the activity closes instead of showing an empty page.
            webView.loadUrl(url);
        } catch (Throwable th) {
            th.printStackTrace();
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so every permission result is handled here. A single
        // non-granted entry shows the toast once. An empty grantResults, as when the dialog is
        // interrupted, shows nothing.
        boolean permissionDenied = false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
                break;
            }
        }
        if (permissionDenied) {
            Toast.makeText(this, "请同意语音录入权限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // The WebView is detached from its parent before destroy() releases it, and the field
            // is then cleared. Any error here, such as a null webView after a failed
            // setContentView, is only printed, so super.onDestroy() always runs.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (null != parent) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context, start
     * this activity.
     */
    public static void open(Context context, String title, String url) {
        Intent intent = new Intent(context, GTAgentWebActivity.class);
        intent.putExtra("title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
