/*
 * Shows the feed entries stored in the local database for one month as a list, with a tappable
 * month label that opens a date picker. The label's text, a full month name, a space and a
 * four-digit year, is both what the user sees and the key passed to DBAdapter.getFeedCalendar by
 * the GetActivities task. The first load, each swipe refresh and each picked date all start that
 * task with the label's current text. The task stores its result in the shared feeds field, and
 * onPostExecute wraps that list in a new FeedAdapter. Tapping a row posts the entry's payload as a
 * sticky EventBus event and opens the matching content activity.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.AlertsContentActivity;
import velvavik.com.fatweb.stteresa.Activities.EventsContentActivity;
import velvavik.com.fatweb.stteresa.Activities.NewsContentActivity;
import velvavik.com.fatweb.stteresa.Activities.NewsletterContentActivity;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CalendarFragment extends Fragment implements
        TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {
    Context context;

    DBAdapter db;

    RecyclerView rvActivities;
    FeedAdapter adapter;
    TextView tvNodata, tvCalendarDate;
    ProgressBar pbLoading;
    SwipeRefreshLayout swipeContainer;

    /**
     * Replaced on the background thread by each GetActivities run, then read on the UI thread in
     * onPostExecute and handed to a new FeedAdapter.
     */
    List<Feed> feeds;

    private SecurePreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up here because onActivityCreated, which runs after this method,
        // reads the label and wires the list and the refresh control.
        rvActivities = (RecyclerView) view.findViewById(R.id.rvActivities);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        tvCalendarDate = (TextView) view.findViewById(R.id.tvCalendarDate);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // The label starts at the current month in the default locale's month name, so the first
        // query asks for the present month.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        tvCalendarDate.setText(sdf.format(new Date()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        // The adapter must exist before the first GetActivities runs, because doInBackground calls
        // it directly.
        db = new DBAdapter(getActivity());
        feeds = new ArrayList<>();

        // Asking for 300 extra pixels of layout space makes the list lay out rows beyond the
        // visible area ahead of time.
        LinearLayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvActivities.setLayoutManager(layout);

        // The label is already filled by onViewCreated, so the else branch is the usual path; the
        // empty case falls back to formatting the current month the same way.
        if (tvCalendarDate.getText().toString().equalsIgnoreCase("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
            new GetActivities().execute(sdf.format(new Date()));
        } else {
            new GetActivities().execute(tvCalendarDate.getText().toString());
        }

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        // A pull to refresh reloads whatever month the label shows now, including one picked
        // earlier in the date dialog.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (tvCalendarDate.getText().toString().equalsIgnoreCase("")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
                    new GetActivities().execute(sdf.format(new Date()));
                } else {
                    new GetActivities().execute(tvCalendarDate.getText().toString());
                }
            }
        });

        tvCalendarDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar now = Calendar.getInstance();
                // Passing this fragment as the listener routes the user's choice to onDateSet. The
                // picker opens on today's year, month and day.
                DatePickerDialog edpd = DatePickerDialog.newInstance(
                        CalendarFragment.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                // Hide the day picker so that only a month and year are chosen
                for(Field f : edpd.getClass().getDeclaredFields()){
                    Log.i("declared fields",f.getName());
                    // The day view is found by looking through the dialog's private fields by
                    // name. If no field has that name, nothing is hidden and the full picker is
                    // shown.
                    if(f.getName().equals("mDayPickerView")){
                        f.setAccessible(true);
                        try {
                            // A failed access or cast is caught and printed, so the dialog is
                            // still shown either way.
                            Object dayPicker = f.get(edpd);
                            ((View)dayPicker).setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // This second attempt treats the same field as a platform DatePicker
                            // and hides its day spinner by field name. Any cast or reflection
                            // failure goes to the catch below and is only printed.
                            DatePicker datePicker = (DatePicker) f.get(edpd);
                            Field[] datePickerFields = f.getType().getDeclaredFields();

                            for (Field datePickerField : datePickerFields) {
                                Log.i("test", datePickerField.getName());

                                if ("mDaySpinner".equals(datePickerField.getName())) {
                                    datePickerField.setAccessible(true);
                                    Object dayPicker = datePickerField.get(datePicker);
                                    ((View) dayPicker).setVisibility(View.GONE);
                                }
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                // The dialog is shown first, and the accent colour is set on it afterwards.
                edpd.show(getFragmentManager(), "Datepickerdialog");
                edpd.setAccentColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            }
        });
    }

    // Load the feeds of the given month
    private class GetActivities extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. params[0] is the label text, for example a month name
            // followed by a year, used as the month key for the query.
            feeds = db.getFeedCalendar(params[0]);

            // The task returns "Success" only when at least one feed was found. Otherwise it
            // returns null, which onPostExecute shows as the no-data state.
            if (feeds.size() > 0) {
                return "Success";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Stops the swipe spinner for every outcome, including a load that was not started by
            // a swipe.
            swipeContainer.setRefreshing(false);
            if (s != null) {
                if (feeds.size() > 0) {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    rvActivities.setVisibility(View.VISIBLE);
                    // Each load builds a fresh adapter around the list just loaded instead of
                    // changing the old adapter's data.
                    adapter = new FeedAdapter(feeds);
                    adapter.notifyDataSetChanged();
                    rvActivities.setAdapter(adapter);

                } else {
                    // The no-data text replaces the list in both failure branches, and the loading
                    // bar is hidden in every branch.
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    rvActivities.setVisibility(View.GONE);
                }
            } else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                rvActivities.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        String m = "";
        switch (month){
            case 0:
                m = "January";
                break;
            case 1:
                m = "February";
                break;
            case 2:
                m = "March";
                break;
            case 3:
                m = "April";
                break;
            case 4:
                m = "May";
                break;
            case 5:
                m = "June";
                break;
            case 6:
                m = "July";
                break;
            case 7:
                m = "August";
                break;
            case 8:
                m = "September";
                break;
            case 9:
                m = "October";
                break;
            case 10:
                m = "November";
                break;
            case 11:
                m = "December";
                break;
        }
        tvCalendarDate.setText(m + " " + year);
        // Changing the label also changes what later swipe refreshes load, because they read the
        // label too.
        new GetActivities().execute(tvCalendarDate.getText().toString());
    }

    @Override
    public void onAttach(Context context) {
        // The context is wrapped with Calligraphy before it reaches the base class, so views
        // inflated through it can use its font handling.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    /* ====================== Recyclerview =========================================================*/
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private List<Feed> feeds;

        /**
         * These view type codes equal the feed type codes 0 to 4. onCreateViewHolder ignores the
         * view type and inflates the same row layout for all of them.
         */
        final int ALERT_VIEW = 0;
        final int PIN_VIEW = 1;
        final int EVENT_VIEW = 2;
        final int NEWS_VIEW = 3;
        final int NEWS_LETTER_VIEW = 4;

        public FeedAdapter(List<Feed> feeds) {
            this.feeds = feeds;
        }

        @Override
        public int getItemCount() {
            return feeds.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A feed type outside 0 to 4 keeps the default 0, the same code as ALERT_VIEW.
            int viewType = 0;
            switch (feeds.get(position).getType()){
                case 0:
                    viewType = ALERT_VIEW;
                    break;

                case 1:
                    viewType = PIN_VIEW;
                    break;

                case 2:
                    viewType = EVENT_VIEW;
                    break;

                case 3:
                    viewType = NEWS_VIEW;
                    break;

                case 4:
                    viewType = NEWS_LETTER_VIEW;
                    break;
            }
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only ever returns a FeedViewHolder.
            FeedViewHolder holder = (FeedViewHolder) viewHolder;
            bindFeedItem(position, holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_events, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row is mapped back to its adapter position, and a row that no
                    // longer has a position is ignored.
                    int position = rvActivities.getChildPosition(v);
                    Log.i("position", "" + position);
                    if (position == RecyclerView.NO_POSITION) return;
                    // Each handled type posts its payload as a sticky event, so the activity
                    // started next can read it after it is created. Type 1 has no case, so tapping
                    // such a row does nothing.
                    switch (feeds.get(position).getType()){
                        case 0: // GO TO ALERT PAGE
                            EventBus.getDefault().postSticky(feeds.get(position).getAlert());
                            startActivity(new Intent(getActivity(), AlertsContentActivity.class));
                            break;

                        case 2: // GO TO EVENT PAGE
                            EventBus.getDefault().postSticky(feeds.get(position).getEvent());
                            startActivity(new Intent(getActivity(), EventsContentActivity.class));
                            break;

                        case 3: // GO TO NEWS PAGE
                            EventBus.getDefault().postSticky(feeds.get(position).getNews());
                            startActivity(new Intent(getActivity(), NewsContentActivity.class));
                            break;

                        case 4: // GO TO NEWSLETTER PAGE
                            EventBus.getDefault().postSticky(feeds.get(position).getNewsletter());
                            startActivity(new Intent(getActivity(), NewsletterContentActivity.class));
                            break;
                    }
                }
            });
            return new FeedViewHolder(itemView);
        }

        private void bindFeedItem(int position, FeedViewHolder holder){
            // The creation time is parsed as "yyyy-MM-dd HH:mm:ss" and reformatted as the
            // two-digit day, so a value whose day field is 07 shows "07" on the button. If parsing
            // fails, the exception is printed, the title set before the parse stays, and the
            // button text is not changed by this bind.
            final Feed child = feeds.get(position);
            try {
                holder.title.setText(child.getTitle());
                DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = header.parse(child.getDateCreated());
                DateFormat formatter = new SimpleDateFormat("dd");
                holder.ivIcon.setText(formatter.format(d.getTime()));
                Log.i("child", child.getTitle() + " " + header.format(d.getTime()));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Holds the row's title text and the button that shows the day number.
         */
        private class FeedViewHolder extends RecyclerView.ViewHolder {
            protected TextView title;
            protected Button ivIcon;

            public FeedViewHolder(View v) {
                super(v);

                title =  (TextView) v.findViewById(R.id.tvTitle);
                ivIcon = (Button) v.findViewById(R.id.ivIcon);
            }
        }
    }
}
