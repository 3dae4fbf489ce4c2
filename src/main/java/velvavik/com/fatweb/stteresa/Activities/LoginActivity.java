/*
 * Signs a user in and prepares the dashboard data before opening it. If a user name is saved,
 * onCreate fills in the saved credentials and signs in at once; otherwise the sign-in button calls
 * validate. validate starts authenticateUser, which calls WebService.loginUser off the main thread
 * and stores the tokens and credentials. On success, GetData reads the stored access token and
 * downloads alerts, events, newsletters, news and user details. It saves them through DBAdapter
 * and then calls navigate. On Android M and later a permission request is posted one second after
 * onCreate.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Pins;
import velvavik.com.fatweb.stteresa.DataObjects.User;
import velvavik.com.fatweb.stteresa.Permission.CheckPermission;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    Context context;
    User thisUser;
    private EditText etEmail;
    private EditText etPassword;
    private Button btnSignIn;
    private ProgressBar pbLoading;
    private Button btnRegister;
    private LinearLayout llButtons;
    /**
     * Shared by both tasks: authenticateUser writes the tokens here and GetData reads
     * "accessToken" back, so they must run in that order.
     */
    private SecurePreferences prefs;

    @BindView(R.id.tvForgotPassword)
    TextView tvForgotPassword;

    boolean valid = false;

    final int MY_PERMISSIONS_REQUEST = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        context = this;
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        llButtons = (LinearLayout) findViewById(R.id.llButtons);

        // userName is only written after a login that returned an access token, so its presence
        // triggers an automatic sign-in with the saved password.
        if(prefs.getString("userName") != null){
            etEmail.setText(prefs.getString("userName"));
            etPassword.setText(prefs.getString("password"));
            validate();
        }

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
                startActivity(i);
            }
        });

        // The Handler is created on the main thread, so the runnable runs there after 1000 ms.
        // Runtime permissions exist only from API 23, so older versions skip the request.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission();
                }
            }
        }, 1000);

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, ForgotPasswordActivity.class));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * finish closes the login screen, so Back from the dashboard does not return here.
     */
    public void navigate(){
        Intent i = new Intent(this, DashBoardActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The email check sets valid and the password check can only clear it. For example, email "a"
     * with an empty password gives true and then false, so no task starts. With both fields empty,
     * both show errors.
     */
    public void validate(){
        if(TextUtils.isEmpty(etEmail.getText().toString())){
            etEmail.setError("E-mail must not be empty!");
            valid = false;
        }
        else
        {
            valid = true;
        }
        if(TextUtils.isEmpty(etPassword.getText().toString())){
            etPassword.setError("Password must not be empty!");
            valid = false;
        }

        if(valid){
            String[] params = {etEmail.getText().toString(), etPassword.getText().toString()};
            authenticateUser authenticate = new authenticateUser();
            authenticate.execute(params);
        }

    }

    /**
     * MY_PERMISSIONS_REQUEST is passed as the request code, and the platform returns that code
     * with the permission result.
     */
    private void checkPermission(){
        CheckPermission permissionCheck = new CheckPermission();
        permissionCheck.RequestAll(MY_PERMISSIONS_REQUEST, context, this);
    }

    private class authenticateUser extends AsyncTask<String, String, String>
    {
        /**
         * Runs on the main thread before doInBackground; hiding the buttons and disabling the
         * fields stops a second sign-in while this one runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbLoading.setVisibility(View.VISIBLE);
            llButtons.setVisibility(View.GONE);
            etEmail.setEnabled(false);
            etPassword.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays the connection error when loginReturn is null; a returned User with no access
            // token counts as wrong credentials.
            String uiUpdate = "Error connecting to server...";
            User loginReturn =  WebService.loginUser(params[0], params[1], context);
            if(loginReturn != null)
            {
                if(loginReturn.getAccessToken()!=null) {
                    // These are saved before "success" is returned because GetData, started from
                    // onPostExecute, reads the access token from prefs. The saved user name and
                    // password drive the automatic sign-in on the next start.
                    prefs.put("accessToken", loginReturn.getAccessToken());
                    prefs.put("refreshToken", loginReturn.getRefreshToken());
                    prefs.put("userName", params[0]);
                    prefs.put("password", params[1]);
                    uiUpdate = "success";
                } else {
                    uiUpdate = "Invalid e-mail or password!";
                }
            }

            return uiUpdate;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // "success" starts GetData, whose constructor shows a non-cancelable dialog. Any other
            // string becomes the dialog message and the password is cleared. The controls are
            // re-enabled in both cases.
            if(s != null)
            {
                switch(s)
                {
                    case "success":
                        new GetData().execute();
                        break;
                    default:
                        etPassword.setText("");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Login failed");
                        builder.setMessage(s);
                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing but close the dialog
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        break;
                }
            }
            pbLoading.setVisibility(View.GONE);
            llButtons.setVisibility(View.VISIBLE);
            etEmail.setEnabled(true);
            etPassword.setEnabled(true);
        }
    }

    private class GetData extends AsyncTask<String, String, String>
    {
        DBAdapter db;
        /**
         * Ends up holding the outcome of the last non-null list checked in doInBackground.
         */
        Boolean success = false;
        List<Alert> alertList;
        List<Event> eventList;
        List<News> newsList;
        List<Newsletter> newsLetterList;
        List<Pins> pinList;
        List<Feed> feed;
        ProgressDialog pd = new ProgressDialog(context);

        /**
         * The constructor runs on the thread that creates the task, here the main thread inside
         * authenticateUser.onPostExecute, so the dialog shows before any work starts.
         */
        protected GetData()
        {
            pd.setMessage("Preparing the dashboard...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
                // These empty lists are replaced by the WebService results, which may be null; the
                // null checks below depend on that.
                alertList = new ArrayList<>();
                eventList = new ArrayList<>();
                newsList = new ArrayList<>();
                newsLetterList = new ArrayList<>();
                pinList = new ArrayList<>();
                feed = new ArrayList<>();
                db = new DBAdapter(context);
                String returnValue = null;
                // Any exception in this block, including one from dereferencing thisUser, makes
                // the task return "error".
                try {
                    alertList = WebService.getAlerts(prefs.getString("accessToken"), context);
                    eventList = WebService.getEvents(prefs.getString("accessToken"), context);
                    newsLetterList = WebService.getNewsLetters(prefs.getString("accessToken"), context);
                    newsList = WebService.getNews(prefs.getString("accessToken"), context);
                    thisUser = WebService.getUserDetails(prefs.getString("accessToken"), context);
                    prefs.put("userId", thisUser.getId());
                    prefs.put("email", thisUser.getEmail());
                    prefs.put("name", thisUser.getName());
                    prefs.put("userType", thisUser.getAccessLevel());
                    // Teachers are stored in Arrays.toString form, such as "[a, b]", while
                    // students are stored as Gson JSON.
                    prefs.put("teachers", Arrays.toString(thisUser.getTeachers()));
                    prefs.put("phone", thisUser.getPhone());
                    prefs.put("androidVersion", thisUser.getAndroidVersion());
                    prefs.put("students", new Gson().toJson(thisUser.getStudents()));
                    db.dataRecentlyViewedReset();
                    // Each non-null list sets success to true, then back to false if it is empty.
                    // Take alerts with 2 items, events empty and the rest null: the result is
                    // true, then false, so returnValue stays null. A non-empty list replaces its
                    // table and adds each item to the feed; an empty one leaves the earlier rows
                    // in place.
                    if(alertList != null)
                    {
                        success = true;
                        if(alertList.size()>0)
                        {
                            db.dataAlertReset();
                            db.insertAlerts(alertList);
                            for(Alert alert : alertList){
                                // The second Feed argument is the source code used in this method:
                                // alerts 0, events 2, news 3, newsletters 4.
                                db.insertToFeed(new Feed(alert, 0));
                            }
                        }
                        else{
                            success = false;
                        }

                    }
                    if(eventList!=null)
                    {
                        success = true;
                        if(eventList.size() > 0)
                        {
                            db.dataEventReset();
                            db.insertEvents(eventList);
                            for(Event event : eventList){
                                db.insertToFeed(new Feed(event, 2));
                            }
                        }
                        else{
                            success = false;
                        }

                    }
                    if(newsLetterList!=null)
                    {
                        success = true;
                        if(newsLetterList.size() > 0)
                        {
                            db.dataNewsletterReset();
                            db.insertNewsletter(newsLetterList);
                            for(Newsletter newsletter : newsLetterList){
                                db.insertToFeed(new Feed(newsletter, 4));
                            }
                        }
                        else{
                            success = false;
                        }

                    }
                    if(newsList!=null)
                    {
                        success = true;
                        if(newsList.size() > 0)
                        {
                            db.dataNewsReset();
                            db.insertNews(newsList);
                            for(News news : newsList){
                                db.insertToFeed(new Feed(news, 3));
                            }
                        }
                        else{
                            success = false;
                        }
                    }
                    if(success)
                    {
                        returnValue = "success";
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    returnValue = "error";
                }

                // Null when every list was null or the last non-null list was empty, and "error"
                // after any exception.
                return returnValue;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "error" shows a toast and hides the dialog; any other non-empty value navigates to
            // the dashboard; null or "" only shows a toast. The dismiss at the end runs for every
            // result.
            if(result != null && !result.equals("")) {
                if(result.equals("error")) {
                    Toast.makeText(context, "Error getting data!", Toast.LENGTH_LONG).show();
                    pd.hide();
                }
                else {
                    pd.dismiss();
                    navigate();
                }
            }
            else
            {
                Toast.makeText(context, "Error getting data!", Toast.LENGTH_LONG).show();
            }
            pd.dismiss();
        }
    }
}
