/*
 * Robolectric tests that start MainActivity from the app's launcher intent and check its Capacitor
 * bridge WebView, the JavaScript interface registered as "JsJavaBridge", the Firebase token fetch
 * begun in onCreate, auto-init and system-bar margins. Each test builds its activity through
 * launch() and chooses how far to drive the lifecycle. Token tests pump the main looper with
 * awaitTokenFetch until a log line mentioning FCM appears. After each test, clearFirebase resets
 * Firebase's static state so the next test starts as a fresh process would.
 */
package ru.milanix.dev;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.File;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Firebase keeps static state that a new process would not have. */
    @After
    public void clearFirebase() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // The method is not public, so it is reached by reflection and invoked on null as a static
        // method.
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
    }

    /** Does the host's part (the device's WebView, Firebase's provider) and builds the launcher activity. */
    private ActivityController<MainActivity> launch() {
        // Registers a WebView package and version so code that asks for the current WebView
        // package finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Robolectric does not run content providers on its own, so Firebase's init provider is
        // set up before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Using the launcher intent checks that the manifest routes the launcher to MainActivity.
        Intent launcher = getApplication().getPackageManager().getLaunchIntentForPackage("ru.milanix.dev");
        // Only builds the controller; callers call setup() or create() themselves.
        return Robolectric.buildActivity(MainActivity.class, launcher);
    }

    private static MainActivity.JsJavaBridge bridgeOf(MainActivity activity) {
        // The bridge is taken from the interfaces registered on the WebView, so tests call its
        // methods directly, as page JavaScript would.
        return (MainActivity.JsJavaBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("JsJavaBridge");
    }

    /** Runs the main looper until onCreate's token fetch has logged its outcome. */
    private static ShadowLog.LogItem awaitTokenFetch() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, because the fetch finishes off the main
        // thread and idling alone may run before its result is posted.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                if (item.msg.contains("FCM")) {
                    return item;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the token fetch gave no outcome");
    }

    @Test
    public void startsFromTheLauncherWithoutErrors() throws InterruptedException {
        ActivityController<MainActivity> controller = launch().setup();
        MainActivity activity = controller.get();
        // Waiting lets the fetch's log line appear before the logs are checked, and leaves no
        // fetch running at teardown.
        awaitTokenFetch();
        assertEquals(MainActivity.class.getName(), controller.getIntent().getComponent().getClassName());
        assertSame(activity.findViewById(com.getcapacitor.android.R.id.webview), activity.getBridge().getWebView());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only entries tagged Capacitor must be below ERROR.
            assertTrue(item.tag + ": " + item.msg, !item.tag.startsWith("Capacitor") || item.type < Log.ERROR);
        }
    }

    @Test
    public void bridgeServesThePage() {
        MainActivity activity = launch().setup().get();
        MainActivity.JsJavaBridge bridge = bridgeOf(activity);

        bridge.callWebJS();
        // Runs anything callWebJS posted to the main looper before the last evaluated script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:callJsFunction('from native')",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());

        bridge.sendToJava("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals("hello")));

        // onError must surface its message as a thrown Error carrying the same text.
        assertEquals("broken", assertThrows(Error.class, () -> bridge.onError("broken")).getMessage());

        bridge.onFinishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnsTheTokenTheSdkHolds() throws Exception {
        // This file and the preference entry give the SDK a stored token to return without a
        // network fetch.
        new File(getApplication().getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        getApplication().getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|123456789012|*", "{\"token\":\"held-token\",\"appVersion\":\"1\",\"timestamp\":"
                        + System.currentTimeMillis() + "}")
                .commit();
        // create() is enough, since the fetch starts in onCreate, and a DEBUG outcome marks
        // success.
        MainActivity activity = launch().create().get();
        assertEquals(Log.DEBUG, awaitTokenFetch().type);
        assertEquals("held-token", bridgeOf(activity).getFirebaseToken());
    }

    @Test
    public void failedTokenFetchWarnsAndKeepsTheToken() throws InterruptedException {
        // With no stored token the fetch fails here, so a WARN outcome is expected.
        MainActivity activity = launch().create().get();
        // The token is static: it stays as it was before this fetch ("" in a fresh process).
        String before = bridgeOf(activity).getFirebaseToken();
        assertEquals(Log.WARN, awaitTokenFetch().type);
        assertEquals(before, bridgeOf(activity).getFirebaseToken());
    }

    @Test
    public void enablesAutoInit() {
        MainActivity activity = launch().create().get();
        // Auto-init is switched off first so the assertion can only pass if runtimeEnableAutoInit
        // turned it back on.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        activity.runtimeEnableAutoInit();
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void fitsTheWebViewUnderTheSystemBars() {
        ActivityController<MainActivity> controller = launch().create();
        WebView webView = controller.get().getBridge().getWebView();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // Non-zero margins set before start() show that the insets handling replaced them.
        params.setMargins(7, 7, 7, 7);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        Insets bars = ViewCompat.getRootWindowInsets(webView).getInsets(WindowInsetsCompat.Type.systemBars());
        // Each margin must equal the system-bar inset on that side.
        assertArrayEquals(new int[] {bars.left, bars.top, bars.right, bars.bottom},
                new int[] {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin});
    }
}
