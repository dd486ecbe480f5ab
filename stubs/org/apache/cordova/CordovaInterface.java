// Stand-in for Apache Cordova's Android framework (the host program that loads this plug-in):
// only what the plug-in calls and the host needs to run it.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    Activity getActivity();

    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
