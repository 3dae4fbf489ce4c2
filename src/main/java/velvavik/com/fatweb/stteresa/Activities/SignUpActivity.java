/*
 * Collects registration details, checks them on the UI thread and sends them through
 * WebService.registerUser on a background task. validate marks every empty required field in one
 * pass instead of stopping at the first. Only a fully valid form is packed into a five-item string
 * array: email, name, lower-cased access level, a students JSON object and contact number.
 * RegisterUser shows the progress bar and disables submit while the request runs. Afterwards
 * errorOf turns the response into either null, which closes the activity, or a message shown in a
 * toast.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.fatweb.myschoolapps.stteresa.R;

import org.json.JSONArray;
import org.json.JSONObject;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends AppCompatActivity {

    // shown in the spinner; sent in lower case as access_level
    static final String[] ACCESS_LEVELS = {"Parent", "Teacher", "Student"};

    Context context;
    EditText etEmail, etName, etStudentName, etStudentYear, etContactNumber;
    Spinner spAccessLevel;
    Button btnSubmit;
    ProgressBar pbLoading;

    /**
     * Reset to true at the start of each validate call and cleared by any failing check, so it
     * reflects only the latest attempt.
     */
    boolean valid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;

        etEmail = (EditText) findViewById(R.id.etEmail);
        etName = (EditText) findViewById(R.id.etName);
        etStudentName = (EditText) findViewById(R.id.etStudentName);
        etStudentYear = (EditText) findViewById(R.id.etStudentYear);
        etContactNumber = (EditText) findViewById(R.id.etContactNumber);
        spAccessLevel = (Spinner) findViewById(R.id.spAccessLevel);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ACCESS_LEVELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAccessLevel.setAdapter(adapter);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void validate() {
        valid = true;
        // Lower-casing turns the spinner's "Parent" into "parent", the form compared below and
        // sent to the server.
        String accessLevel = spAccessLevel.getSelectedItem().toString().toLowerCase();

        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmail.setError("E-mail must not be empty!");
            valid = false;
        }
        if (TextUtils.isEmpty(etName.getText().toString())) {
            etName.setError("Name must not be empty!");
            valid = false;
        }
        if (TextUtils.isEmpty(etContactNumber.getText().toString())) {
            etContactNumber.setError("Contact number must not be empty!");
            valid = false;
        }
        // a parent names a child; the others may leave the student empty
        if (accessLevel.equals("parent") || !TextUtils.isEmpty(etStudentName.getText().toString())) {
            if (TextUtils.isEmpty(etStudentName.getText().toString())) {
                etStudentName.setError("Student name must not be empty!");
                valid = false;
            }
            if (TextUtils.isEmpty(etStudentYear.getText().toString())) {
                etStudentYear.setError("Student year must not be empty!");
                valid = false;
            }
        }

        if (valid) {
            try {
                // registerUser reads resources[3] as {"students":[...]}; the keys are Student's
                JSONArray students = new JSONArray();
                // With no student name, an empty students array is sent rather than an entry with
                // blank fields.
                if (!TextUtils.isEmpty(etStudentName.getText().toString())) {
                    JSONObject student = new JSONObject();
                    student.put("name", etStudentName.getText().toString());
                    student.put("year_level", etStudentYear.getText().toString());
                    students.put(student);
                }
                JSONObject studentsJson = new JSONObject();
                studentsJson.put("students", students);

                // The item order must stay as it is; the contact number travels last, after the
                // students JSON.
                String[] params = {etEmail.getText().toString(),
                        etName.getText().toString(),
                        accessLevel,
                        studentsJson.toString(),
                        etContactNumber.getText().toString()};
                new RegisterUser().execute(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A new task is created for each submit. Because execute runs onPreExecute before returning,
     * the button is disabled at once, which blocks a second request while one is still running.
     */
    private class RegisterUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            btnSubmit.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. A null result is read by errorOf as an unreachable server.
            return WebService.registerUser(params, context);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Both outcomes re-enable the form, so a failed attempt can be submitted again.
            pbLoading.setVisibility(View.GONE);
            btnSubmit.setEnabled(true);

            String error = errorOf(response);
            if (error == null) {
                Toast.makeText(context, "Registration successful! You can now sign in.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(context, "Registration failed: " + error, Toast.LENGTH_LONG).show();
            }
        }
    }

    // null when the server's answer is a success, else what went wrong
    static String errorOf(String response) {
        if (response == null) {
            return "the server could not be reached.";
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("error")) {
                return json.optString("error_description", json.optString("error"));
            }
            if (json.has("status") && !json.getString("status").equalsIgnoreCase("Ok!")) {
                return json.optString("message", json.getString("status"));
            }
            return null;
        } catch (Exception ex) {
            return "unexpected answer from the server.";
        }
    }
}
