/*
 * Collects an absence notice for a student, gets a signature image and posts the form with that
 * image to a web service in the background. onCreate wires the views, fills in the parent name and
 * email and the student list from secure preferences, and sets both date labels to today. onResume
 * reloads the signature bitmap from storage each time the screen comes to the front, including
 * after the signing screen. Submit runs validate, picks the student id, builds the parameter array
 * and starts PostAbsenteeForm only when a signature is loaded. On a non-null server result, the
 * signature is saved as a PNG in internal storage and cleared.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Student;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.Storage.FileData;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements both picker listeners, but only the date callback changes anything: it writes the
 * picked date into the label that was last tapped.
 */
public class AbsenteeNote extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    ImageView ivSign, ivSchoolLogo;
    EditText etStudentFirstName, etStudentLastName, etParentLastName, etParentEmail, etParentMobile, etReason, etStudentYear, etStudentClass, etParentFirstName;
    CheckBox cbDoctorCertificate, cbAwayFullday;
    Button btnSubmit;
    Context context;
    private SecurePreferences prefs;
    /**
     * Parsed from the JSON stored under "students" in preferences and may be null; submit checks
     * for null before reading an id from it.
     */
    ArrayList<Student> student;
    String emailFormat = "";
    TextView tvFromDate, tvToDate;
    /**
     * Index chosen in the student dialog. It stays 0 until the user picks an entry and is read
     * only when more than one student is stored.
     */
    int pos = 0;
    /**
     * Set back to true at the start of every validate call, so no earlier result carries over.
     */
    Boolean valid = false;


    //INITIALIZE DATE
    private int year;
    private int month;
    private int day;
    private Calendar calendar;

    /**
     * Loaded in onResume and cleared by a long press or after a successful post; submit refuses to
     * send while it is null.
     */
    private Bitmap signature;
    /**
     * Points at the PNG copy of the signature written after a successful post.
     */
    File pic;
    DBAdapter db;

    /**
     * Id of the date label tapped last. One onDateSet callback serves both labels and uses this id
     * to choose which one to update.
     */
    int clickedViewId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absentee_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;
        // Opens the same "userPreferences" store that supplies the students, name, email, userName
        // and accessToken values read below.
        prefs = new SecurePreferences(context, "userPreferences", context.getString(R.string.db_master), true);

        ivSchoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        Glide.with(context).load(R.drawable.splash)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);

        TextView dashboardLabel = (TextView) findViewById(R.id.dashboard_label);
        Typeface forLabel = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        dashboardLabel.setTypeface(forLabel);
        dashboardLabel.setAllCaps(true);

        etStudentFirstName = (EditText) findViewById(R.id.etStudentName);
        etParentFirstName = (EditText) findViewById(R.id.etParentName);
        etStudentLastName = (EditText) findViewById(R.id.etStudentLastName);
        etStudentClass = (EditText) findViewById(R.id.etStudentClass);
        etStudentYear = (EditText) findViewById(R.id.etStudentYear);
        etParentLastName = (EditText) findViewById(R.id.etParentLastName);
        etParentEmail = (EditText) findViewById(R.id.etParentEmail);
        etParentMobile = (EditText) findViewById(R.id.etParentMobile);
        etReason = (EditText) findViewById(R.id.etReason);

        cbAwayFullday = (CheckBox) findViewById(R.id.cbAwayFullDay);
        cbDoctorCertificate = (CheckBox) findViewById(R.id.cbDoctorCertificate);


        tvFromDate = (TextView) findViewById(R.id.tvFromDate);
        tvToDate = (TextView) findViewById(R.id.tvToDate);


        //INITIALIZE DATE
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Show the current date in both date fields
        showDate(year, month, day);


        ivSign = (ImageView) findViewById(R.id.ivSign);

        // Opens the signing screen. The new signature is not returned here; onResume loads it from
        // storage when this screen comes back.
        ivSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(AbsenteeNote.this, SignActivity.class);
                startActivity(in);
            }
        });

        // Clears only the in-memory signature and the preview. It returns false, so the long press
        // is not marked as consumed.
        ivSign.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                signature = null;
                ivSign.setImageBitmap(null);
                return false;
            }
        });

        tvFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be recorded before the picker opens, because onDateSet has no other way to
                // tell which label started it.
                clickedViewId = v.getId();

                Calendar now = Calendar.getInstance();
                // The picker always opens on today's date, not on the date already shown in the
                // label.
                DatePickerDialog edpd = DatePickerDialog.newInstance(AbsenteeNote.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                edpd.show(getFragmentManager(), "Datepickerdialog");
                edpd.setAccentColor(ContextCompat.getColor(AbsenteeNote.this, R.color.beige));
            }
        });
        tvToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedViewId = v.getId();
                Calendar now = Calendar.getInstance();
                DatePickerDialog edpd = DatePickerDialog.newInstance(AbsenteeNote.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                edpd.show(getFragmentManager(), "Datepickerdialog");
                edpd.setAccentColor(ContextCompat.getColor(AbsenteeNote.this, R.color.beige));
            }
        });

        Type typeForStudents = new TypeToken<ArrayList<Student>>() {
        }.getType();
        // Gson maps the stored JSON array to a list of Student objects.
        student = new Gson().fromJson(prefs.getString("students"), typeForStudents);

        // Prefills the parent fields from the stored account; the user can still edit them.
        etParentFirstName.setText(prefs.getString("name"));
        etParentEmail.setText(prefs.getString("email"));

        // Opens the student chooser when the finger lifts. Returning false leaves the touch to the
        // EditText's own handling as well.
        etStudentFirstName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //do when hold action is finished
                        final StudentAdapter arrayAdapter = new StudentAdapter(context, student);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Select student");

                        builder.setAdapter(arrayAdapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Remembers the chosen index so submit sends the id of the
                                        // same student whose name is shown.
                                        pos = which;
                                        // Only the first name and year are filled in; last name
                                        // and class stay as the user typed them.
                                        etStudentFirstName.setText(student.get(which).getName());
                                        etStudentYear.setText(student.get(which).getYearLevel());
                                    }
                                });
                        builder.show();
                        break;
                }
                return false;
            }
        });


        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validate checks every field rather than stopping at the first empty one, so all
                // empty fields are marked together.
                if (validate()) {

                    // a user with no stored students sends the typed name without a student id
                    String studentId = "";
                    // With exactly one stored student, that student's id is used whatever pos
                    // holds. With several, pos selects: if the third of three is chosen, pos is 2
                    // and get(2) supplies the id.
                    if (student != null && student.size() > 0) {
                        studentId = student.size() > 1 ? student.get(pos).getId() : student.get(0).getId();
                    }

                    // Positional array passed unchanged to WebService.postAbsenteeData. The last
                    // two entries are the checkbox states as the strings "true" or "false".
                    String[] params = new String[]{studentId, //student id
                            etStudentFirstName.getText().toString(), //student name
                            etStudentYear.getText().toString(), //student year
                            etParentFirstName.getText().toString(), //parent name
                            etParentEmail.getText().toString(), //parent email
                            etParentMobile.getText().toString(), //parent mobile
                            tvFromDate.getText().toString(), //start date
                            tvToDate.getText().toString(), //to date
                            etReason.getText().toString(), //reason
                            cbAwayFullday.isChecked() + "", cbDoctorCertificate.isChecked() + ""};

                    // The text summary shows the checkbox states as "yes" or "no", unlike the
                    // true/false strings in params.
                    String fullDay = cbAwayFullday.isChecked() ? "yes" : "no";
                    String doctorCert = cbDoctorCertificate.isChecked() ? "yes" : "no";


                    // The summary includes the student and parent last names and the class, which
                    // the params array does not carry.
                    emailFormat =
                            "Absentee : "
                                    + etStudentLastName.getText().toString() + ", " + etStudentFirstName.getText().toString() + "\n"
                                    + "Class and Year : "
                                    + etStudentClass.getText().toString() + ", " + etStudentYear.getText().toString() + "\n"
                                    + "Duration : "
                                    + tvFromDate.getText().toString() + " - " + tvToDate.getText().toString() + "\n"
                                    + "Parent : "
                                    + etParentLastName.getText().toString() + ", " + etParentFirstName.getText().toString() + "\n"
                                    + "Email : "
                                    + etParentEmail.getText().toString() + "\n"
                                    + "Mobile number : "
                                    + etParentMobile.getText().toString() + "\n"
                                    + "Full day : "
                                    + fullDay + "\n"
                                    + "With Doctor Certificate : "
                                    + doctorCert + "\n"
                                    + "Reason for absence : "
                                    + etReason.getText().toString() + "\n";

                    // The signature check comes after validation, so a form with no signature
                    // never reaches the network even when every field is filled.
                    if (signature != null) {
                        new PostAbsenteeForm().execute(params);
                    } else {
                        Toast.makeText(context, "Please sign the absentee form first!", Toast.LENGTH_SHORT).show();
                    }


                }


            }
        });

    }


    /**
     * Each check runs on its own, and each failure calls requestFocus, so focus ends on the last
     * failing field in order. If the student name and mobile are both empty, both get an error and
     * focus lands on mobile.
     */
    public Boolean validate() {

        valid = true;

        if (TextUtils.isEmpty(etStudentFirstName.getText().toString())) {
            etStudentFirstName.setError("Required Field!");
            etStudentFirstName.requestFocus();
            valid = false;
        }

        if (TextUtils.isEmpty(etStudentYear.getText().toString())) {
            etStudentYear.setError("Required Field!");
            etStudentYear.requestFocus();
            valid = false;
        }

        if (TextUtils.isEmpty(etParentFirstName.getText().toString())) {
            etParentFirstName.setError("Required Field!");
            etParentFirstName.requestFocus();
            valid = false;
        }


        if (TextUtils.isEmpty(etParentEmail.getText().toString())) {
            etParentEmail.setError("Required Field!");
            etParentEmail.requestFocus();
            valid = false;
        }


        if (TextUtils.isEmpty(etParentMobile.getText().toString())) {
            etParentMobile.setError("Required Field!");
            etParentMobile.requestFocus();
            valid = false;
        }

        return valid;
    }


    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground calls the web service
     * off it, and onPostExecute dismisses the dialog and reports the outcome.
     */
    private class PostAbsenteeForm extends AsyncTask<String, String, String> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setMessage("Sending information...");
            pd.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Reads the signature field and the stored access token at the moment the background
            // work runs. A null return is treated as a connection failure.
            return WebService.postAbsenteeData(signature, prefs.getString("accessToken"), params, context);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pd.dismiss();

            // Only null counts as failure; any non-null string, whatever it contains, is reported
            // as sent.
            if (result == null) {
                Toast.makeText(context, "Error connecting to server...", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Information sent!", Toast.LENGTH_LONG).show();
                Log.i("absentee form result", result);


                try {
                    // Writes to the app's internal files directory, replacing pic.png on every
                    // successful submit.
                    File root = getFilesDir();

                    if (root.canWrite() && signature != null) {
                        pic = new File(root, "pic.png");
                        // try-with-resources closes the stream even when compress or flush throws.
                        try (FileOutputStream out = new FileOutputStream(pic)) {
                            signature.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        }
                        // Clearing the signature blocks another submit until onResume loads a
                        // signature again.
                        signature = null;
                        ivSign.setImageBitmap(null);
                    }
                } catch (IOException e) {
                    // A write failure is only logged; the user has already been told the
                    // information was sent.
                    Log.e("BROKEN", "Could not write file " + e.getMessage());
                }

            }
        }
    }

    //DATE PICKERDIALOG
    private void showDate(int year, int month, int day) {
        tvFromDate.setText(new StringBuilder().append(day).append("/").append(month + 1).append("/").append(year));
        tvToDate.setText(new StringBuilder().append(day).append("/").append(month + 1).append("/").append(year));
    }

    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {

    }

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so 1 is added for display. Taps that came
     * from neither label leave both labels unchanged.
     */
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        if (clickedViewId == R.id.tvFromDate) {
            tvFromDate.setText(new StringBuilder().append(dayOfMonth).append("/")
                    .append(monthOfYear + 1).append("/").append(year));

        } else if (clickedViewId == R.id.tvToDate) {
            tvToDate.setText(new StringBuilder().append(dayOfMonth).append("/")
                    .append(monthOfYear + 1).append("/").append(year));

        }

    }


    /**
     * Supplies the rows for the student chooser dialog, showing each student's name in the
     * platform single-choice row layout.
     */
    public class StudentAdapter extends BaseAdapter {
        Context context;
        List<Student> students;

        public StudentAdapter(Context context, List<Student> userList) {
            this.context = context;
            this.students = userList;
        }

        @Override
        public int getCount() {
            // Throws if the list is null, since size is called directly.
            return students.size();
        }

        @Override
        public Object getItem(int position) {
            return students.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id; the dialog callback works with the same index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            // Inflates a row only when no recycled view is passed in; otherwise only the name text
            // is replaced.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }

            TextView studentName = (TextView) row.findViewById(android.R.id.text1);
            studentName.setText(students.get(position).getName());


            return row;

        }
    }

    /**
     * Wraps the base context so the Calligraphy library can apply its fonts to this screen's
     * views.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The file name is built from the stored userName, so each account reads its own signature
        // file. This runs on every resume and replaces whatever signature was in memory.
        signature = FileData.getImage("signature_" + prefs.getString("userName") + ".png", "signature", context);
        ivSign.setImageBitmap(signature);
    }


}
