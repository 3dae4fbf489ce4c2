/*
 * Lists events stored in a local database and refreshes them from a web service. When the view is
 * created, GetEvents reads the stored events in the background and installs a new EventsAdapter. A
 * swipe gesture or a broadcast with action "eventFragment" starts RefreshEvents instead. That task
 * fetches events using the saved access token, replaces the stored events, adds each one to the
 * feed and reloads them. Both tasks write the shared events field off the main thread and read it
 * in onPostExecute. Tapping a row posts that Event as a sticky EventBus event and then starts
 * EventsContentActivity.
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

import velvavik.com.fatweb.stteresa.Activities.EventsContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventFragment extends Fragment {
    /**
     * Set in onActivityCreated and used for receiver registration and row colours, so it is null
     * until then.
     */
    Context context;
    RecyclerView rvEvents;
    ProgressBar pbLoading;
    TextView tvNodata;
    DBAdapter db;
    EventsAdapter adapter;
    /**
     * Shared by both tasks: they assign it in doInBackground and read it in onPostExecute, and
     * each new adapter wraps this same list.
     */
    List<Event> events;
    SwipeRefreshLayout swipeContainer;
    /**
     * Supplies the "accessToken" value that RefreshEvents sends to the web service.
     */
    private SecurePreferences prefs;

    /**
     * The notifyDataSetChanged call below runs at once on the current adapter, before the started
     * task finishes. The updated rows appear when RefreshEvents installs its new adapter.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new RefreshEvents().execute();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Step 1. designate the view to be displayed
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Step 2.  perform actions on the view
        db = new DBAdapter(getActivity());

        // Opened here, before the swipe listener or the receiver in onResume can start a
        // RefreshEvents that reads the token from it.
        prefs = new SecurePreferences(getActivity() ,"userPreferences", getString(R.string.db_master), true);
        //initialize values
        events = new ArrayList<>();
        rvEvents = (RecyclerView) view.findViewById(R.id.rvAlerts);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        //initialize layout
        LinearLayoutManager layout = new LinearLayoutManager(getActivity()) {
            // Asks the layout manager to lay out 300 extra pixels beyond the visible area, so rows
            // just off screen are bound before scrolling reaches them.
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvEvents.setLayoutManager(layout); // set LayoutManager to RecyclerView

        // The first load reads only the database and does not call the web service.
        new GetEvents().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);

        // A pull-to-refresh goes to the network; the spinner is stopped in
        // RefreshEvents.onPostExecute whatever the result.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RefreshEvents().execute();

            }
        });


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so context is set before onResume registers the receiver.
        context = getActivity();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the receiver only starts
        // refreshes while the fragment is resumed.
        context.registerReceiver(mMessageReceiver, new IntentFilter("eventFragment"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);
    }

    // wrap the context so the Calligraphy fonts apply
    @Override
    public void onAttach(Context context) {
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    /**
     * Binds each Event to a row. It holds the list reference it was given rather than a copy.
     */
    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.PostViewHolder> {
        private List<Event> eventList;

        public EventsAdapter(List<Event> eventList) {
            this.eventList = eventList;
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int position) {
            Event item = eventList.get(position);
            postViewHolder.tvTitle.setText(item.getTitle());
            postViewHolder.tvContent.setText(item.getDescription());
            // Every bind queries the database for the item's notification under "Events". An
            // isRead of "0", compared ignoring case, marks the row unread.
            Log.i("Events is read?", item.getId());

            //set for read or unread color
            Notification thisNotification = db.checkIfUnreadNotification(item.getId(), "Events");

            // an item with no notification record is shown as read
            if (thisNotification != null && thisNotification.getIsRead().equalsIgnoreCase("0")) {
                Log.i("Events is read?", thisNotification.getIsRead());
                // Unread rows get the bold font in colorPrimaryDark, and read rows get the light
                // font in white. Both branches set all four attributes because recycled holders
                // keep the previous row's style. The typeface is loaded from assets on each bind.
                Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Bold.ttf");
                postViewHolder.tvTitle.setTypeface(type);
                postViewHolder.tvContent.setTypeface(type);
                postViewHolder.tvContent.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                postViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            }
            else {
                Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
                postViewHolder.tvTitle.setTypeface(type);
                postViewHolder.tvContent.setTypeface(type);
                postViewHolder.tvContent.setTextColor(context.getResources().getColor(R.color.white));
                postViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.white));
            }
            //set for date/time
            DateFormat format;
            try {
                // dateCreated must match "yyyy-MM-dd HH:mm:ss". A time of 14:05:00 gives the
                // second line "02:05 PM" under the "MMM dd, yyyy" date line.
                DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = header.parse(item.getDateCreated());
                format =  new SimpleDateFormat("hh:mm a");
                DateFormat date = new SimpleDateFormat("MMM dd, yyyy");
                postViewHolder.tvTime.setText(date.format(d.getTime()) + "\n" +
                        format.format(d.getTime()));
            } catch (Exception e){
                // A parse failure, including a null dateCreated, clears the time so a recycled row
                // does not keep the previous item's text.
                e.printStackTrace();
                postViewHolder.tvTime.setText("");
            }



        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_event, viewGroup, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //handle item clicks here.
                    int position = rvEvents.getChildPosition(v);
                    Log.i("position", position + "");
                    // NO_POSITION (-1) is returned when the view's position is not known.
                    // Returning early avoids eventList.get(-1).
                    if (position == RecyclerView.NO_POSITION) return;
                    // The tapped item is posted before the activity is started.
                    EventBus.getDefault().postSticky(eventList.get(position));

                    startActivity(new Intent(getActivity(), EventsContentActivity.class));
                }
            });

            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            protected LinearLayout llBg;
            protected TextView tvTitle;
            protected TextView tvContent;
            protected TextView tvTime;
            protected ImageView ivIcon;


            public PostViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvContent = (TextView) v.findViewById(R.id.tvContent);
                tvTime = (TextView) v.findViewById(R.id.tvTime);
                ivIcon = (ImageView) v.findViewById(R.id.ivIcon);


                // The icon is the same drawable for every row, so it is loaded once per holder
                // here rather than on each bind.
                Glide.with(getActivity()).load(R.drawable.ic_event_white)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
            }
        }
    }

    /**
     * Returns "Success" only if the database holds at least one event and null otherwise. A null
     * result makes onPostExecute show the no-data label.
     */
    private class GetEvents extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            String ret = null;

            // Replaces the shared events field from the background thread.
            events = db.getAllEvent();
            if (events.size() > 0) {
                ret = "Success";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Stops the swipe spinner even though this task is started from onViewCreated rather
            // than a swipe.
            swipeContainer.setRefreshing(false);

            if (s != null){

                if (events.size() > 0) {
                    // A first event whose id is the text "null", in any case, is treated as no
                    // data.
                    if (!events.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        // A fresh adapter is built on each load instead of updating the old one.
                        // The notify comes before setAdapter attaches it.
                        adapter = new EventsAdapter(events);
                        adapter.notifyDataSetChanged(); // Notify the RecyclerView Adapter that the data set has changed
                        rvEvents.setAdapter(adapter); // set the Adapter to RecyclerView
                    }else {
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                }else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }


            }else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches events from the web service, stores them and reloads the shared list. Its result
     * string decides what onPostExecute shows.
     */
    private class RefreshEvents extends AsyncTask<String, String, String>{
        List<Event> eventList;
        Boolean success = false;
        /**
         * This field hides the fragment's db, so the queries and inserts in this task use the
         * connection opened in doInBackground.
         */
        DBAdapter db;

        protected RefreshEvents() {

        }

        @Override
        protected String doInBackground(String... params) {
            eventList = new ArrayList<>(); //initialize list
            db = new DBAdapter(getActivity());//create connection to the database
            String ret = null;

            try {
                eventList = WebService.getEvents(prefs.getString("accessToken"), getActivity()); //get the events from the service

                // A null or empty response leaves the stored events untouched and success false,
                // so ret stays null.
                if (eventList != null) {
                    if (eventList.size() > 0) {
                        // The reset comes before the insert so the table holds only this
                        // response's events. Each event is also added to the feed with the value
                        // 2.
                        db.dataEventReset();

                        db.insertEvents(eventList);

                        //add each event to the feed
                        for (Event event : eventList) {
                            db.insertToFeed(new Feed(event, 2));
                        }


                        success = true;
                    }  else {
                        success = false;
                    }
                }

                // The shared list is reloaded from the database only after a successful sync, so
                // it reflects what was actually stored.
                if (success) {
                    events = db.getAllEvent(); //get all the events from the database
                    ret = "Sync success";
                }

            } catch (Exception e){
                // Any exception yields "error", which is not null, so onPostExecute redraws
                // whatever the shared events list already holds.
                e.printStackTrace();
                ret = "error";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            swipeContainer.setRefreshing(false);

            // A null result, meaning nothing was fetched, shows the no-data label. The current
            // adapter is not replaced.
            if (s != null){


                // After an "error" result this is still the list from the last successful load.
                if (events.size() > 0) {
                    if (!events.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        adapter = new EventsAdapter(events);
                        adapter.notifyDataSetChanged(); // Notify the RecyclerView Adapter that the data set has changed
                        rvEvents.setAdapter(adapter); // set the Adapter to RecyclerView

                    }else {
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                }else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            }else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }
}
