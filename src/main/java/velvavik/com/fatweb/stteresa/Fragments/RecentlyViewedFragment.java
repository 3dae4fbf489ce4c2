/*
 * Shows the user's recently viewed feed items (alerts, events, news, newsletters) in a
 * RecyclerView backed by a local database. GetFeed reads the rows off the UI thread when the view
 * is created and again on each swipe-to-refresh, then builds a FeedAdapter over the result and
 * toggles the no-data text and progress bar. FeedAdapter picks a row layout from each item's
 * numeric type code, and a tap posts the matching data object as a sticky EventBus event before
 * starting that type's detail activity. RefreshFeed fetches the four item kinds from the web
 * service with the stored access token and rewrites the local feed table.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import velvavik.com.fatweb.stteresa.Activities.EventsContentActivity;
import velvavik.com.fatweb.stteresa.Activities.NewsContentActivity;
import velvavik.com.fatweb.stteresa.Activities.NewsletterContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Pins;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Fields are populated in onViewCreated and then shared by the adapter and both background tasks,
 * so nothing here may be touched before the view exists.
 */
public class RecentlyViewedFragment extends Fragment {

    RecyclerView rvFeed;
    SwipeRefreshLayout swipeContainer;
    TextView tvNodata;
    ProgressBar pbLoading;

    DBAdapter db;
    FeedAdapter adapter;

    /**
     * GetFeed replaces this list wholesale from a background thread, and each new FeedAdapter is
     * handed the current reference.
     */
    List<Feed> feeds;

    /**
     * Only RefreshFeed reads from it, to get the "accessToken" passed to every web service call.
     */
    private SecurePreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_content_feed,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        db = new DBAdapter(getActivity());
        // The name and key must match those used wherever "accessToken" is written, or the token
        // cannot be read back.
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        feeds = new ArrayList<>();

        rvFeed = view.findViewById(R.id.rvFeed);
        tvNodata = view.findViewById(R.id.tvNoData);
        pbLoading = view.findViewById(R.id.pbLoading);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        // The extra layout space of 300 (pixels) makes the manager lay out rows beyond the visible
        // area ahead of scrolling, so images in upcoming rows start loading earlier.
        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };

        rvFeed.setLayoutManager(layout);

        // Initial load from the database; the progress bar stays visible until GetFeed's
        // onPostExecute hides it.
        new GetFeed().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);

        //set swipe response
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               new GetFeed().execute();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // The wrapped context lets Calligraphy apply its configured fonts to views inflated
        // through this fragment.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    /**
     * Maps each Feed to a row layout and click target; the view type constants deliberately equal
     * the Feed type codes so getItemViewType is a direct translation.
     */
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Shadows the fragment's field of the same name, so the click listeners below index into
         * the list given at construction.
         */
        private List<Feed> feeds;

        final int ALERT_VIEW = 0;
        final int PIN_VIEW = 1;
        final int EVENT_VIEW = 2;
        final int NEWS_VIEW = 3;
        final int NEWS_LETTER_VIEW = 4;



        @Override
        public int getItemCount() {
            return feeds.size();
        }

        public FeedAdapter(List<Feed> feeds) {
            this.feeds = feeds;
        }

        @Override
        public int getItemViewType(int position) {

            // Starts at 0 so any type code outside 0 to 4 is treated as an alert row.
            int feed_item_view_type = 0;

            // feed types: 0 alert, 1 pin, 2 event, 3 news, 4 newsletter
            switch (feeds.get(position).getType()){
                case 0:
                    feed_item_view_type = ALERT_VIEW;
                    break;

                case 1:
                    feed_item_view_type = PIN_VIEW;
                    break;

                case 2:
                    feed_item_view_type = EVENT_VIEW;
                    break;

                case 3:
                    feed_item_view_type = NEWS_VIEW;
                    break;

                case 4:
                    feed_item_view_type = NEWS_LETTER_VIEW;
                    break;
            }

            return feed_item_view_type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

            // The cast cannot fail because every branch of onCreateViewHolder returns a
            // FeedViewHolder.
            FeedViewHolder feedViewHolder = (FeedViewHolder) viewHolder;

            bindFeedItem(i, feedViewHolder);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {

            RecyclerView.ViewHolder feedViewHolder = null;

            View v;

            // i is the value returned by getItemViewType; each click listener is attached once per
            // inflated view and looks up its position on every tap, since recycled views move
            // between positions.
            switch (i){
                case ALERT_VIEW:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alerts, viewGroup, false);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is looked up at click time because a recycled view may
                            // now show a different item; NO_POSITION means the view is not
                            // currently bound, so the tap is ignored.
                            int position = rvFeed.getChildPosition(v);
                            if (position == RecyclerView.NO_POSITION) return;

                            Log.i("position",""+position);

                            // Posted sticky so the detail activity started next can still receive
                            // the object after it registers with EventBus.
                            EventBus.getDefault().postSticky(feeds.get(position).getAlert());

                            startActivity(new Intent(getActivity(),AlertsContentActivity.class));

                        }
                    });

                    feedViewHolder = new FeedViewHolder(v, ALERT_VIEW);
                    break;

                case EVENT_VIEW:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_event, viewGroup, false);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvFeed.getChildPosition(v);
                            if (position == RecyclerView.NO_POSITION) return;

                            Log.i("position",""+position);

                            EventBus.getDefault().postSticky(feeds.get(position).getEvent());

                            startActivity(new Intent(getActivity(),EventsContentActivity.class));

                        }
                    });

                    feedViewHolder = new FeedViewHolder(v, EVENT_VIEW);
                    break;

                case NEWS_VIEW:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, viewGroup, false);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvFeed.getChildPosition(v);
                            if (position == RecyclerView.NO_POSITION) return;

                            Log.i("position",""+position);

                            EventBus.getDefault().postSticky(feeds.get(position).getNews());

                            startActivity(new Intent(getActivity(),NewsContentActivity.class));

                        }
                    });

                    feedViewHolder = new FeedViewHolder(v, NEWS_VIEW);
                    break;

                case NEWS_LETTER_VIEW:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_newsletters, viewGroup, false);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvFeed.getChildPosition(v);
                            if (position == RecyclerView.NO_POSITION) return;

                            Log.i("position",""+position);

                            EventBus.getDefault().postSticky(feeds.get(position).getNewsletter());

                            startActivity(new Intent(getActivity(),NewsletterContentActivity.class));

                        }
                    });

                    feedViewHolder = new FeedViewHolder(v, NEWS_LETTER_VIEW);
                    break;

                // Type 1 (PIN_VIEW) and any other unknown code get the alert layout with an alert
                // holder and no click listener.
                default:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alerts, viewGroup, false);
                    feedViewHolder = new FeedViewHolder(v, ALERT_VIEW);
                    break;
            }


            return feedViewHolder;
        }

        /**
         * Holds the row's views; which fields are filled depends on the type passed in, and the
         * rest stay null.
         */
        private class FeedViewHolder extends RecyclerView.ViewHolder{

            protected TextView tvTitle, tvContent, tvTime;
            protected ImageView ivNews, ivIcon;

            /**
             * Only NEWS_VIEW looks up ivNews, so bindFeedItem may use ivNews only for type 3.
             */
            public FeedViewHolder(View v, int type) {
                super(v);

                switch (type){
                    case ALERT_VIEW:
                        tvTitle = v.findViewById(R.id.tvTitle);
                        tvContent = v.findViewById(R.id.tvContent);
                        tvTime = v.findViewById(R.id.tvTime);
                        ivIcon = v.findViewById(R.id.ivIcon);


                        // The type icon is static, so it is loaded once when the holder is created
                        // rather than on every bind.
                        Glide.with(getActivity())
                                .load(R.drawable.ic_alerts_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);
                        break;

                    case EVENT_VIEW:
                        tvTitle = v.findViewById(R.id.tvTitle);
                        tvContent = v.findViewById(R.id.tvContent);
                        tvTime = v.findViewById(R.id.tvTime);
                        ivIcon = v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_event_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);
                        break;

                    case NEWS_VIEW:
                        tvTitle = v.findViewById(R.id.tvTitle);
                        tvContent = v.findViewById(R.id.tvContent);
                        ivNews = v.findViewById(R.id.ivNews);
                        tvTime = v.findViewById(R.id.tvTime);
                        ivIcon = v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_news_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);

                        break;

                    case NEWS_LETTER_VIEW:
                        tvTitle = v.findViewById(R.id.tvTitle);
                        tvContent = v.findViewById(R.id.tvContent);
                        tvTime = v.findViewById(R.id.tvTime);

                        ivIcon = v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_newsletter_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);

                        break;

                    default:
                        break;
                }

            }


        }


        /**
         * Fills the holder from the Feed at the position using the getter that matches its type
         * code, and assumes the holder was built for the same type.
         */
        private void bindFeedItem(int position, FeedViewHolder feedViewHolder) {
            switch (feeds.get(position).getType()){
                case 0:
                    feedViewHolder.tvTitle.setText(feeds.get(position).getAlert().getTitle());
                    feedViewHolder.tvContent.setText(feeds.get(position).getAlert().getDescription());

                    // The stored creation time is parsed as "yyyy-MM-dd HH:mm:ss" and reformatted
                    // to a 12-hour clock, for example a time part of 14:05:00 becomes "02:05 PM".
                    try {
                        DateFormat sdf;
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dObj = sdf.parse(feeds.get(position).getAlert().getDateCreated());

                        sdf = new SimpleDateFormat("hh:mm a");
                        feedViewHolder.tvTime.setText(sdf.format(dObj.getTime()));
                    } catch (Exception e){
                        e.printStackTrace();
                        feedViewHolder.tvTime.setText("");
                    }

                    break;

                // Pin rows are left as inflated; no text is set.
                case 1:
                    break;

                case 2:
                    feedViewHolder.tvTitle.setText(feeds.get(position).getEvent().getTitle());
                    feedViewHolder.tvContent.setText(feeds.get(position).getEvent().getDescription());

                    try {
                        DateFormat sdf;
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dObj = sdf.parse(feeds.get(position).getEvent().getDateCreated());

                        sdf = new SimpleDateFormat("hh:mm a");
                        feedViewHolder.tvTime.setText(sdf.format(dObj.getTime()));
                    } catch (Exception e){
                        e.printStackTrace();
                        feedViewHolder.tvTime.setText("");
                    }

                    break;

                case 3:
                    feedViewHolder.tvTitle.setText(feeds.get(position).getNews().getTitle());
                    feedViewHolder.tvContent.setText(feeds.get(position).getNews().getDescription());

                    // Only news rows carry an image attachment, loaded into the ivNews view that
                    // exists only in the news layout.
                    Glide.with(getActivity())
                            .load(feeds.get(position).getNews().getAttachment())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(feedViewHolder.ivNews);

                    try {
                        DateFormat sdf;
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dObj = sdf.parse(feeds.get(position).getNews().getDateCreated());

                        sdf = new SimpleDateFormat("hh:mm a");
                        feedViewHolder.tvTime.setText(sdf.format(dObj.getTime()));
                    } catch (Exception e){
                        e.printStackTrace();
                        feedViewHolder.tvTime.setText("");
                    }                   break;

                case 4:
                    feedViewHolder.tvTitle.setText(feeds.get(position).getNewsletter().getTitle());
                    feedViewHolder.tvContent.setText(feeds.get(position).getNewsletter().getDescription());

                    try {
                        DateFormat sdf;
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dObj = sdf.parse(feeds.get(position).getNewsletter().getDateCreated());

                        sdf = new SimpleDateFormat("hh:mm a");
                        feedViewHolder.tvTime.setText(sdf.format(dObj.getTime()));
                    } catch (Exception e){
                        e.printStackTrace();
                        feedViewHolder.tvTime.setText("");
                    }                break;
            }
        }
    }

    /**
     * Downloads alerts, events, newsletters and news, clears the local feed table and inserts
     * every item with its type code, then updates the visible list.
     */
    private class RefreshFeed extends AsyncTask<String,String,String>{

        List<Alert> alertList;
        List<Event> eventList;
        List<News> newsList;
        List<Newsletter> newsLetterList;
        List<Pins> pinList;
        List<Feed> feed;

        DBAdapter db;

        /**
         * Overwritten after each non-null list, so the final value reflects only the last non-null
         * list checked (news, then newsletters, events, alerts).
         */
        Boolean success = false;

        @Override
        protected String doInBackground(String... params) {

            alertList = new ArrayList<>();
            eventList = new ArrayList<>();
            newsList = new ArrayList<>();
            newsLetterList = new ArrayList<>();
            pinList = new ArrayList<>();
            feed = new ArrayList<>();
            // Uses its own adapter instance, separate from the fragment's db field.
            db = new DBAdapter(getActivity());

            String result = null;

            // Any exception from the network calls or database writes skips the rest of the block
            // and yields "error"; the table reset happens after all four fetches, so a failed
            // fetch leaves existing rows in place.
            try{

                //ALERTS
                alertList = WebService.getAlerts(prefs.getString("accessToken"),getActivity());

                //EVENTS
                eventList = WebService.getEvents(prefs.getString("accessToken"),getActivity());

                //NEWS LETTER
                newsLetterList = WebService.getNewsLetters(prefs.getString("accessToken"),getActivity());

                //NEWS
                newsList = WebService.getNews(prefs.getString("accessToken"),getActivity());




                //reset table
                db.dataFeedReset();


                // A null list is skipped without changing success; an empty one sets it to false.
                if(alertList != null){
                    if(alertList.size()>0){

                        for(Alert alert : alertList){
                            // Type codes 0, 2, 4 and 3 here must match the view type constants in
                            // FeedAdapter.
                            db.insertToFeed(new Feed(alert, 0));
                        }

                        success = true;
                    } else {
                        success = false;
                    }
                }


                if(eventList != null){
                    if(eventList.size()>0){

                        for(Event event : eventList){
                            db.insertToFeed(new Feed(event, 2));
                        }

                        success = true;
                    } else {
                        success = false;
                    }
                }

                if(newsLetterList != null){
                    if(newsLetterList.size()>0){

                        for(Newsletter newsletter : newsLetterList){
                            db.insertToFeed(new Feed(newsletter, 4));
                        }

                        success = true;
                    } else {
                        success = false;
                    }
                }

                if(newsList != null){
                    if(newsList.size()>0){

                        for(News news : newsList){
                            db.insertToFeed(new Feed(news, 3));
                        }

                        success = true;
                    } else {
                        success = false;
                    }
                }


                // For example, three alerts and an empty news list end with success false, so
                // result stays null although alerts were stored.
                if(success){
                    result = "Sync success";
                }

            } catch (Exception e){
                e.printStackTrace();
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Stops the swipe spinner whatever the outcome, so it is never left spinning.
            swipeContainer.setRefreshing(false);

            // On error only the no-data text is shown; the existing adapter and list are left
            // unchanged.
            if(s == "error"){
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            } else {
                // Checks the fragment's feeds list from the last GetFeed run, not the rows just
                // inserted into the database.
                if(feeds.size()>0){
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    adapter = new FeedAdapter(feeds);
                    adapter.notifyDataSetChanged();
                    rvFeed.setAdapter(adapter);


                } else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }

            }


        }
    }

    /**
     * Loads the recently viewed items from the database on a background thread and rebuilds the
     * adapter on the UI thread.
     */
    private class GetFeed extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... params) {

            String result = null;

            // Assigned from the background thread, before onPostExecute reads it on the UI thread.
            feeds = db.getRecentlyViewed();

            // A null list from the database yields a null result, which onPostExecute treats as
            // nothing to show.
            if(feeds != null){
                result = "Success";
            }

            return result;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            swipeContainer.setRefreshing(false);

            // When s is null only the spinner is stopped; the progress bar and any previous
            // adapter stay as they were.
            if(s != null){
                if(feeds.size()>0){
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    // A fresh adapter is built on every load instead of updating the previous one,
                    // so the list view always reflects the latest query result.
                    adapter = new FeedAdapter(feeds);
                    adapter.notifyDataSetChanged();
                    rvFeed.setAdapter(adapter);


                } else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            }

        }
    }

}
