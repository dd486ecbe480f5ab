/*
 * Each test gets a fresh Robolectric Activity and plug-in from startHost, then drives jobs through
 * execute. execute records every result the plug-in sends in results, in PluginResult's text form,
 * and returns only after the main looper has been idled.
 */
package com.Renvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

// Does Cordova's part: an Activity, the host's CordovaInterface over it, and execute("Page1", …) on a bridge thread.
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    protected Activity activity;
    protected CordovaInterfaceImpl cordova;
    protected CustomPlugin plugin;
    // each result that reached the caller, as "STATUS" or "STATUS: message"
    protected final List<String> results = new ArrayList<>();

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        plugin = new CustomPlugin();
        // Must be set before any execute call, since the plug-in reaches the activity and
        // startActivityForResult only through this field.
        plugin.cordova = cordova;
    }

    // Cordova calls execute on its bridge thread, not the UI thread
    protected boolean execute(String action, String... args) throws Exception {
        // The arguments become a JSON array of strings, so a job receives "1" as text, never as a
        // number.
        FutureTask<Boolean> call = new FutureTask<>(() -> plugin.execute(action, new JSONArray(Arrays.asList(args)),
                new CallbackContext(result -> results.add(result.toString()))));
        new Thread(call, "bridge").start();
        // Blocks until execute returns on the bridge thread. An exception it throws surfaces as an
        // ExecutionException and fails the test.
        boolean handled = call.get();
        // Runs the work the job queued on the main thread, such as dialogs, toasts and started
        // activities, before the test looks for it.
        idle();
        return handled;
    }

    protected boolean page1(String... args) throws Exception {
        return execute("Page1", args);
    }

    protected static void idle() {
        // Runs every task now due on Robolectric's main looper. Tests call it again after clicks
        // whose handlers post further work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
