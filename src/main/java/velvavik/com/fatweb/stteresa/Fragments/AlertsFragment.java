/*
 * Shows a list of alerts, first read from the local database and later replaced by a server fetch.
 * When the view is created, GetAlerts reads the stored alerts into the shared alerts field.
 * RefreshAlerts runs on a swipe-to-refresh or on an "alertFragment" broadcast received while the
 * fragment is resumed. It fetches alerts with the stored access token, rewrites the stored alerts
 * and feed rows, and rereads them into the same field. Both tasks then build a new AlertsAdapter
 * from that field. The adapter styles each row by its unread notification state and opens the
 * detail screen on tap by posting the alert as a sticky EventBus event.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.AlertsContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AlertsFragment extends Fragment {


    RecyclerView rvAlerts;
    TextView tvNodata;
    ProgressBar pbLoading;
    SwipeRefreshLayout swipeContainer;

    /**
     * Both background tasks overwrite alerts wholesale, and each rebuild hands the current list to
     * a fresh adapter, which keeps that reference.
     */
    AlertsAdapter adapter;
    List<Alert> alerts;
    DBAdapter db;
    private SecurePreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DBAdapter(getActivity());
        // RefreshAlerts reads the "accessToken" entry from these preferences, so they must exist
        // before any refresh runs.
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);
        alerts = new ArrayList<>();

        rvAlerts =  (RecyclerView) view.findViewById(R.id.rvAlerts);
        tvNodata =  (TextView) view.findViewById(R.id.tvNoData);
        pbLoading =  (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer =  (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // LinearLayoutManager treats this return value as pixels, so rows up to 300 pixels beyond
        // the visible area are laid out and bound ahead of scrolling.
        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvAlerts.setLayoutManager(layout);

        // The first fill comes only from the database; the server is contacted only on a swipe or
        // a received broadcast.
        new GetAlerts().execute();
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RefreshAlerts().execute();
            }
        });
    }

    /**
     * Set in onActivityCreated, which the lifecycle runs before onResume, so the receiver calls
     * and the adapter's colour lookups have a context.
     */
    Context context;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the fragment is resumed; onPause undoes it, so broadcasts
        // sent while paused trigger no refresh.
        context.registerReceiver(mMessageReceiver, new IntentFilter("alertFragment"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onAttach(Context context) {
        // The context is wrapped with Calligraphy before it reaches the base class.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    // Loads the alerts stored in the local database
    private class GetAlerts extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and replaces the shared alerts field; an empty result returns
            // null, which makes onPostExecute show the no-data text.
            alerts = db.getAllAlert(); //Get all data useful in adapter
            if (alerts.size() > 0) {
                return "Success";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // Cleared on the initial load too, so a swipe started before this task ends also stops
            // its spinner here.
            swipeContainer.setRefreshing(false);
            if (message != null) {
                if(alerts.size()>0){
                    // A first row whose id is the text "null" in any letter case counts as no real
                    // data, so the no-data text shows instead of the list.
                    if (!alerts.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        adapter = new AlertsAdapter(alerts);
                        adapter.notifyDataSetChanged();
                        rvAlerts.setAdapter(adapter);
                    }else{
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                }else{
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            } else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    private class RefreshAlerts extends AsyncTask<String, String, String> {

        /**
         * Stays false when the service returns null or an empty list, which leads to a null result
         * rather than "error".
         */
        Boolean success = false;
        List<Alert> alertList;
        /**
         * This field hides the fragment's db inside the task; the task opens its own DBAdapter on
         * the background thread.
         */
        DBAdapter db;

        protected RefreshAlerts() {
        }

        @Override
        protected String doInBackground(String... params) {
            String ret = null;
            alertList = new ArrayList<>();
            db = new DBAdapter(getActivity());
            try {
                // There are three outcomes: a non-empty list replaces the stored data, an empty or
                // null list gives a null result, and any exception gives "error".
                alertList = WebService.getAlerts(prefs.getString("accessToken"), getActivity());
                if( alertList != null){
                    if(alertList.size()>0){
                        // The reset runs before the inserts, so the stored alerts match the
                        // fetched list exactly. A feed row is then added for every fetched alert.
                        db.dataAlertReset();
                        db.insertAlerts(alertList);
                        for(Alert alert:alertList){
                            db.insertToFeed(new Feed(alert, 0));
                        }
                        this.success = true;
                    }else{
                        this.success = false;
                    }
                }

                if(this.success){
                    // The list shown is reread from the database rather than taken from alertList,
                    // so the screen reflects what was stored.
                    alerts = db.getAllAlert();
                    ret = "Sync success";
                }else{
                    ret = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = "error";
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            swipeContainer.setRefreshing(false);
            // A null or "error" result shows the no-data text but leaves any adapter already
            // attached in place.
            if (message != null && !message.equals("error")) {
                if(alerts.size()>0){
                    if (!alerts.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        adapter = new AlertsAdapter(alerts);
                        adapter.notifyDataSetChanged();
                        rvAlerts.setAdapter(adapter);
                    }else{
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                }else{
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            } else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.PostViewHolder> {
        private List<Alert> alertList;

        /**
         * The list is kept by reference, not copied.
         */
        public AlertsAdapter(List<Alert> recentList) {
            this.alertList = recentList;
        }

        @Override
        public int getItemCount() {
            return alertList.size();
        }

        @Override
        public void onBindViewHolder(final PostViewHolder postViewHolder, int position) {
            final Alert item = alertList.get(position);
            postViewHolder.tvTitle.setText(item.getTitle());
            postViewHolder.tvContent.setText(item.getDescription());
            Notification n;
            Log.i("Alerts is read?", item.getId());
            // an alert with no notification record is shown as read
            if((n = db.checkIfUnreadNotification(item.getId(), "Alerts")) != null && n.getIsRead().equalsIgnoreCase("0")){
                Log.i("Alerts is read?", n.getIsRead());
                Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Bold.ttf");
                postViewHolder.tvTitle.setTypeface(type);
                postViewHolder.tvContent.setTypeface(type);
                postViewHolder.tvContent.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                postViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            }else{
                Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
                Typeface typeT = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
                postViewHolder.tvTitle.setTypeface(typeT);
                postViewHolder.tvContent.setTypeface(type);
                postViewHolder.tvContent.setTextColor(context.getResources().getColor(R.color.white));
                postViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.white));
            }

            //Last updated
            try{
                // dateCreated must match yyyy-MM-dd HH:mm:ss; the time part is shown in 12-hour
                // form, so 14:05:00 becomes 02:05 PM, placed below the formatted date.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat shortenedDateFormat = new SimpleDateFormat("hh:mm a");
                DateFormat shortenedDateFormat2 = new SimpleDateFormat("MMM dd, yyyy");

                Date d = df.parse(item.getDateCreated());
                String timeString = shortenedDateFormat.format(d.getTime());
                String dateString =  shortenedDateFormat2.format(d.getTime());
                postViewHolder.tvTime.setText(dateString + "\n" + timeString);
            } catch(Exception e) {
                e.printStackTrace();
                postViewHolder.tvTime.setText("");
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.item_alerts, viewGroup, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the clicked row's position in the adapter; it can be NO_POSITION
                    // while the list is changing, hence the early return.
                    int itemPosition = rvAlerts.getChildPosition(v);
                    Log.i("position", itemPosition + "");
                    if (itemPosition == RecyclerView.NO_POSITION) return;
                    // A sticky event stays stored in EventBus, so the activity started next can
                    // still receive this alert after it subscribes.
                    EventBus.getDefault().postSticky(alertList.get(itemPosition));
                    startActivity(new Intent(getActivity(), AlertsContentActivity.class));
                }
            });

            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {

            protected TextView tvTitle,
                    tvContent,
                    tvTime;
            protected ImageView ivIcon;
            protected LinearLayout llBg;

            public PostViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvContent = (TextView) v.findViewById(R.id.tvContent);
                tvTime = (TextView) v.findViewById(R.id.tvTime);
                ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                // The same icon is loaded once per created holder, not on every bind.
                Glide.with(getActivity()).load(R.drawable.ic_alerts_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon); //Load icon

            }
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The refresh runs asynchronously, so this notify acts on the current adapter before
            // new data arrives; the task's onPostExecute later installs a new adapter.
            new RefreshAlerts().execute();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
}
