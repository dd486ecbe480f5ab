// Stand-in for Apache Cordova's Android framework (the host program that loads this plug-in):
// only what the plug-in calls and the host needs to run it.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

// The host's CordovaInterface over an Activity: the Activity hands its own onActivityResult here,
// and it goes on to the plug-in that started the activity.
public class CordovaInterfaceImpl implements CordovaInterface {

    private final Activity activity;
    private CordovaPlugin activityResultCallback;

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Here an earlier pending plug-in is silently replaced, whereas Cordova first sends it
        // RESULT_CANCELED.
        activityResultCallback = command;
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
