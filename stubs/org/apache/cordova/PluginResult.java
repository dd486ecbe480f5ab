// Stand-in for Apache Cordova's Android framework (the host program that loads this plug-in):
// only what the plug-in calls and the host needs to run it.
package org.apache.cordova;

public class PluginResult {

    /**
     * Only three statuses here; Cordova's enum also has others, such as INVALID_ACTION and
     * JSON_EXCEPTION.
     */
    public enum Status { NO_RESULT, OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    // how the caller reads the result
    @Override
    public String toString() {
        return status + (message == null ? "" : ": " + message);
    }
}
