package com.Renvovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.mterp.printcheque.R;
import com.mterp.printcheque.Utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class TcpPrintTest extends PluginTestBase {

    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    @Test
    public void tcpIpAlertSendsTheDecodedImageToThePrintReceiver() throws Exception {
        // the print receiver stand-in, on this machine
        Process receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "printreceiver.PrintReceiver", received.getRoot().getPath()).start();
        try {
            // Waits for the receiver's first printed line, which comes only after its port is
            // bound, so the send cannot arrive too early.
            new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
            byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
            // NO_WRAP keeps the base64 text free of line breaks, so the field holds the whole data
            // URI unchanged.
            String data = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);

            page1("tcpIpAlert", data);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is expected to show the device's IPv4 address exactly as Utils reports
            // it.
            assertEquals(Utils.getIPAddress(true), ((TextView) dialog.findViewById(R.id.txtDeviceIp)).getText().toString());
            assertEquals(data, ((EditText) dialog.findViewById(R.id.edt_send_message)).getText().toString());
            ((EditText) dialog.findViewById(R.id.EdtServerIp)).setText("127.0.0.1");
            dialog.findViewById(R.id.btn_send).performClick();

            File[] files = {};
            // Polls every 100 ms for up to 10 seconds. The receiver writes a .part file and
            // renames it, so a .dat file appears only once it is complete.
            for (long end = System.currentTimeMillis() + 10000; files.length == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
                files = received.getRoot().listFiles((dir, name) -> name.endsWith(".dat"));
            }
            assertEquals(1, files.length);
            // Equal bytes show the job decoded the base64 before sending, rather than sending the
            // text.
            assertArrayEquals(image, Files.readAllBytes(files[0].toPath()));
            // The address sent to is expected to be stored under "serverIp" in the "cheqPrintAppS"
            // preferences.
            assertEquals("127.0.0.1", activity.getSharedPreferences("cheqPrintAppS", Context.MODE_PRIVATE).getString("serverIp", ""));

            dialog.dismiss();
            page1("tcpIpAlert", data);
            EditText server = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EdtServerIp);
            // The server field in the new dialog is filled from the saved preference.
            assertEquals("127.0.0.1", server.getText().toString());
        } finally {
            // Stops the receiver and waits up to 5 seconds for it to exit, so port 9002 is free
            // for a later run.
            receiver.destroy();
            receiver.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void networkSniffTaskListsTheReachableHostsOfTheLoopbackRange() throws Exception {
        // An inner class of the plugin, so it is built on the plugin instance. The test waits at
        // most 120 seconds for its text.
        String found = plugin.new NetworkSniffTask().execute("127.0.0.1").get(120, TimeUnit.SECONDS);
        // The whole report is the assertion message, so a failure shows what was found.
        assertTrue(found, found.contains("Host: localhost (127.0.0.1)"));
    }
}
