/*
 * Hosts a Capacitor web view and gives page scripts a JavaScript object named JsJavaBridge,
 * through which they can read the Firebase Cloud Messaging token, show toasts, close the activity
 * and trigger a call back into page JavaScript. onCreate registers the bridge, starts an
 * asynchronous token fetch and, on Android 15 and later, applies the system bar insets as margins.
 * The token fetch stores its result in a static field that the bridge reads.
 */
package ru.milanix.dev;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    private static String FirebaseToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new JsJavaBridge(webView), "JsJavaBridge");
        logRegToken();
        fixPaddingAndroid15(webView);
    }

    // On Android 15+ applies the system bar insets as margins of the given view.
    public void fixPaddingAndroid15(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        final View decorView = getWindow().getDecorView();
        // Posting defers the read until the decor view has been attached, when root insets become
        // available. If getRootWindowInsets still returns null, the margins are left unchanged.
        decorView.post(()-> {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                    if (insets != null) {
                        // The cast requires the web view's parent layout to supply
                        // MarginLayoutParams.
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                        layoutParams.bottomMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                        layoutParams.leftMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
                        layoutParams.rightMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;
                        // Reassigning the params makes the view request a new layout with the
                        // changed margins.
                        view.setLayoutParams(layoutParams);
                    }
                });
    }


    private void logRegToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Until a fetch succeeds, getFirebaseToken returns the field's initial
                        // value.
                        FirebaseToken = task.getResult();

                        Log.d(TAG, "FCM Registration token received");
                    }
                });
    }

    public void runtimeEnableAutoInit() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public class JsJavaBridge {

        private final WebView webView;

        public JsJavaBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public String getFirebaseToken() {
            return FirebaseToken;
        }

        @JavascriptInterface
        public void sendToJava(String text) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            Log.d(TAG, text);
        }

        @JavascriptInterface
        public void onFinishActivity() {
            // The bridge is an inner class, so this call closes the enclosing MainActivity.
            finish();
        }

        @JavascriptInterface
        public void onError(String text) {
            throw new Error(text);
        }

        @JavascriptInterface
        public void callWebJS() {
            // evaluateJavascript must run on the UI thread. Bridge calls arrive on a background
            // thread, so the work is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Calls the page's global callJsFunction with the string 'from native'. The
                    // callback receives the returned value encoded as JSON.
                    webView.evaluateJavascript(
                            "javascript:callJsFunction(" + "'from native'" + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.i(TAG, "js returned the result: " + s);
                                }
                            }
                    );
                }
            });
        }
    }

}
