/*
 * Runs the plug-in's execute once from the command line under Robolectric, then prints what came
 * of it. The order matters: the result callbacks print as they arrive, then the value execute
 * returned, then the title of the last alert dialog, then the action of the first activity
 * started. The dialog and activity can only be read after the main looper has been idled.
 */
package com.Renvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.FutureTask;

// The start: does Cordova's part for one call of the app's JavaScript, under Robolectric.
// mvn -q test -Dtest=Start -Dargs='["shareMsg","Hello","Share via"]'
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomPlugin plugin = new CustomPlugin();
        plugin.cordova = new CordovaInterfaceImpl(activity);

        // The first element names the job and the rest are its arguments. Without -Dargs the run
        // shows the exit question.
        JSONArray args = new JSONArray(System.getProperty("args", "[\"verifyExit\",\"en\"]"));
        // Cordova calls execute on its bridge thread, not the UI thread
        FutureTask<Boolean> call = new FutureTask<>(() ->
                plugin.execute("Page1", args, new CallbackContext(result -> System.out.println("result: " + result))));
        new Thread(call, "bridge").start();
        // Blocks until execute has returned on the bridge thread. If execute throws, the exception
        // comes back wrapped in an ExecutionException and ends the run.
        boolean handled = call.get();
        // Runs the work execute queued on the main thread, so any dialog, toast or started
        // activity exists before it is looked for below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("execute returned " + handled);

        // Null when no dialog was shown. The instanceof test skips both null and dialogs that are
        // not alerts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
        }
        // Null when the job started no activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction());
        }
    }
}
