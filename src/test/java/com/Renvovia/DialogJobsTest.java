/*
 * Tests the jobs that answer through dialogs: the exit question, the camera-or-gallery choice, the
 * cheque print form loaded from and returned as JSON, and unknown jobs or actions. Each test runs
 * a job with page1, finds the latest dialog through Robolectric's shadows, clicks or edits it, and
 * idles the main looper so the click's work has run. Only then does it compare the strings
 * collected in results.
 */
package com.Renvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.mterp.printcheque.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

public class DialogJobsTest extends PluginTestBase {

    @Test
    public void verifyExitAnswersYesOnlyWhenConfirmed() throws Exception {
        assertTrue(page1("verifyExit", "en"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Application ?", shadowOf(dialog).getTitle());
        // Declining closes the dialog and sends nothing at all: not even a NO_RESULT.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.emptyList(), results);

        // A second call is needed because the first dialog is closed. Confirming it sends "OK:
        // Yes".
        page1("verifyExit", "en");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("OK: Yes"), results);
    }

    @Test
    public void getSelectTraceImageAnswersTheIndexPicked() throws Exception {
        assertTrue(page1("getSelectTraceImage", "trace"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select image from", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("Camera", "Gallery"), Arrays.asList(shadowOf(dialog).getItems()));
        // Item 1 is "Gallery", and the answer is the index as text, not the label.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(Collections.singletonList("OK: 1"), results);
    }

    @Test
    public void optJsonFillsTheFormAndPrintAnswersItAsEdited() throws Exception {
        // The checkbox keys carry "true" or "false" as strings; the other keys fill the text
        // fields.
        assertTrue(page1("optJson", "{\"cheq_print_dateFT\":\"true\",\"RecCheqDate\":\"2026-03-05\","
                + "\"cheq_print_payeeFT\":\"false\",\"RecCheqPayee\":\"Asha\",\"cheq_print_amountFT\":\"true\","
                + "\"RecCheqAmount\":\"150.00\",\"cheq_print_wordsFT\":\"false\",\"cross_cheqFT\":\"true\"}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkPrntDate)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkPrntPayee)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkPrntAmt)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkPrntWords)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkPrntCross)).isChecked());
        EditText date = dialog.findViewById(R.id.EdtChqDate);
        EditText payee = dialog.findViewById(R.id.EdtChqPayee);
        assertEquals("2026-03-05", date.getText().toString());
        assertEquals("Asha", payee.getText().toString());
        assertEquals("150.00", ((EditText) dialog.findViewById(R.id.EdtChqAmt)).getText().toString());

        // the date field opens a picker on its date; the date picked shows as yyyy-MM-dd
        date.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker shown = picker.getDatePicker();
        // DatePicker months are zero-based, so a month written as 03 in the text is expected to
        // show as 2.
        assertEquals(Arrays.asList(2026, 2, 5), Arrays.asList(shown.getYear(), shown.getMonth(), shown.getDayOfMonth()));
        // Month 0 picked here is written back as "01", so the field pads month and day to two
        // digits.
        picker.updateDate(2027, 0, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2027-01-09", date.getText().toString());

        payee.setText("Ravi");
        ((CheckBox) dialog.findViewById(R.id.chkPrntPayee)).setChecked(true);
        dialog.findViewById(R.id.btnPrint).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The call sends NO_RESULT, then print sends one OK carrying the whole form as JSON.
        // Fields the test left alone keep their loaded values, and checkboxes come back as "true"
        // or "false" strings.
        assertEquals(2, results.size());
        assertEquals("NO_RESULT", results.get(0));
        JSONObject answer = new JSONObject(results.get(1).substring("OK: ".length()));
        assertEquals("2027-01-09", answer.getString("RecCheqDate"));
        assertEquals("true", answer.getString("cheq_print_payeeFT"));
        assertEquals("Ravi", answer.getString("RecCheqPayee"));
        assertEquals("150.00", answer.getString("RecCheqAmount"));
        assertEquals("false", answer.getString("cheq_print_wordsFT"));
        assertEquals("true", answer.getString("cross_cheqFT"));
    }

    @Test
    public void optJsonThatDoesNotParseLeavesTheFormEmptyAndPrintStillAnswers() throws Exception {
        // Text that is not JSON still opens the form, with empty fields and unchecked boxes.
        page1("optJson", "not json");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.EdtChqPayee)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkPrntDate)).isChecked());
        dialog.findViewById(R.id.btnPrint).performClick();
        idle();
        JSONObject answer = new JSONObject(results.get(1).substring("OK: ".length()));
        // The answer still has every key, holding "false" for boxes and "" for fields.
        assertEquals("false", answer.getString("cheq_print_dateFT"));
        assertEquals("", answer.getString("RecCheqAmount"));
    }

    @Test
    public void otherCommandsAnswerAnEmptySuccessAndOtherActionsAreNotHandled() throws Exception {
        // An unknown job under Page1 returns false yet still sends an empty OK.
        assertFalse(page1("noSuchJob"));
        assertEquals(Collections.singletonList("OK: "), results);
        // Any action other than Page1 returns false and sends nothing, so the results keep one
        // entry.
        assertFalse(execute("Page2", "verifyExit", "en"));
        assertEquals(1, results.size());
    }
}
