/*
 * Robolectric tests for the eForms list and its two forms against the test server. eforms builds
 * the list screen, waits until every row is laid out and keeps the host in the list's tag; open
 * clicks a row and returns the intent the host started, which a test then builds by hand, since
 * Robolectric only records launched activities. The Change of Details form is checked against the
 * user the server returns, the Absentee Note through picker, signature pad, dates and submit, and
 * the admin list through approve and reject. Each test first calls signIn with the role it needs.
 */
package velvavik.com.fatweb.stteresa.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fatweb.myschoolapps.stteresa.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Absentee;
import velvavik.com.fatweb.stteresa.DataObjects.User;
import velvavik.com.fatweb.stteresa.Storage.FileData;
import velvavik.com.fatweb.stteresa.security.JSONParser;

import static velvavik.com.fatweb.stteresa.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class EformsTest {

    /**
     * Row 0 is Change of Details and row 1 the Absentee Note; each opens its own activity.
     */
    @Test
    public void eformsListOffersBothFormsAndOpensThem() {
        signIn(PARENT);
        RecyclerView list = eforms();
        assertEquals("Change of Details", title(list, 0));
        assertEquals("Absentee Note", title(list, 1));
        assertEquals(ChangeOfDetails.class.getName(), open(list, 0).getComponent().getClassName());
        assertEquals(AbsenteeNote.class.getName(), open(list, 1).getComponent().getClassName());
    }

    /**
     * A student's list has one row, with no Absentee Note.
     */
    @Test
    public void studentSeesNoAbsenteeNote() {
        signIn(STUDENT);
        RecyclerView list = eforms();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Change of Details", title(list, 0));
    }

    @Test
    public void changeOfDetailsUpdatesTheServersUser() {
        signIn(PARENT);
        ChangeOfDetails screen = Robolectric.buildActivity(ChangeOfDetails.class, open(eforms(), 0)).setup().get();
        // The form starts filled with the signed-in parent's details.
        assertEquals("Maria Citizen", screen.etParentName.getText().toString());
        assertEquals(PARENT, screen.etParentEmail.getText().toString());
        assertEquals("0412 345 678", screen.etParentMobile.getText().toString());

        screen.etParentName.setText("Maria Jones");
        screen.etParentMobile.setText("0499 000 111");
        // the students go with it: a known one moves up a year, an added one is new
        screen.etStudentName.setText("Sam Citizen");
        screen.etStudentYear.setText("6");
        // Add more appends a new student row; index 1 of addedEditTexts is that row, and the
        // server then lists it third.
        screen.tvAddmore.performClick();
        screen.addedEditTexts.get(1).getStudentName().setText("Tom Citizen");
        screen.addedEditTexts.get(1).getStudentYear().setText("1");
        // Kept so the wait below can tell the submit's result dialog from any dialog shown
        // earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.btnSubmit.performClick();
        // Submit is done when a new support-library AlertDialog appears; only then is the server
        // read back.
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        User user = WebService.getUserDetails(prefs().getString("accessToken"), screen);
        assertEquals("Maria Jones", user.getName());
        assertEquals("0499 000 111", user.getPhone());
        // Three students: the two the server already had plus the one added.
        assertEquals(3, user.getStudents().size());
        assertEquals("6", user.getStudents().get(0).getYearLevel());
        assertEquals("Tom Citizen", user.getStudents().get(2).getName());
        assertEquals("1", user.getStudents().get(2).getYearLevel());
    }

    @Test
    public void changeOfDetailsWithoutANameSendsNothing() {
        signIn(PARENT);
        ChangeOfDetails screen = Robolectric.buildActivity(ChangeOfDetails.class, open(eforms(), 0)).setup().get();
        screen.etParentName.setText("");
        screen.etParentMobile.setText("0499 000 111");
        Dialog before = ShadowDialog.getLatestDialog();
        screen.btnSubmit.performClick();
        // An empty name stops the submit with an error on the field.
        assertEquals("This field must not be empty!", screen.etParentName.getError().toString());
        // No new dialog and an unchanged phone on the server show that nothing was sent.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("0412 345 678", WebService.getUserDetails(prefs().getString("accessToken"), screen).getPhone());
    }

    @Test
    public void absenteeNoteIsSignedAndSentToTheServer() throws Exception {
        signIn(PARENT);
        ActivityController<AbsenteeNote> controller = Robolectric.buildActivity(AbsenteeNote.class, open(eforms(), 1)).setup();
        AbsenteeNote note = controller.get();

        // the student picker lists the parent's students
        touchUp(note.etStudentFirstName);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView students = picker.getListView();
        // The parent has two students; choosing item 1 fills both the name and the year level.
        assertEquals(2, students.getAdapter().getCount());
        shadowOf(picker).clickOnItem(1);
        assertEquals("Lily Citizen", note.etStudentFirstName.getText().toString());
        assertEquals("2", note.etStudentYear.getText().toString());

        // sign on the pad, save, and come back to the note
        note.ivSign.performClick();
        // The pad is built from the intent the note started; its drawing view is the first child
        // of flSignature.
        SignActivity pad = Robolectric.buildActivity(SignActivity.class, started(note)).setup().get();
        View signatureView = ((FrameLayout) pad.findViewById(R.id.flSignature)).getChildAt(0);
        stroke(signatureView);
        pad.findViewById(R.id.btnSave).performClick();
        assertTrue(pad.isFinishing());
        // Taking the note through pause, stop, restart and resume is how it sees the saved
        // signature on return.
        controller.pause().stop().restart().start().resume();
        assertNotNull(((BitmapDrawable) note.ivSign.getDrawable()).getBitmap());

        // the dates come from the picker
        note.tvFromDate.performClick();
        // The picker is found by its fragment tag and onDateSet is called directly; months are
        // zero-based, so 11 is December and the 14th is sent as "14/12/2026".
        DatePickerDialog date = (DatePickerDialog) note.getFragmentManager().findFragmentByTag("Datepickerdialog");
        note.onDateSet(date, 2026, 11, 14);
        note.tvToDate.performClick();
        note.onDateSet(date, 2026, 11, 15);
        note.etParentMobile.setText("0412 345 678");
        note.etReason.setText("Dentist");
        note.btnSubmit.performClick();
        waitFor(() -> "Information sent!".equals(ShadowToast.getTextOfLatestToast()));
        // the sent signature is kept in the app's own files, not in shared storage
        assertFalse(new File(Environment.getExternalStorageDirectory(), "pic.png").exists());
        assertTrue(new File(note.getFilesDir(), "pic.png").exists());

        // An admin token is needed to read every note; the server holds its seeded note plus this
        // one, so index 1 is the new note.
        String adminToken = WebService.loginUser(ADMIN, "admin123", note).getAccessToken();
        List<Absentee> notes = WebService.getAbsenteeForms(adminToken, note);
        assertEquals(2, notes.size());
        Absentee sent = notes.get(1);
        assertEquals("Lily Citizen", sent.getStudentFirstName());
        assertEquals("14/12/2026", sent.getAbsentStartDate());
        assertEquals("15/12/2026", sent.getAbsentEndDate());
        assertEquals("Dentist", sent.getReason());
        // A newly sent note has status "pending".
        assertEquals("pending", sent.getStatus());
        // the signature went with it (the server keeps it as the note's attachment)
        JSONArray stored = new JSONParser().getJson(note.getString(R.string.url_main)
                + "/api/absentee?access_token=" + adminToken).getJSONArray("absentee");
        // Read as raw JSON, because the attachment field is checked straight from the server's
        // response.
        assertTrue(stored.getJSONObject(1).getString("attachment").length() > 0);
    }

    @Test
    public void absenteeNoteOfAUserWithNoStoredStudentsIsSent() {
        signIn(PARENT);
        // An empty JSON array stands for a user with no stored students, so the name and year are
        // typed in.
        prefs().put("students", "[]");
        // The signature file is stored ahead of time under signature_ plus the user's email, so
        // the note is sent without using the pad.
        FileData.storeImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888),
                "signature_" + PARENT + ".png", "signature", context());
        AbsenteeNote note = Robolectric.buildActivity(AbsenteeNote.class, open(eforms(), 1)).setup().get();
        note.etStudentFirstName.setText("Sam Citizen");
        note.etStudentYear.setText("5");
        note.etParentMobile.setText("0412 345 678");
        note.btnSubmit.performClick();
        waitFor(() -> "Information sent!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void absenteeNoteAsksForMissingFieldsAndTheSignature() {
        signIn(PARENT);
        AbsenteeNote note = Robolectric.buildActivity(AbsenteeNote.class, open(eforms(), 1)).setup().get();
        note.btnSubmit.performClick();
        // Student name, year and parent mobile are required; the parent first name is not.
        assertEquals("Required Field!", note.etStudentFirstName.getError().toString());
        assertEquals("Required Field!", note.etStudentYear.getError().toString());
        assertEquals("Required Field!", note.etParentMobile.getError().toString());
        assertNull(note.etParentFirstName.getError());

        note.etStudentFirstName.setText("Sam Citizen");
        note.etStudentYear.setText("5");
        note.etParentMobile.setText("0412 345 678");
        note.btnSubmit.performClick();
        // With the fields filled but no signature, the note is refused with a toast.
        assertEquals("Please sign the absentee form first!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminApprovesAndRejectsAbsenteeNotes() {
        // Each call signs in afresh, so reject is tried on a pending note again.
        decide(R.id.btnApprove, "Approved", "approved");
        decide(R.id.btnReject, "Rejected", "rejected");
    }

    // Signs in as admin (server back to its one pending note), opens the absentee list from the eForms list and
    // presses the button; the list and the server then show the new status.
    private void decide(int button, String shown, String stored) {
        signIn(ADMIN);
        Intent intent = open(eforms(), 1);
        assertEquals(AbsenteeListActivity.class.getName(), intent.getComponent().getClassName());
        AbsenteeListActivity screen = Robolectric.buildActivity(AbsenteeListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvAbsentee);
        // Waits until the list has an adapter and shows the single pending note.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        View item = list.getChildAt(0);
        assertEquals("Student : Sam Citizen", text(item, R.id.tvStudentName));
        assertEquals("Pending", text(item, R.id.tvAbsenteeStatus));
        // A decision puts a new adapter on the list, so waiting for a different adapter shows the
        // reload has happened.
        RecyclerView.Adapter before = list.getAdapter();
        item.findViewById(button).performClick();
        waitFor(() -> list.getAdapter() != before && list.getChildCount() == 1);
        assertEquals(shown, text(list.getChildAt(0), R.id.tvAbsenteeStatus));
        // Once a note is decided, its approve and reject buttons are hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.llButtons).getVisibility());
        // The server keeps the status in lower case while the row shows it capitalised.
        assertEquals(stored, WebService.getAbsenteeForms(prefs().getString("accessToken"), screen).get(0).getStatus());
    }

    // The eForms list as the home tile opens it.
    private static RecyclerView eforms() {
        Activity host = Robolectric.buildActivity(EformsActivity.class).setup().get();
        RecyclerView list = host.findViewById(R.id.followerNotificationList);
        // Every row must be laid out, because title and open read rows by child index.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        // The host is kept in the tag so open can fetch the intent it started.
        list.setTag(host);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        return text(list.getChildAt(position), R.id.tvTitle);
    }

    private static Intent open(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        return started((Activity) list.getTag());
    }

    private static void touchUp(View view) {
        long now = SystemClock.uptimeMillis();
        // A single touch-up event at (10, 10), with no touch-down before it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void stroke(View pad) {
        long now = SystemClock.uptimeMillis();
        // One stroke: down at (20, 20), move to (80, 60), up at (140, 40), 10 ms apart, enough to
        // leave a line on the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 140, 40, 0));
    }
}
