/*
 * Drives the app's real start on a Robolectric device and prints what happens, for a person to
 * read rather than to assert. It launches the launcher intent and lets three seconds of
 * main-looper time pass so the splash can start its next activity, which is launched as
 * MainActivity. It then sends each call from the calls system property on the nativeMethod
 * channel, with a Result that prints the answer. After each call it launches any activity of this
 * package that the call started and prints the rest.
 */
package com.mivaren.dramamaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start, with Robolectric as the device: the manifest's Application, the launcher activity, and
 * the MainActivity it opens; then it plays the Dart side, sending the calls in -Dcalls
 * ("method" or "method=argument", separated by ';'; shareweb takes a JSON object).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // A fixed Android ID, so the unid call prints the same value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2d9c1a7e3b4680");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher);
        // Three seconds covers the splash timer: the splash tests expect 800 ms without consent
        // and 3000 ms with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = (MainActivity) launch(shadowOf(app).getNextStartedActivity());
        for (String item : System.getProperty("calls", "").split(";")) {
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split("=", 2);
            // A call without '=' sends null. Splitting with limit 2 keeps any later '=' in the
            // argument, so shareweb={"end":"id=9"} stays one argument.
            Object argument = parts.length > 1 ? parts[1] : null;
            // An argument starting with '{' becomes a Map, because MethodCall.argument casts the
            // arguments to a Map to read keys.
            if (parts.length > 1 && parts[1].startsWith("{")) {
                Map<String, Object> map = new HashMap<>();
                JSONObject json = new JSONObject(parts[1]);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
                argument = map;
            }
            main.getFlutterEngine().getDartExecutor().send("com.mivaren.dramamaster/nativeMethod",
                    new MethodCall(parts[0], argument), printer(parts[0]));
            // Drains every activity the call started; ones in other packages, such as WeChat, are
            // only printed.
            for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  opened: " + opened + " " + opened.getExtras());
                if (opened.getComponent() != null && app.getPackageName().equals(opened.getComponent().getPackageName())) {
                    launch(opened);
                }
            }
            // Runs work the call posted before the next call is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("launched " + type.getSimpleName() + ": title \"" + activity.getTitle() + "\"");
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildAt(0) instanceof WebView) {
            System.out.println("  loads " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
        return activity;
    }

    private static MethodChannel.Result printer(String method) {
        System.out.println(method + ":");
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  answer: " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("  not implemented");
            }
        };
    }
}
