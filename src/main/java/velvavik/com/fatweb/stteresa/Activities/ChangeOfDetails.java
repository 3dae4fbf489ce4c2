/*
 * Lets a signed-in parent edit their name, email and mobile number, list students with a year
 * level each, and send the changes to the server. onCreate pre-fills the parent fields from
 * SecurePreferences, sets up the title spinner and the year pickers, and records every student
 * name/year pair in addedEditTexts: the first pair comes from the layout and each tap on "add
 * more" adds another. The submit button runs validate, which requires a parent name and then
 * starts SendDetails. That task builds a JSON body from the User and the student rows that have a
 * name, and PUTs it through RestClient with the stored access token. onPostExecute closes the
 * progress dialog, then shows either a success dialog that leaves the screen or an error snackbar.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import velvavik.com.fatweb.stteresa.Connectivity.RestClient;
import velvavik.com.fatweb.stteresa.DataObjects.SignUpExtraFields;
import velvavik.com.fatweb.stteresa.DataObjects.User;
import velvavik.com.fatweb.stteresa.Dialog.Msg;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Parent fields and the submit button are bound by ButterKnife; the first student pair and the
 * other views are looked up by id in onCreate.
 */
public class ChangeOfDetails extends AppCompatActivity {


    @BindView(R.id.btnSubmit)
    Button btnSubmit;
    /**
     * The first student row from the layout; each row added later uses its own local EditTexts
     * instead.
     */
    EditText etStudentName, etStudentYear;

    /**
     * Read from preferences in onCreate; userId becomes the User id in validate, and the other
     * three only pre-fill the form.
     */
    String phone, name, email, userId;

    /**
     * Entries for the title spinner, with "Title" first.
     */
    private String[] arraySpinner;
    private ScrollView scrollview;
    @BindView(R.id.etParentName)
    EditText etParentName;
    @BindView(R.id.etParentEmail)
    EditText etParentEmail;
    @BindView(R.id.etParentMobile)
    EditText etParentMobile;

    ImageView ivSchoolLogo;
    Context context;
    TextView tvAddmore;
    LinearLayout llExtra;
    /**
     * Opened on the "userPreferences" store in onCreate; SendDetails also reads the access token
     * from it.
     */
    SecurePreferences prefs;
    /**
     * Row counter: 1 stands for the layout's own pair, and each add-more tap increments it before
     * use, so the first added row is numbered 2.
     */
    int generateId = 1;
    /**
     * Set by validate on each submit; a request is sent only while it is true.
     */
    Boolean validate = false;
    /**
     * Every student name/year pair in on-screen order; SendDetails walks this list to build the
     * students array.
     */
    List<SignUpExtraFields> addedEditTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_of_details);
        // Must follow setContentView and precede the setText calls below, because the bound fields
        // are only filled in here.
        ButterKnife.bind(this);

        context = this;
        // Created before the getString reads below, which depend on it.
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);
        addedEditTexts = new ArrayList<SignUpExtraFields>();

        email = prefs.getString("email");
        userId = prefs.getString("userId");
        phone = prefs.getString("phone");
        name = prefs.getString("name");

        etParentName.setText(name);
        etParentMobile.setText(phone);
        etParentEmail.setText(email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);
        ivSchoolLogo = (ImageView)findViewById(R.id.ivSchoolLogo);
        // Loads the splash drawable into the header logo, caching it on disk.
        Glide.with(context).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);

        //====================== Font ====================//
        TextView dashboardLabel = (TextView) findViewById(R.id.dashboard_label);
        // The label's font is set directly, while the rest of the screen's fonts come through the
        // Calligraphy wrapper in attachBaseContext.
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
        dashboardLabel.setTypeface(type);
        dashboardLabel.setAllCaps(true);



        //=========================== SPINNER ==========================//
        arraySpinner = new String[] {
                "Title", "Mr", "Mrs", "Ms", "Dr"
        };
        // Only the labels are set on the spinner; its selection is not read in this class.
        final Spinner s = (Spinner) findViewById(R.id.cod_title_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, arraySpinner);
        s.setAdapter(adapter);

        etStudentName = (EditText)findViewById(R.id.etStudentName);
        etStudentYear = (EditText)findViewById(R.id.etStudentYear);

        // Show a year picker instead of the keyboard when the field is tapped
        etStudentYear.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event){
                // Only ACTION_UP opens the picker, so a tap shows one dialog rather than one per
                // touch event; returning false leaves the event to the EditText as well.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);
                        // Year choices 1 to 8; the tapped entry's text is written straight into
                        // the year field.
                        arrayAdapter.add("1");
                        arrayAdapter.add("2");
                        arrayAdapter.add("3");
                        arrayAdapter.add("4");
                        arrayAdapter.add("5");
                        arrayAdapter.add("6");
                        arrayAdapter.add("7");
                        arrayAdapter.add("8");
                        b.setTitle("Select year");
                        b.setAdapter(arrayAdapter,new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                etStudentYear.setText(arrayAdapter.getItem(which));
                            }
                        });
                        b.show();
                        break;
                }
                return false;

            }



        });


        // Registers the layout's own pair first so it leads the students array.
        addedEditTexts.add(new SignUpExtraFields(etStudentName,etStudentYear));

        llExtra = (LinearLayout)findViewById(R.id.llExtra);

        tvAddmore = (TextView)findViewById(R.id.tvAddmore);
        tvAddmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Incremented before use: the second tap gives 3, so the hints read "Student 3
                // Name" and the tags "etStudentName3".
                generateId++;

                // These locals shadow the fields, so each row's picker listener writes into that
                // row's own year field, not into the first one.
                EditText etStudentName, etStudentYear;

                etStudentName = new EditText(context);
                etStudentYear = new EditText(context);

                etStudentName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                etStudentYear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                etStudentName.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf"));
                etStudentYear.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf"));

                // Number input type, in case the field gets the keyboard as well as the picker.
                etStudentYear.setInputType(InputType.TYPE_CLASS_NUMBER);

                // The tag and hint both carry the row number held in generateId.
                etStudentName.setTag("etStudentName"+generateId);
                etStudentYear.setTag("etStudentYear"+generateId);

                etStudentName.setHint("Student "+generateId+" Name");
                etStudentYear.setHint("Student "+generateId+" Year");


                etStudentYear.setOnTouchListener( new View.OnTouchListener() {
                    @Override
                    public boolean onTouch (View v, MotionEvent event){
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_UP:

                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                // Same choices as the first picker, shown with the single-choice
                                // item layout.
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
                                arrayAdapter.add("1");
                                arrayAdapter.add("2");
                                arrayAdapter.add("3");
                                arrayAdapter.add("4");
                                arrayAdapter.add("5");
                                arrayAdapter.add("6");
                                arrayAdapter.add("7");
                                arrayAdapter.add("8");
                                b.setTitle("Select year");
                                b.setAdapter(arrayAdapter,new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        etStudentYear.setText(arrayAdapter.getItem(which));
                                    }
                                });
                                b.show();
                                break;
                        }
                        return false;

                    }



                });

                // Added before the views go on screen, so the list order matches the order of the
                // rows.
                addedEditTexts.add(new SignUpExtraFields(etStudentName,etStudentYear));

                TextInputLayout tl1 = new TextInputLayout(context);
                TextInputLayout tl2 = new TextInputLayout(context);
                // One params object, whose width is taken from llExtra at tap time, is shared by
                // both TextInputLayouts and the row container.
                LinearLayout.LayoutParams thisLayoutParams = new LinearLayout.LayoutParams(llExtra.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);

                // Wrapping each EditText in a TextInputLayout makes its hint float above the text
                // once typed.
                tl1.addView(etStudentName);
                tl2.addView(etStudentYear);
                tl1.setLayoutParams(thisLayoutParams);
                tl2.setLayoutParams(thisLayoutParams);

                LinearLayout thisLayout = new LinearLayout(context);
                thisLayout.setLayoutParams(thisLayoutParams);
                thisLayout.setOrientation(LinearLayout.VERTICAL);
                thisLayout.addView(tl1);
                thisLayout.addView(tl2);

                // Each new row goes at the end of llExtra, below the rows added before it.
                llExtra.addView(thisLayout);



            }
        });









        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Validation and the request are kept in validate, so one tap does both.
                validate();


            }
        });







    }














    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping the base context lets Calligraphy apply the fonts to views inflated for this
        // screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }






    /**
     * Only the parent name is checked; email and mobile may be blank and are left out of the
     * request. An empty name shows the error on that field and sends nothing.
     */
    private void validate() {

        if (TextUtils.isEmpty(etParentName.getText().toString()) ) {
            etParentName.setError("This field must not be empty!");
            validate = false;
        } else {
            validate = true;
        }

        if (validate) {
            // The User carries the stored userId together with the current text of the three
            // parent fields.
            User u = new User();
            u.setId(userId);

            u.setName(etParentName.getText().toString());
            u.setEmail(etParentEmail.getText().toString());
            u.setPhone(etParentMobile.getText().toString());

            // A fresh task is made on each submit because an AsyncTask instance can run only once.
            new SendDetails().execute(u);
        }

    }

    /**
     * Sends the User and student rows in the background; the Boolean it returns picks the success
     * dialog or the error message.
     */
    private class SendDetails extends AsyncTask<User, String, Boolean> {
        /**
         * Set by the HTTP callbacks and by the catch block, then returned from doInBackground.
         */
        Boolean success = false;
        String response;
        ProgressDialog pd;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the update runs.
            pd = new ProgressDialog(context);
            pd.setMessage("Updating details...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(User... users) {
            try {
                JSONObject jObject = new JSONObject();
                jObject.accumulate("id", "");
                jObject.accumulate("name", users[0].getName());
                // Email and contact_number are added only when non-empty, so blank fields are left
                // out of the body.
                if (!TextUtils.isEmpty(users[0].getEmail())) {
                    jObject.accumulate("email", users[0].getEmail());
                }

                if (!TextUtils.isEmpty(users[0].getPhone())) {
                    jObject.accumulate("contact_number", users[0].getPhone());
                }

                // the students named in the form, with Student's keys
                JSONArray students = new JSONArray();
                // Rows with an empty name are skipped, while an empty year is sent as is: rows
                // ("Ana","3") and ("","5") give [{"name":"Ana","year_level":"3"}].
                for (SignUpExtraFields fields : addedEditTexts) {
                    if (!TextUtils.isEmpty(fields.getStudentName().getText().toString())) {
                        JSONObject student = new JSONObject();
                        student.put("name", fields.getStudentName().getText().toString());
                        student.put("year_level", fields.getStudentYear().getText().toString());
                        students.put(student);
                    }
                }
                // The students key appears only when at least one row has a name.
                if (students.length() > 0) {
                    jObject.accumulate("students", students);
                }


                // The payload is nested under a "users" key: {"users":{"id":"","name":...}}.
                JSONObject jsonParams = new JSONObject();
                jsonParams.accumulate("users", jObject);

                StringEntity entity = new StringEntity(jsonParams.toString());
                Log.i("test date", jsonParams.toString());
                // The request is a PUT to the configured base URL plus /api/user, with the access
                // token from preferences in the query string.
                RestClient.put(context, context.getString(R.string.url_main) + "/api/user?access_token=" + prefs.getString("accessToken"), entity, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        success = false;
                        Log.d("response", responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        success = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.d("response", errorResponse.toString());
                        success = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        success = true;
                    }

                    // A status of "Ok!" in any letter case means success, and any other status
                    // means failure; with no status at all the response counts as success. If
                    // reading the status throws, success keeps its earlier value.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("response", response.toString());
                        try {

                            if (response.has("status")) {
                                if (response.getString("status").equalsIgnoreCase("Ok!")) {
                                    success = true;
                                } else {
                                    success = false;
                                }
                            } else {
                                success = true;
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        success = true;
                        Log.i("response", response.toString());
                    }
                });


            } catch (Exception ex) {
                ex.printStackTrace();
                success = false;
            }
            // Returns the flag as it stands when this method finishes.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The progress dialog is closed before either outcome is shown.
            pd.dismiss();
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            if (success) {
                builder.setTitle("Success!");
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After Close, onBackPressed takes the user off this screen.
                        onBackPressed();
                    }
                });
                builder.show();
            } else {
                Msg msg = new Msg();
                // The snackbar is anchored to the parent-name field.
                msg.SnackbarMessage("Error", etParentName);
            }
        }
    }

}
