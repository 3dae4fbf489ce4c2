/*
 * Lists absentee forms for the signed-in user and lets each pending form be approved or rejected.
 * On create and on each swipe-to-refresh, GetAbsentee fetches the forms with the stored access
 * token in the background, then either binds them to the RecyclerView through AbsenteeAdapter or
 * shows the no-data label. An approve or reject tap sets the item's status and sends it with
 * ProcessAbsenteeForm. A non-null reply from that call triggers RefreshAbsentee, which reloads the
 * list behind a progress dialog. The absentees field is shared by all the loaders: it is written
 * on the background thread and then read in onPostExecute.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import java.util.List;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Absentee;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AbsenteeListActivity extends AppCompatActivity {
    ProgressBar pbLoading;
    RecyclerView rvAbsentee;
    Context context;
    SecurePreferences prefs;
    TextView tvNodata;
    DBAdapter db;
    AbsenteeAdapter adapter;
    /**
     * Replaced wholesale by each load rather than edited in place; the adapter built in
     * onPostExecute wraps whichever list the latest load returned.
     */
    List<Absentee> absentees;
    SwipeRefreshLayout swipeContainer;
    ImageView ivSchoolLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absentee_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;
        // The "accessToken" read from these preferences is passed to every WebService call in this
        // activity.
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);
        db = new DBAdapter(context);

        ivSchoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        Glide.with(context)
                .load(R.drawable.splash)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivSchoolLogo);

        TextView dashboardLabel = (TextView) findViewById(R.id.dashboard_label);
        Typeface type = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
        dashboardLabel.setTypeface(type);
        dashboardLabel.setAllCaps(true);
        rvAbsentee = (RecyclerView)findViewById(R.id.rvAbsentee);
        tvNodata = (TextView)findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Lays out extra space beyond the visible area so items are prepared ahead of scrolling
        RecyclerView.LayoutManager layout = new LinearLayoutManager(context)
        {
            @Override protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };

        rvAbsentee.setLayoutManager(layout);

        // Initial load. Each load uses a new task instance because an AsyncTask can be executed
        // only once.
        new GetAbsentee().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetAbsentee().execute();
            }
        });
    }


    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns "Success" only when the service gives a non-null, non-empty list, so a failed call
     * and an empty result both reach onPostExecute as null.
     */
    private class GetAbsentee extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            absentees = WebService.getAbsenteeForms(prefs.getString("accessToken"), context);
            String flag = null;
            if (absentees != null && absentees.size() > 0){
                flag = "Success";
            }
            return flag;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Stops the swipe spinner on every outcome, whether this load came from the initial
            // call or from a pull-to-refresh.
            swipeContainer.setRefreshing(false);
            if (s != null)
            {
                if (absentees.size() > 0)
                {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    // A fresh adapter wraps the newly fetched list each time, replacing whatever
                    // the RecyclerView showed before.
                    adapter = new AbsenteeAdapter(absentees);
                    adapter.notifyDataSetChanged();
                    rvAbsentee.setAdapter(adapter);
                }
                else
                {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            }
            else{
                // The RecyclerView's current adapter is left as it is here, so rows from an
                // earlier successful load are not cleared.
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Performs the same fetch and UI update as GetAbsentee, but under a modal ProgressDialog. It
     * is started after a form has been processed.
     */
    private class RefreshAbsentee extends AsyncTask<String, String, String>{
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setMessage("loading...");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            absentees = WebService.getAbsenteeForms(prefs.getString("accessToken"), context);
            String flag = null;
            if (absentees != null && absentees.size() > 0){
                flag = "Success";
            }
            return flag;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            swipeContainer.setRefreshing(false);
            // The dialog is dismissed before branching so it closes on every outcome.
            pd.dismiss();
            if (s != null)
            {
                if (absentees.size() > 0)
                {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    adapter = new AbsenteeAdapter(absentees);
                    adapter.notifyDataSetChanged();
                    rvAbsentee.setAdapter(adapter);
                }
                else
                {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            }
            else{
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds each Absentee to an item_absentee card and wires that card's approve and reject
     * buttons to ProcessAbsenteeForm.
     */
    public class AbsenteeAdapter extends RecyclerView.Adapter<AbsenteeAdapter.PostViewHolder>{

        private List<Absentee> absenteeList;

        public AbsenteeAdapter(List<Absentee> absenteeList){
            // Keeps the caller's list reference, so getItemCount and onBindViewHolder read the
            // same list that the loader assigned.
            this.absenteeList = absenteeList;
        }

        @Override
        public int getItemCount() {
            return absenteeList.size();
        }

        /**
         * Caches the card's view lookups once per inflated view, so binding does not call
         * findViewById again.
         */
        public class PostViewHolder extends RecyclerView.ViewHolder{

            protected TextView tvStudentName;
            protected TextView tvClassYear;
            protected TextView tvDuration;
            protected TextView tvParentName;
            protected TextView tvParentContact;
            protected TextView tvParentEmail;
            protected TextView tvDoctorCertificate;
            protected TextView tvFullDay;
            protected TextView tvReason;

            protected TextView tvAbsenteeStatus;
            protected LinearLayout llButtons;
            protected Button btnApprove;
            protected Button btnReject;

            public PostViewHolder(View v){
                super(v);

                tvStudentName = (TextView)v.findViewById(R.id.tvStudentName);
                tvClassYear = (TextView)v.findViewById(R.id.tvClassYear);
                tvDuration = (TextView)v.findViewById(R.id.tvDuration);
                tvParentName = (TextView)v.findViewById(R.id.tvParentName);
                tvParentContact = (TextView)v.findViewById(R.id.tvParentContact);
                tvParentEmail = (TextView)v.findViewById(R.id.tvParentEmail);
                tvDoctorCertificate = (TextView)v.findViewById(R.id.tvDoctorCertificate);
                tvFullDay = (TextView)v.findViewById(R.id.tvFullDay);
                tvReason = (TextView)v.findViewById(R.id.tvReason);
                tvAbsenteeStatus = (TextView)v.findViewById(R.id.tvAbsenteeStatus);
                llButtons = (LinearLayout)v.findViewById(R.id.llButtons);
                btnApprove = (Button)v.findViewById(R.id.btnApprove);
                btnReject = (Button)v.findViewById(R.id.btnReject);
            }
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int position) {

            // Declared final so both click listeners below capture this exact list object.
            final Absentee item = absenteeList.get(position);
            postViewHolder.tvStudentName.setText("Student : " + item.getStudentFirstName());
            postViewHolder.tvClassYear.setText("Year : " + item.getStudentYear());
            postViewHolder.tvDuration.setText("Duration : " + item.getAbsentStartDate() + " - " + item.getAbsentEndDate());
            postViewHolder.tvParentName.setText("Parent : " + item.getParentFirstName());
            postViewHolder.tvParentContact.setText("Contact : " + item.getParentContactNumber());
            postViewHolder.tvParentEmail.setText("Email : " + item.getParentEmailAddress());

            try {
                String hasMD = "no";
                // String.valueOf turns the getter's result into text, so only a case-insensitive
                // "true" gives "yes". For example, "TRUE" gives yes, while false or any other
                // value gives no.
                if (String.valueOf(item.getHasMedicalCertificate()).equalsIgnoreCase("true")){
                    hasMD = "yes";
                }

                String fullDay = "no";
                if (String.valueOf(item.getIsFullDay()).equalsIgnoreCase("true")){
                    fullDay = "yes";
                }
                postViewHolder.tvDoctorCertificate.setText("With Doctor Certificate : " + hasMD);
                postViewHolder.tvFullDay.setText("Full Day : " + fullDay);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            postViewHolder.tvReason.setText("Reason : " + item.getReason());

            // The bold typeface is created from assets on every bind.
            Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
            postViewHolder.tvAbsenteeStatus.setTypeface(type);

            try {
                // If getStatus() returns null, the exception is caught, and the recycled holder
                // keeps the status text, color and button visibility from its previous binding.
                if (item.getStatus().equalsIgnoreCase("pending")){

                    postViewHolder.tvAbsenteeStatus.setText("Pending");
                    postViewHolder.tvAbsenteeStatus.setTextColor(getResources().getColor(R.color.dark_gray));
                    postViewHolder.llButtons.setVisibility(View.VISIBLE);

                }else{
                    // Buttons show only for pending forms. A status other than approved or
                    // rejected keeps whatever text the holder already had.
                    postViewHolder.llButtons.setVisibility(View.GONE);
                    if (item.getStatus().equalsIgnoreCase("approved")){
                        postViewHolder.tvAbsenteeStatus.setText("Approved");
                        postViewHolder.tvAbsenteeStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                    }else if (item.getStatus().equalsIgnoreCase("rejected")){
                        postViewHolder.tvAbsenteeStatus.setText("Rejected");
                        postViewHolder.tvAbsenteeStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            postViewHolder.btnApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is changed on the list's own object before sending, so the
                    // request carries the chosen decision.
                    item.setStatus("approved");
                    new ProcessAbsenteeForm().execute(item);
                }
            });

            postViewHolder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setStatus("rejected");
                    new ProcessAbsenteeForm().execute(item);
                }
            });
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.item_absentee, viewGroup, false);
            return new PostViewHolder(itemView);
        }
    }

    /**
     * Sends one form's decision to the server under a progress dialog. On a non-null reply it
     * shows a toast and reloads the list.
     */
    private class ProcessAbsenteeForm extends AsyncTask<Absentee, String, String>{

        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setMessage("loading...");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Absentee... params) {
            // Only the first Absentee argument is sent; the click listeners always pass exactly
            // one.
            return WebService.processAbsentee(prefs.getString("accessToken"), params[0], context);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            pd.dismiss();
            // Any non-null reply counts as success. The raw reply is logged, and the list is
            // reloaded so the card shows its new status without buttons.
            if (s != null)
            {
                Toast.makeText(context, "Success!", Toast.LENGTH_LONG).show();
                Log.i("absentee form result", s);

                new RefreshAbsentee().execute();
            }
            else{
                Toast.makeText(context, "Error connecting to server...", Toast.LENGTH_LONG).show();
            }
        }
    }
}
