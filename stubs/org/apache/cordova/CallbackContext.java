// Stand-in for Apache Cordova's Android framework (the host program that loads this plug-in):
// only what the plug-in calls and the host needs to run it.
package org.apache.cordova;

// Each result goes to whoever made the call, until one that does not keep the callback finishes it.
public class CallbackContext {

    public interface Receiver {
        void onResult(PluginResult result);
    }

    private final Receiver receiver;
    private boolean finished;

    public CallbackContext(Receiver receiver) {
        this.receiver = receiver;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        if (finished) {
            LOG.d("CallbackContext", "Attempted to send a second callback: " + pluginResult);
            return;
        }
        finished = !pluginResult.getKeepCallback();
        receiver.onResult(pluginResult);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    /**
     * The number is sent as a string here, whereas Cordova's success(int) sends a numeric result.
     */
    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(message)));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
