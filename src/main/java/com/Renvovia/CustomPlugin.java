package com.Renvovia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mterp.printcheque.R;
import com.mterp.printcheque.Utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova routes JavaScript calls to execute on one plugin instance, so the instance fields below
 * outlive a single call and link the dialogs, background threads and activity results back to the
 * last caller.
 */
public class CustomPlugin extends CordovaPlugin {

    /**
     * Text returned to JavaScript. Several sub-commands reset it to "", and the print dialog, file
     * load and CSV save overwrite it. The JSONException handler and the fall-through success send
     * whatever it holds at that moment.
     */
    String responseText = "";
    /**
     * Full path of the current image. createImageFile sets it when a capture file is made, and
     * onActivityResult rewrites it before reporting it for codes 100, 200 and 300.
     */
    String selectedImagePath = "";
    /**
     * Target file name inside _tracePics. createImageFile builds it from the timestamp prefix plus
     * ".jpg", and result code 300 takes it from the returned intent.
     */
    String selectedImageName = "";
    /**
     * Name of the private SharedPreferences file where the TCP dialog remembers the last server
     * address under the key "serverIp".
     */
    String MyPREFERENCES = "cheqPrintAppS";

    String base64EncodedPublicKey =  "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * File URI of the pending camera capture, set in takePicture at the same time EXTRA_OUTPUT is
     * set.
     */
    private Uri imageUri;

    /**
     * Replaced on every execute call; dialog buttons and onActivityResult answer whichever
     * callback is stored when they run.
     */
    public CallbackContext callbackContext;

    /**
     * Set when the TCP dialog is inflated.
     */
    TextView txtAllList;
    /**
     * Date field of the print-options dialog, kept as a field so the date listener can write the
     * picked date back into it.
     */
    EditText EdtChqDate ;
    /**
     * Created on first use by showMyDateDialog; the date listener writes the picked day into it,
     * so the picker reopens on that day when the field is empty.
     */
    Calendar mCalendar;

    /**
     * Only "Page1" is handled; any other action returns false, which Cordova reports as an invalid
     * action. Inside "Page1", recognised sub-commands return true, and an unknown one falls
     * through to success(responseText).
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        // Stored first so helpers that run after this call returns (dialogs, threads, activity
        // results) can still reach this caller.
        this.callbackContext = callbackContext;

        if(action.equals("Page1")) {

            try {

                // args[0] names the sub-command and args[1..] carry its data; a missing index
                // makes getString throw JSONException, which the catch below reports as an error.
                if (args.getString(0).equals("verifyExit")) {

                    String lang = args.getString(1);

                    // Dialogs must be built and shown on the UI thread, so each dialog is wrapped
                    // in a Runnable posted through runOnUiThread.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity());
                            alert.setTitle("Exit Application ?");
                            alert.setMessage("Click yes to exit!");
                            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Only "Yes" answers the callback; "No" just closes the dialog
                                    // and JavaScript gets no reply for that call.
                                    callbackContext.success("Yes");

                                }
                            });
                            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            alert.create().show();
                        }
                    };
                    cordova.getActivity().runOnUiThread(runnable);

                    return true;

                }
                else if (args.getString(0).equals("optJson")) {
                    String _optJson = args.getString(1);

                    // Sending NO_RESULT with keepCallback leaves the JavaScript callback open, so
                    // the Print button in alertLoadOptJson can deliver the edited JSON later.
                    responseText = "";
                    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                    r.setKeepCallback(true);
                    callbackContext.sendPluginResult(r);

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after execute has returned; the dialog answers through the
                            // callbackContext field, not the local parameter.
                            alertLoadOptJson(_optJson);
                        }
                    });

                    return true;

                }
                else if (args.getString(0).equals("tcpIpAlert")) {
                    // May carry a data-URL prefix; the Send button strips everything up to the
                    // first comma before decoding.
                    String b64Data = args.getString(1);

                    responseText = "";
                    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                    r.setKeepCallback(true);
                    callbackContext.sendPluginResult(r);

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertLoadTcpIp(b64Data);
                        }
                    });

                    return true;

                }
                else if (args.getString(0).equals("loadProjectText")) {
                    String fileName = args.getString(1);

                    responseText = "";
                    // The file name is resolved against the external storage root.
                    String dirPath = Environment.getExternalStorageDirectory().toString();

                    // Both read and write permission must be granted before the file is read;
                    // otherwise the user is asked and told to try again.
                    int pReadBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    int pWriteBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // if it's already granted - Restore it
                    if (pReadBk == PackageManager.PERMISSION_GRANTED && pWriteBk == PackageManager.PERMISSION_GRANTED) {
                        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                        r.setKeepCallback(true);
                        callbackContext.sendPluginResult(r);

                        doLoadProjectText(dirPath, fileName);
                    } else {
                        // ask permission
                        ActivityCompat.requestPermissions(cordova.getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                2);

                        // requestPermissions returns before the user answers, so this re-check
                        // reflects the state at the moment of the request; it only chooses the
                        // dialog title.
                        pReadBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        pWriteBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        final boolean granted = pReadBk == PackageManager.PERMISSION_GRANTED && pWriteBk == PackageManager.PERMISSION_GRANTED;
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity());
                                if (granted) {
                                    alert.setTitle("Permission allowed");
                                }
                                else {
                                    alert.setTitle("Permission not allowed");
                                }
                                alert.setMessage("Reclick Restore...");
                                alert.setCancelable(false);
                                alert.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                alert.create().show();
                            }
                        });

                        // Closes the callback with an error carrying responseText, which was reset
                        // to "" above.
                        callbackContext.error(responseText);
                    }

                    return true;

                }
                else if (args.getString(0).equals("saveCSV")) {
                    // save csv
                    String filename = args.getString(1);
                    String exportData = args.getString(2);

                    // The export runs only when the unlocker package is installed and enabled (see
                    // appInstalledOrNot); otherwise a dialog offers its store page.
                    if(appInstalledOrNot("com.mterp.printcheque.unlocker")){
                        // paid version
                        // check up with permissions
                        int pReadBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        int pWriteBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (pReadBk == PackageManager.PERMISSION_GRANTED && pWriteBk == PackageManager.PERMISSION_GRANTED) {

                            try{
                                // createNewFile does nothing if the file exists, and
                                // FileOutputStream truncates it, so an existing file of the same
                                // name is replaced.
                                File file = new File(Environment.getExternalStorageDirectory() + "/" + filename);
                                file.createNewFile();
                                FileOutputStream fOut = new FileOutputStream(file);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                                // Uses the platform default charset; both streams are closed only
                                // on the success path, because an exception jumps straight to the
                                // outer catch.
                                myOutWriter.append(exportData);
                                myOutWriter.close();
                                fOut.close();

                                responseText = "Saved backup file... " + filename;
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(cordova.getActivity(), "Done backup " + Environment.getExternalStorageDirectory() + "/" + filename, Toast.LENGTH_SHORT).show();
                                    }
                                });


                                Uri csv = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + filename));

                                try {

                                    Intent objIntent = new Intent();
                                    objIntent.setAction(Intent.ACTION_VIEW);
                                    objIntent.setDataAndType(csv, "text/csv");

                                    cordova.getActivity().startActivity(Intent.createChooser(objIntent, "Open CSV file"));
                                    callbackContext.success();

                                } catch (Error error) {
                                    callbackContext.error( error.getMessage() );
                                }

                            }catch(final Exception ex){
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(cordova.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // Error text takes the form "<storage root>/<filename> -
                                // <exception message>".
                                responseText = Environment.getExternalStorageDirectory() + "/" + filename + " - " + ex.getMessage();
                                callbackContext.error(responseText);

                            }

                        } else {
                            // ask permission
                            ActivityCompat.requestPermissions(cordova.getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    2);

                            // requestPermissions returns before the user answers, so this re-check
                            // only picks the dialog title; the user must press Backup again.
                            pReadBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE);
                            pWriteBk = ContextCompat.checkSelfPermission(cordova.getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            final boolean granted = pReadBk == PackageManager.PERMISSION_GRANTED && pWriteBk == PackageManager.PERMISSION_GRANTED;
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity());
                                    if (granted) {
                                        alert.setTitle("Permission allowed");
                                    }
                                    else {
                                        alert.setTitle("Permission not allowed");
                                    }
                                    alert.setMessage("Reclick Backup...");
                                    alert.setCancelable(false);
                                    alert.setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });

                                    alert.create().show();
                                }
                            });
                        }


                    }else{
                        // free version
                        // prompt: feature for paid version
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity());
                                alert.setTitle("Feature for Paid version only");
                                alert.setMessage("do you want to buy unlocker ?");
                                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the store page for the unlocker package, falling
                                        // back to the web listing when no store app handles the
                                        // market scheme.
                                        loadInstallUnlockerApp();
                                        dialog.dismiss();
                                    }
                                });
                                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                alert.create().show();
                            }
                        };
                        cordova.getActivity().runOnUiThread(runnable);
                    }

                    // Reached on every saveCSV path, including the free-version and
                    // permission-request branches, and sends whatever responseText holds at this
                    // point.
                    callbackContext.success(responseText);

                    return true;
                }
                else if (args.getString(0).equals("getSelectTraceImage2")) {
                    // "0" opens the camera and "1" opens the gallery, and the path later arrives
                    // through onActivityResult (codes 100 and 200). "2" does nothing, and the
                    // callback stays open.
                    final String selectData = args.getString(1);

                    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                    r.setKeepCallback(true);
                    // The callback is kept open because the image path comes back later from
                    // onActivityResult, not from this call.
                    callbackContext.sendPluginResult(r);

                    if (selectData.equals("0")) {
                        // camera
                        // Open Camera
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // openCamera may first ask for permission; takePicture then runs
                                // directly or from onRequestPermissionsResult.
                                openCamera();

                            }
                        });
                    }
                    else if (selectData.equals("1")) {
                        // Gallery
                        openGallery();
                    }
                    else if (selectData.equals("2")) {
                    }

                    return true;
                }
                else if (args.getString(0).equals("getSelectTraceImage")) {
                    String fileName = args.getString(1);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            // The picked index, 0 for Camera and 1 for Gallery, is what
                            // getSelectTraceImage2 expects as its "0"/"1" argument, so the page
                            // can pass it straight on.
                            final CharSequence[] items = {"Camera", "Gallery"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setTitle("Select image from");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();

                                    // Sends the item index as a number; dismissing the list
                                    // without a choice sends nothing.
                                    callbackContext.success(item);

                                }
                            });
                            builder.create();
                            builder.show();
                        }

                    };
                    cordova.getActivity().runOnUiThread(runnable);

                    return true;
                }
                else if (args.getString(0).equals("shareMsg")) {
                    String txtShared = args.getString(1);
                    String shareMsgTitle = args.getString(2);

                    // The chooser title is the third argument; the text is sent as EXTRA_TEXT with
                    // type text/plain.
                    share(txtShared, shareMsgTitle, "text/plain", callbackContext);

                    return true;
                }
                else if (args.getString(0).equals("shareMsgImgs")) {
                    String imagesData = args.getString(1);
                    String shareMsgTitle = args.getString(2);

                    // convert to URI form and send
                    String[] b64Uris = imagesData.split("\r\n");
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    if(b64Uris != null){
                        for(String b64Uri : b64Uris){
                            if (!b64Uri.isEmpty()){
                                imageUris.add(Uri.parse(b64Uri));
                            }
                        }
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND_MULTIPLE);
                        // All URIs go into a single ACTION_SEND_MULTIPLE intent with a generic
                        // image type, and success is sent as soon as the chooser has started.
                        share.putExtra(Intent.EXTRA_STREAM, imageUris);
                        share.setType("image/*");

                        cordova.getActivity().startActivity(Intent.createChooser(share, shareMsgTitle));
                        callbackContext.success();
                    }

                    return true;
                }

                // Reached only when args[0] matches no sub-command; reports success with the
                // current responseText.
                callbackContext.success(responseText);

            } catch (JSONException e) {
                    // A missing or non-string argument ends here as an error carrying
                    // responseText.
                    callbackContext.error(responseText);
            }

        }

        // Any action other than "Page1" returns false.
        return false;
    }


    // DatePicker
    void showMyDateDialog(String chq_Date) {

        // The Calendar is kept between calls, so with an empty field the picker opens on the last
        // picked day, or on today the first time.
        if (mCalendar == null) mCalendar = Calendar.getInstance();
        int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        int mMonth = mCalendar.get(Calendar.MONTH);
        int mYear = mCalendar.get(Calendar.YEAR);

        // Non-empty text is parsed as year-month-day split on "-". The text month is 1-based and
        // DatePickerDialog wants 0-based, so month 3 opens as index 2. Text with fewer than three
        // parts or non-numeric pieces is only logged, and no picker appears.
        if (!chq_Date.equals("")){

            try {
                String[] dateParts = chq_Date.split("-");
                mDay = Integer.parseInt(dateParts[2]);
                mMonth = Integer.parseInt(dateParts[1]);
                mYear = Integer.parseInt(dateParts[0]);

                new DatePickerDialog(cordova.getActivity(), date, mYear, mMonth-1, mDay).show();

            } catch (Exception ex){
                ex.printStackTrace();
                Log.i("Exception is: ", ex.toString());
            }
        }
        else {
            // An empty field uses the Calendar's own 0-based month directly, so no -1 is applied
            // here.
            new DatePickerDialog(cordova.getActivity(), date, mYear, mMonth, mDay).show();
        }

    }

    /**
     * Writes the picked day into mCalendar, which showMyDateDialog has already created, then
     * formats it as yyyy-MM-dd with Locale.US. The ASCII digits and dashes round-trip through the
     * split in showMyDateDialog.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String myFormat = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

            EdtChqDate.setText(sdf.format(mCalendar.getTime()));
        }

    };

    /**
     * Shows the print-options dialog prefilled from a JSON string with string-valued keys. A flag
     * counts as checked only when its *FT value is exactly "true". Pressing Print returns the
     * edited values in the same key layout through the callbackContext field.
     */
    private void alertLoadOptJson(String optJson) {

        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        View view = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.alert_print_edit, null);
        builder.setView(view);
        builder.setTitle("");
        // show() both shows the dialog and returns it; the reference lets the buttons dismiss it.
        final AlertDialog ad = builder.show();

        Button btnPrint =  view.findViewById(R.id.btnPrint);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        final CheckBox chkPrntDate =  view.findViewById(R.id.chkPrntDate);
        // Stored in the field so the date listener can write the picked date back into this
        // dialog's field.
        EdtChqDate =  view.findViewById(R.id.EdtChqDate);
        final CheckBox chkPrntPayee =  view.findViewById(R.id.chkPrntPayee);
        final EditText EdtChqPayee =  view.findViewById(R.id.EdtChqPayee);
        final CheckBox chkPrntAmt =  view.findViewById(R.id.chkPrntAmt);
        final EditText EdtChqAmt =  view.findViewById(R.id.EdtChqAmt);
        final CheckBox chkPrntWords =  view.findViewById(R.id.chkPrntWords);
        final CheckBox chkPrntCross =  view.findViewById(R.id.chkPrntCross);

        EdtChqPayee.requestFocus();

        // Both click and focus open the picker: focus covers the first touch that moves focus into
        // the field, and click covers later taps while it is already focused.
        EdtChqDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomPlugin.this.showMyDateDialog(EdtChqDate.getText().toString());
            }
        });
        EdtChqDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CustomPlugin.this.showMyDateDialog(EdtChqDate.getText().toString());
                }
            }
        });

        // A missing key or bad JSON throws, and the exception is swallowed. Views set before the
        // failing key keep their new values, and the rest keep their layout defaults.
        try {
            JSONObject jobj = new JSONObject(optJson);
            if (jobj.getString("cheq_print_dateFT").equals("true")){
                chkPrntDate.setChecked(true);
            }else{
                chkPrntDate.setChecked(false);
            }
            EdtChqDate.setText(jobj.getString("RecCheqDate"));

            if (jobj.getString("cheq_print_payeeFT").equals("true")){
                chkPrntPayee.setChecked(true);
            }else{
                chkPrntPayee.setChecked(false);
            }
            EdtChqPayee.setText(jobj.getString("RecCheqPayee"));

            if (jobj.getString("cheq_print_amountFT").equals("true")){
                chkPrntAmt.setChecked(true);
            }else{
                chkPrntAmt.setChecked(false);
            }
            EdtChqAmt.setText(jobj.getString("RecCheqAmount"));

            if (jobj.getString("cheq_print_wordsFT").equals("true")){
                chkPrntWords.setChecked(true);
            }else{
                chkPrntWords.setChecked(false);
            }

            if (jobj.getString("cross_cheqFT").equals("true")){
                chkPrntCross.setChecked(true);
            }else{
                chkPrntCross.setChecked(false);
            }

        } catch (Exception ex) {

        }

        // print: build the options json and respond
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // JSON is built by hand. Flags are written as the strings "true"/"false" to match
                // the input format, and typed text goes through JSONObject.quote so quotes and
                // backslashes are escaped. The output can be fed back into this dialog unchanged.
                String newJson = "";
                newJson += "{\"cheq_print_dateFT\":\"" + (chkPrntDate.isChecked() ? "true" : "false") + "\"";
                newJson += ",\"RecCheqDate\":" + JSONObject.quote(EdtChqDate.getText().toString());

                newJson += ",\"cheq_print_payeeFT\":\"" + (chkPrntPayee.isChecked() ? "true" : "false") + "\"";
                newJson += ",\"RecCheqPayee\":" + JSONObject.quote(EdtChqPayee.getText().toString());

                newJson += ",\"cheq_print_amountFT\":\"" + (chkPrntAmt.isChecked() ? "true" : "false") + "\"";
                newJson += ",\"RecCheqAmount\":" + JSONObject.quote(EdtChqAmt.getText().toString());

                newJson += ",\"cheq_print_wordsFT\":\"" + (chkPrntWords.isChecked() ? "true" : "false") + "\"";
                newJson += ",\"cross_cheqFT\":\"" + (chkPrntCross.isChecked() ? "true" : "false") + "\"";

                newJson += "}";

                responseText = newJson;

                // An OK result without keepCallback closes the JavaScript callback. Cancel sends
                // nothing, so the callback stays open with no answer.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, responseText);
                callbackContext.sendPluginResult(pluginResult);

                ad.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

    }

    /**
     * Shows a dialog with the device's address, a remembered server address and the base64
     * payload. On Send it strips any data-URL prefix, decodes the payload, saves the server
     * address for next time, and passes the bytes to sendBytes.
     */
    private void alertLoadTcpIp(String b64Data) {

        final Context context = cordova.getActivity();
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        final SharedPreferences pref = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        View view = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.alert_tcpprint, null);
        builder.setView(view);
        builder.setTitle("");
        builder.show();

        final EditText EdtServerIp = view.findViewById(R.id.EdtServerIp);

        txtAllList = view.findViewById(R.id.txtAllList);
        Button btn_send =  view.findViewById(R.id.btn_send);

        // Utils.getIPAddress(true) supplies the text shown as the device address.
        String myIp = Utils.getIPAddress(true);
        TextView txtDeviceIp = view.findViewById(R.id.txtDeviceIp);
        txtDeviceIp.setText(myIp);

        // An empty default means a first run leaves the server field at its layout default.
        String svIp = pref.getString("serverIp",  "");
        if (!svIp.equals("")){
            EdtServerIp.setText(svIp);
        }

        final EditText mEditTextSendMessage = view.findViewById(R.id.edt_send_message);
        TextView mTextViewReplyFromServer = view.findViewById(R.id.tv_reply_from_server);
        mTextViewReplyFromServer.setVisibility(View.GONE);

        mEditTextSendMessage.setText(b64Data);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // strip a data-url prefix, then decode the base64 payload
                String b64Image = mEditTextSendMessage.getText().toString();
                // Keeps the text after the first comma. "data:image/png;base64,AAAA" becomes
                // "AAAA", and text with no comma is kept whole because indexOf returns -1 and -1 +
                // 1 is 0.
                b64Image = b64Image.substring(b64Image.indexOf(",") +1);

                // Base64.decode throws IllegalArgumentException on malformed input, which happens
                // before the address is saved or anything is sent.
                byte[] imageBytes = Base64.decode(b64Image, Base64.DEFAULT);

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("serverIp", EdtServerIp.getText().toString());
                // commit writes synchronously on the UI thread, so the address is stored before
                // the send thread starts.
                editor.commit();

                // Reads the field again rather than reusing the saved value; both are the same
                // text at this moment.
                CustomPlugin.this.sendBytes(EdtServerIp.getText().toString(), imageBytes);
            }
        });

    }
    /**
     * Opens a TCP connection to port 9002 on a new thread, writes the bytes unframed, flushes,
     * waits for one reply line, then closes. The Handler binds to the calling thread's Looper,
     * here the UI thread from the Send click. IO errors are only printed.
     */
    private void sendBytes(final String SERVER_IP, final byte[] msg) {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Socket s = new Socket(SERVER_IP, 9002);

                    DataOutputStream out = new DataOutputStream(s.getOutputStream());

                    // write bytes
                    out.write(msg);
                    out.flush();

                    // wait for a reply line from the server
                    BufferedReader input = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Blocks until the server sends a line or closes the connection; no socket
                    // timeout is set, and the reply text is discarded.
                    input.readLine();

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });

                    out.close();
                    s.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * Text variant of sendBytes: println appends the platform line separator after the message, so
     * a line-based server can read it with one readLine, and the reply line is read and discarded
     * the same way.
     */
    private void sendMessage(final String SERVER_IP, final String msg) {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Socket s = new Socket(SERVER_IP, 9002);

                    OutputStream out = s.getOutputStream();

                    // write lines of text to the server
                    PrintWriter output = new PrintWriter(out);
                    output.println(msg);
                    output.flush();

                    // wait for a reply line from the server
                    BufferedReader input = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    input.readLine();

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });

                    output.close();
                    out.close();
                    s.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Request code 1 matches the check in onRequestPermissionsResult, which calls takePicture once
     * the camera permission is granted.
     */
    private void openCamera() {

        int hasCameraPermission = ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.CAMERA);

        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(cordova.getActivity(),
                    new String[] {Manifest.permission.CAMERA},
                    1);
        } else {
            //Do the stuff that requires permission...
            takePicture();
        }
    }
    /**
     * Launches the camera with request code 100. The image is written to the file from
     * createImageFile, so onActivityResult reads selectedImagePath rather than the returned
     * intent's data.
     */
    private void takePicture(){

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null resolve means no app handles image capture; nothing is started and the kept
        // callback gets no answer.
        if (takePictureIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Besides returning the file, createImageFile sets selectedImagePath and
                // selectedImageName, which onActivityResult relies on.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i("TraceDrawBook", "IOException");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // With EXTRA_OUTPUT set, the camera saves the full image to this file instead of
                // returning a thumbnail in the intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                imageUri = Uri.fromFile( photoFile );
                try
                {
                    if (cordova != null) {

                        if (takePictureIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                            // Passing this routes the result to this plugin's onActivityResult
                            // with code 100.
                            cordova.startActivityForResult(this, takePictureIntent, 100);
                        } else {
                            LOG.d("Log_Tag_CmrInt", "Error: You don't have a default camera.  Your device may not be CTS complaint.");
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes base64 data into the fixed name Page_1_Layer_1.png inside dirPath, creating the
     * directory first, so each call overwrites the same file. IO failures are swallowed.
     */
    private void doSaveFileNow(final String dirPath, final String baseData){

        try {
            File filePhoto = new File(dirPath);
            if (! filePhoto.exists()){
                filePhoto.mkdirs();
            }

            final String _fileName = "Page_1_Layer_1.png";
            File myFile = new File(dirPath, _fileName);

            byte[] baseByte = Base64.decode(baseData, Base64.DEFAULT);
            myFile.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(myFile);
            fileOutputStream.write(baseByte);
            fileOutputStream.close();

        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
            ex.getMessage();
        }

    }


    /**
     * The name prefix is "JPEG_" plus a yyyyMMdd_HHmmss stamp plus "_". createTempFile inserts
     * random digits before ".jpg", so the real file is JPEG_<stamp>_<digits>.jpg while
     * selectedImageName holds JPEG_<stamp>_.jpg, the name onActivityResult renames it to.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Temporary captures go to the shared Pictures directory; the default-locale stamp format
        // has no Locale argument.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile( imageFileName, ".jpg", storageDir );

        selectedImagePath = image.getAbsolutePath(); // full path image
        selectedImageName = imageFileName + ".jpg";

        return image;
    }

    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        // Request code 200 is matched in onActivityResult, where the picked content URI is turned
        // into a file path.
        cordova.startActivityForResult(this, intent, 200);
    }

    /**
     * Reads the file line by line and appends '\n' after each line, so CRLF endings become LF and
     * a last line without a newline gains one. The result is sent as OK, or as ERROR with
     * "Error.." on any IOException, including a missing file; neither keeps the callback open.
     */
    void doLoadProjectText(String dirPath, String fileName){
        File file = new File(dirPath, fileName);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            responseText = text.toString();

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, responseText);
            callbackContext.sendPluginResult(pluginResult);

            br.close();

        } catch (IOException e) {
            responseText = "Error..";

            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, responseText);
            callbackContext.sendPluginResult(pluginResult);

        }
    }

    private void loadInstallUnlockerApp() {
        // The same package name that appAppInstalledOrNot checks in saveCSV.
        String appPackageName = "com.mterp.printcheque.unlocker";

        try {
            // Tries the store app's market scheme first; ActivityNotFoundException means no app
            // handles it, so the web listing opens instead.
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe) {
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Returns true only when the package exists and is enabled; getPackageInfo throws
     * NameNotFoundException for an absent package, which yields false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = pm.getApplicationInfo(uri, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_installed = false;
        }
        return app_installed;
    }

    // share as plain text
    private void share( String text, String title, String mime, CallbackContext callbackContext ) {
        // Starts a chooser for ACTION_SEND with the given MIME type and reports success once it
        // starts. Only Error subclasses are caught, so exceptions propagate to execute's caller.
        try {

            Intent objIntent = new Intent();
            objIntent.setAction(Intent.ACTION_SEND);
            objIntent.putExtra(Intent.EXTRA_TEXT, text);
            objIntent.setType( mime );
            cordova.getActivity().startActivity(Intent.createChooser(objIntent, title));
            callbackContext.success();

        } catch (Error error) {
            callbackContext.error( error.getMessage() );
        }
    }

    /**
     * Handles three request codes: 100 (camera) moves the capture and reports its new path, 200
     * (gallery) reports the file path of the picked image, and 300 reports a file in _tracePics
     * named by the "result" extra. Results other than RESULT_OK send nothing, leaving the callback
     * open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK && requestCode == 100) {

            // The _tracePics folder under the external storage root is created on demand before
            // the move.
            File _tracePic = new File(Environment.getExternalStorageDirectory() + "/_tracePics");
            if (! _tracePic.exists()){
                _tracePic.mkdirs();
            }
            File fl = new File(selectedImagePath);
            // move the captured image into _tracePics
            fl.renameTo(new File(Environment.getExternalStorageDirectory() + "/_tracePics/" + selectedImageName));
            selectedImagePath = Environment.getExternalStorageDirectory() + "/_tracePics/" + selectedImageName;

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, selectedImagePath);
            callbackContext.sendPluginResult(pluginResult);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 200) {

            // The gallery returns a content URI, which getPathFromURI turns into a file path
            // through the MediaStore DATA column.
            selectedImagePath = getPathFromURI(intent.getData());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, selectedImagePath);
            callbackContext.sendPluginResult(pluginResult);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 300) {
            // The "result" extra holds only a file name; the full path is rebuilt under
            // _tracePics.
            selectedImageName = intent.getStringExtra("result");// recent saved image name
            selectedImagePath = Environment.getExternalStorageDirectory() + "/_tracePics/" + selectedImageName;

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, selectedImagePath);
            callbackContext.sendPluginResult(pluginResult);

        }

    }
    /**
     * Queries the content resolver for the DATA column and returns the first row's value, or null
     * when the cursor has no rows.
     */
    public String getPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = cordova.getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        String res = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    // when ask for permission
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {

        // Only request code 1, the camera, is handled; the storage requests with code 2 get no
        // follow-up here.
        if (requestCode == 1) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                takePicture();

            } else {

                // else user denied the permission
                Toast.makeText(cordova.getActivity(), "Permission denied to get camera image...", Toast.LENGTH_SHORT).show();

            }
        }

    }

    /**
     * Takes an IPv4 address, keeps everything up to and including its last dot, and probes
     * suffixes 0 through 254 on the background thread. Reachable hosts are collected as "Host:
     * name (ip)" lines joined by newlines. Any Throwable stops the scan and returns "Exception: "
     * plus its message in place of the list.
     */
    public class NetworkSniffTask extends AsyncTask<String, Void, String> {

        public static final int CONNECTION_TIMEOUT = 1000 * 15;
        public static final int READ_TIMEOUT = 1000 * 15;
        public static final String REQUEST_METHOD = "GET";

        public NetworkSniffTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            String hosts = "";
            // For "a.b.c.d" the prefix is "a.b.c."; input with no dot gives lastIndexOf -1, so the
            // prefix is empty and bare numbers are probed.
            String prefix = params[0].substring(0, params[0].lastIndexOf(".") + 1);
            Log.d("IpSniff", "prefix: " + prefix);
            // 255 sequential probes, each waiting up to 1000 ms plus a name lookup, so a full scan
            // can take several minutes.
            for (int i = 0; i < 255; i++) {
                try {

                    String ip = prefix + String.valueOf(i);
                    InetAddress inetAddress = InetAddress.getByName(ip);
                    boolean reachable = inetAddress.isReachable(1000);
                    // The reverse lookup runs for every address, reachable or not, and adds its
                    // own delay per probe.
                    String Hostname = inetAddress.getCanonicalHostName();

                    if (reachable) {
                        Log.i("IpSniff2", "Host: " + Hostname + "(" + ip + ") is reachable!");

                        // A newline is added only between entries, so the result has no leading or
                        // trailing newline and is "" when no host answers.
                        if (!hosts.equals("")) hosts += "\n";
                        hosts += "Host: " + Hostname + " (" + ip + ")";
                    }

                } catch (Throwable t) {
                    Log.e("IpSniff3", "Well that's not good.", t);
                    return "Exception: " + t.getMessage();
                }
            }
            return hosts;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is passed only to the superclass; nothing else consumes it here.
            super.onPostExecute(result);
        }

    }
}
