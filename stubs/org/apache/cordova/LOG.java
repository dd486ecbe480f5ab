// Stand-in for Apache Cordova's Android framework (the host program that loads this plug-in):
// only what the plug-in calls and the host needs to run it.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void d(String tag, String message) {
        // Always logs, whereas Cordova's LOG.d first checks its log level.
        Log.d(tag, message);
    }
}
