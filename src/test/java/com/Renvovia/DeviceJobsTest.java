/*
 * Tests the device-facing jobs that CustomPlugin's "Page1" action runs: reading a text file,
 * saving a CSV behind the unlocker check, camera, gallery and trace image picks, and sharing. Each
 * test first shapes Robolectric's device through shadows: granted permissions, installed packages,
 * a media-store provider and the external storage folder. It then calls page1 and checks the
 * dialogs, started intents, toasts, files and result strings that follow. A leading "NO_RESULT" in
 * the results shows the plug-in keeping the callback open before its real answer, and some jobs
 * send only one answer.
 */
package com.Renvovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DeviceJobsTest extends PluginTestBase {

    /**
     * Both storage permissions, in the order the plug-in is expected to request them.
     * assertArrayEquals compares order too.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The folder the jobs read and write in, as the file assertions show: cheques.txt, backup.csv
     * and _tracePics all resolve against it.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    // the media store as a device has it: the file path of each picked image
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the plug-in asks for. The single-value
            // row fits only a one-column projection; addRow throws if the counts differ. For
            // example, a URI ending in 7 yields the path "/sdcard/DCIM/picked-7.jpg".
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/DCIM/picked-" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void grant(String... permissions) {
        // Granting on the application shadow means permission checks made through the activity see
        // them as held.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Makes ACTION_IMAGE_CAPTURE resolve to an activity, so a lookup for a camera app finds one.
     * Also creates the public Pictures folder where the capture test expects the photo file.
     */
    private void installCameraAppAndPictures() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    private void assertPermissionDialog(String title, String message) {
        // Throws NullPointerException in the shadow calls if no alert dialog was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
    }

    private Intent chooserTarget(String title) {
        // Takes the next started activity off Robolectric's queue, so each chooser can be read
        // only once. It then returns the intent wrapped inside the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void loadProjectTextAnswersTheLinesOfTheFile() throws Exception {
        grant(STORAGE);
        storage.mkdirs();
        // The lines are separated by CRLF on purpose. The expected answer "first\nsecond\n" shows
        // each line rejoined with \n, including after the last.
        Files.write(new File(storage, "cheques.txt").toPath(), "first\r\nsecond".getBytes(StandardCharsets.UTF_8));
        page1("loadProjectText", "cheques.txt");
        page1("loadProjectText", "missing.txt");
        // Two calls give four results: each sends NO_RESULT first, then its answer. The missing
        // file answers "ERROR: Error..".
        assertEquals(Arrays.asList("NO_RESULT", "OK: first\nsecond\n", "NO_RESULT", "ERROR: Error.."), results);
    }

    @Test
    public void loadProjectTextWithoutPermissionAsksForItAndAnswersAnError() throws Exception {
        installCameraAppAndPictures();
        page1("loadProjectText", "cheques.txt");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertPermissionDialog("Permission not allowed", "Reclick Restore...");
        // Without permission, the error carries an empty message, and the same call requests the
        // storage permissions and shows the retry dialog.
        assertEquals(Collections.singletonList("ERROR: "), results);

        // the storage grant that comes back starts no camera
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        plugin.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveCsvInTheFreeVersionOffersTheUnlocker() throws Exception {
        grant(STORAGE);
        page1("saveCSV", "backup.csv", "a,b");
        // With storage granted but no unlocker package installed, nothing is written. The
        // paid-only dialog is shown instead.
        assertFalse(new File(storage, "backup.csv").exists());
        assertPermissionDialog("Feature for Paid version only", "do you want to buy unlocker ?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the store intent is recorded before it
        // is read.
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mterp.printcheque.unlocker", store.getDataString());
    }

    @Test
    public void saveCsvWithTheUnlockerWritesTheFileAndOpensIt() throws Exception {
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.mterp.printcheque.unlocker";
        unlocker.applicationInfo = new ApplicationInfo();
        unlocker.applicationInfo.packageName = unlocker.packageName;
        // Installs a package under the unlocker's name, which is what lets saveCSV go past the
        // paid-only dialog.
        shadowOf(activity.getPackageManager()).installPackage(unlocker);

        page1("saveCSV", "backup.csv", "a,b");
        // The first call, made without storage permission, requests it and asks for a retry
        // instead of writing.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertPermissionDialog("Permission not allowed", "Reclick Backup...");

        grant(STORAGE);
        // The test creates the folder itself before the second call writes into it.
        storage.mkdirs();
        page1("saveCSV", "backup.csv", "date,payee\n2026-03-05,Asha");
        File csv = new File(storage, "backup.csv");
        assertEquals("date,payee\n2026-03-05,Asha", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        // The toast text is "Done backup " followed by the file's full path as File prints it.
        assertEquals("Done backup " + csv, ShadowToast.getTextOfLatestToast());
        Intent open = chooserTarget("Open CSV file");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(csv), open.getData());
        assertEquals("text/csv", open.getType());
    }

    @Test
    public void galleryPickAnswersThePathTheMediaStoreGives() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        page1("getSelectTraceImage2", "1");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Argument "1" is expected to start ACTION_PICK with request code 200.
        assertEquals(200, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The result is delivered through cordova, not straight to the plugin.
        // CordovaInterfaceImpl passes it only to the plug-in that started the pick.
        cordova.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Arrays.asList("NO_RESULT", "OK: /sdcard/DCIM/picked-7.jpg"), results);
    }

    @Test
    public void cameraCaptureAsksPermissionThenMovesThePhotoIntoTracePics() throws Exception {
        installCameraAppAndPictures();
        page1("getSelectTraceImage2", "0");
        // Argument "0" without the CAMERA permission requests that permission and nothing else.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Only the permission request was started, so no capture is queued behind it.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(Manifest.permission.CAMERA);
        page1("getSelectTraceImage2", "0");
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The photo's target file comes from EXTRA_OUTPUT, which the plug-in chose inside
        // Pictures.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // Writes the bytes a camera app would have saved at EXTRA_OUTPUT.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});

        // The data intent is null, so the plug-in must find the photo by the path it chose itself,
        // not from the result.
        cordova.onActivityResult(100, Activity.RESULT_OK, null);
        String path = results.get(results.size() - 1).substring("OK: ".length());
        assertEquals(new File(storage, "_tracePics"), new File(path).getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        // The photo is expected to be moved, not copied: the same bytes sit under _tracePics and
        // the Pictures file is gone.
        assertFalse(photo.exists());
    }

    @Test
    public void permissionAnswerStartsTheCameraOrSaysItWasDenied() throws Exception {
        installCameraAppAndPictures();
        // Called straight on the plugin with request code 1 and no earlier page1. A denial shows a
        // toast and starts nothing; a grant starts the capture.
        plugin.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to get camera image...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        plugin.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void traceResultAnswersItsPathUnderTracePics() throws Exception {
        page1("getSelectTraceImage2", "2");
        // A trace result with code 300 carries only a file name in its "result" extra. The answer
        // is that name placed under the storage folder's _tracePics.
        plugin.onActivityResult(300, Activity.RESULT_OK, new Intent().putExtra("result", "trace_1.png"));
        assertEquals(Arrays.asList("NO_RESULT", "OK: " + storage + "/_tracePics/trace_1.png"), results);
    }

    @Test
    public void shareMsgOpensAChooserOnTheText() throws Exception {
        assertTrue(page1("shareMsg", "Cheque printed", "Share via"));
        Intent send = chooserTarget("Share via");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Cheque printed", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing sends a single OK with no NO_RESULT before it.
        assertEquals(Collections.singletonList("OK"), results);
    }

    @Test
    public void shareMsgImgsSharesOneUriForEachNonEmptyLine() throws Exception {
        // Splitting on CRLF gives the two URIs plus an empty line. The empty line adds no URI, and
        // the trailing break adds none either.
        assertTrue(page1("shareMsgImgs", "content://media/1\r\n\r\ncontent://media/2\r\n", "Share images"));
        Intent send = chooserTarget("Share images");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("content://media/1"), Uri.parse("content://media/2")), uris);
        assertEquals(Collections.singletonList("OK"), results);
    }
}
