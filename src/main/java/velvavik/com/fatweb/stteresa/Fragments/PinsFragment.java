/*
 * Shows the list that DBAdapter.getPins returns for the stored userId in a RecyclerView with
 * pull-to-refresh, and opens a detail screen when a row is tapped. onViewCreated looks up the
 * views, then onActivityCreated starts GetPins. GetPins reads the database on a worker thread, and
 * its onPostExecute builds a FeedAdapter over the result or shows the "no data" text. Swiping
 * reruns GetPins, and onResume rebuilds the adapter from whatever list is current. The pins and
 * adapter fields are shared state: GetPins replaces them, and the lifecycle callbacks read them.
 * FeedAdapter turns each Feed's type code into a row layout, and a tap posts the item as a sticky
 * EventBus event before starting the matching activity.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Activity;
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
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PinsFragment extends Fragment {

    // db dependencies
    DBAdapter db;


    // ui dependencies
    RecyclerView rvPins;
    TextView tvNodata;
    ProgressBar pbLoading;
    /**
     * The spinner on this layout is turned off by GetPins.onPostExecute, whether a load came from
     * a swipe or from the first load.
     */
    SwipeRefreshLayout swipeContainer;

    // security
    private SecurePreferences prefs;

    // data source
    List<Feed> pins;


    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pins, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // In this platform Fragment, onViewCreated runs before onActivityCreated, so all view
        // fields are set before the first GetPins can reach onPostExecute.
        super.onViewCreated(view, savedInstanceState);

        // security
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        // data source
        pins = new ArrayList<>();

        // db
        db = new DBAdapter(getActivity());

        // ui setup
        rvPins = (RecyclerView) view.findViewById(R.id.rvPins);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Returning 300 extra layout pixels makes LinearLayoutManager lay out rows beyond the
        // visible area, so rows just off screen are already built when the user scrolls.
        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()){
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };

        rvPins.setLayoutManager(layout);
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        // Each pull starts a new GetPins. The refresh indicator stays on until that task's
        // onPostExecute clears it.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetPins().execute();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Creates pins, db and prefs again, replacing the objects made in onViewCreated, and then
        // starts the first load. The views it needs were already looked up in onViewCreated.
        super.onActivityCreated(savedInstanceState);

        // data source
        pins = new ArrayList<>();

        // database
        db = new DBAdapter(getActivity());

        // security
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        // fetch saved items from database
        new GetPins().execute();
    }


    /**
     * If the first GetPins has not finished yet, pins is still the empty list from
     * onActivityCreated, so "no data" shows until onPostExecute replaces it. A null pins, which
     * happens when getPins returned null, shows the same text.
     */
    @Override
    public void onResume() {
        super.onResume();

        // update feeds if there's any
        if (pins != null) {
            if (pins.size() > 0) {
                tvNodata.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);
                // A fresh adapter wraps the current pins list, so the rows reflect the last list
                // GetPins stored.
                adapter = new PinsFragment.FeedAdapter(pins);
                adapter.notifyDataSetChanged();
                rvPins.setAdapter(adapter);
                rvPins.invalidate();
            } else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        } else {
            tvNodata.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The super call receives a context wrapped by CalligraphyContextWrapper instead of the
        // raw one.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }


    /**
     * Holds the most recently built adapter. onResume and GetPins.onPostExecute both replace it.
     */
    FeedAdapter adapter;

    /**
     * The adapter's view types reuse the Feed type codes 0 to 4. Each type chooses a layout, a
     * detail activity and which getter on Feed supplies the row's data.
     */
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /** field declarations **/
        private List<Feed> feeds;
        /**
         * These constants equal the codes returned by Feed.getType, so getItemViewType maps each
         * code to itself.
         */
        final int ALERT_VIEW = 0;
        final int PIN_VIEW = 1;
        final int EVENT_VIEW = 2;
        final int NEWS_VIEW = 3;
        final int NEWS_LETTER_VIEW = 4;

        @Override
        public int getItemCount() {
            return feeds.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any code outside the switch falls back to ALERT_VIEW. For example, a type of 7
            // returns 0 and gets the alert layout.
            int type = ALERT_VIEW;
            switch (feeds.get(position).getType()) {
                case 0:
                    type =  ALERT_VIEW;
                    break;
                case 1:
                    type = PIN_VIEW;
                    break;
                case 2:
                    type = EVENT_VIEW;
                    break;
                case 3:
                    type = NEWS_VIEW;
                    break;
                case 4:
                    type = NEWS_LETTER_VIEW;
                    break;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder returns a FeedViewHolder on every path.
            FeedViewHolder holder = (FeedViewHolder) viewHolder;
            bindFeedItem(position, holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each case inflates its own layout, attaches a click listener that knows which Feed
            // getter to post, and passes the view type to FeedViewHolder so it looks up the
            // matching child views.
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case ALERT_VIEW: {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alerts, viewGroup, false);

                    // open the clicked item's details
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getChildPosition maps the clicked row view to its adapter position.
                            // It yields NO_POSITION when the view is not bound to an item, and the
                            // early return keeps feeds.get from being called with -1.
                            int position = rvPins.getChildPosition(v);
                            Log.i("position", "" + position);
                            if (position == RecyclerView.NO_POSITION) return;
                            // The sticky post happens before startActivity, so the Alert is
                            // already held by EventBus when AlertsContentActivity registers and
                            // asks for the latest sticky event of that type.
                            EventBus.getDefault().postSticky(feeds.get(position).getAlert());
                            startActivity(new Intent(getActivity(), AlertsContentActivity.class));
                        }
                    });

                    holder = new FeedViewHolder(v, ALERT_VIEW);

                    break;
                }
                case EVENT_VIEW: {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_event, viewGroup, false);

                    // open the clicked item's details
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvPins.getChildPosition(v);
                            Log.i("position", "" + position);
                            if (position == RecyclerView.NO_POSITION) return;
                            // Same flow as the alert row, but the Event object goes to
                            // EventsContentActivity.
                            EventBus.getDefault().postSticky(feeds.get(position).getEvent());
                            startActivity(new Intent(getActivity(), EventsContentActivity.class));
                        }
                    });

                    holder = new FeedViewHolder(v, EVENT_VIEW);
                    break;
                }
                case NEWS_VIEW: {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, viewGroup, false);

                    // open the clicked item's details

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvPins.getChildPosition(v);
                            Log.i("position", "" + position);
                            if (position == RecyclerView.NO_POSITION) return;
                            // Same flow, posting the News object for NewsContentActivity.
                            EventBus.getDefault().postSticky(feeds.get(position).getNews());
                            startActivity(new Intent(getActivity(), NewsContentActivity.class));
                        }
                    });

                    holder = new FeedViewHolder(v, NEWS_VIEW);
                    break;
                }
                case NEWS_LETTER_VIEW: {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_newsletters, viewGroup, false);

                    // open the clicked item's details

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvPins.getChildPosition(v);
                            Log.i("position", "" + position);
                            if (position == RecyclerView.NO_POSITION) return;
                            // Same flow, posting the Newsletter object for
                            // NewsletterContentActivity.
                            EventBus.getDefault().postSticky(feeds.get(position).getNewsletter());
                            startActivity(new Intent(getActivity(), NewsletterContentActivity.class));
                        }
                    });

                    holder = new FeedViewHolder(v, NEWS_LETTER_VIEW);
                    break;
                }
                // PIN_VIEW (1) and any other value land here. They get the alert layout with no
                // click listener, and their holder is built with ALERT_VIEW so its view lookups
                // still match that layout.
                default: {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alerts, viewGroup, false);

                    holder = new FeedViewHolder(v, ALERT_VIEW);
                    break;
                }
            }
            return holder;
        }

        private void bindFeedItem(int position, FeedViewHolder holder) {
            // The switch uses the Feed type code, not the view type. Code 1 and any unlisted code
            // set nothing on the holder.
            switch (feeds.get(position).getType()) {
                case 0:
                    holder.tvTitle.setText(feeds.get(position).getAlert().getTitle());
                    holder.tvContent.setText(feeds.get(position).getAlert().getDescription());
                    try {
                        // The stored string is parsed as "yyyy-MM-dd HH:mm:ss" and only a 12-hour
                        // clock time is shown. A time part of 14:05:00 displays as 02:05 plus the
                        // locale's PM marker. Both formatters use the default locale and time
                        // zone. A null or unparseable string throws, and the catch leaves the time
                        // blank.
                        DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = header.parse(feeds.get(position).getAlert().getDateCreated());
                        DateFormat format = new SimpleDateFormat("hh:mm a");
                        holder.tvTime.setText(format.format(d.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }
                    break;

                case 2:
                    holder.tvTitle.setText(feeds.get(position).getEvent().getTitle());
                    holder.tvContent.setText(feeds.get(position).getEvent().getDescription());
                    try {
                        DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = header.parse(feeds.get(position).getEvent().getDateCreated());
                        DateFormat format = new SimpleDateFormat("hh:mm a");
                        holder.tvTime.setText(format.format(d.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }
                    break;

                case 3:
                    holder.tvTitle.setText(feeds.get(position).getNews().getTitle());
                    holder.tvContent.setText(feeds.get(position).getNews().getDescription());
                    try {
                        DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = header.parse(feeds.get(position).getNews().getDateCreated());
                        DateFormat format = new SimpleDateFormat("hh:mm a");
                        holder.tvTime.setText(format.format(d.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }
                    // Only NEWS_VIEW holders look up ivNews, so the attachment image is loaded
                    // only in this case. Glide.with(getActivity()) ties the request to the
                    // activity's lifecycle, and DiskCacheStrategy.ALL keeps the image in the disk
                    // cache.
                    Glide.with(getActivity())
                            .load(feeds.get(position).getNews().getAttachment())
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivNews);

                    break;

                case 4:
                    holder.tvTitle.setText(feeds.get(position).getNewsletter().getTitle());
                    holder.tvContent.setText(feeds.get(position).getNewsletter().getDescription());
                    try {
                        DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = header.parse(feeds.get(position).getNewsletter().getDateCreated());
                        DateFormat format = new SimpleDateFormat("hh:mm a");
                        holder.tvTime.setText(format.format(d.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }
                    break;
            }
        }


        /** ViewHolder class **/
        private class FeedViewHolder extends RecyclerView.ViewHolder{

            /** View declarations **/
            protected TextView tvTitle, tvContent, tvTime;
            protected ImageView ivIcon, ivNews;

            /**
             * Views are looked up once per holder, by view type. The type's fixed icon is loaded
             * here rather than in bindFeedItem, because recycling only reuses a holder for the
             * same view type, so the icon never needs to change.
             */
            public FeedViewHolder(View v, int viewType) {
                super(v);

                switch (viewType) {
                    case ALERT_VIEW:

                        /** assign views **/
                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_alerts_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
                        break;

                    case EVENT_VIEW:

                        /** assign views **/
                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_event_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
                        break;

                    case NEWS_VIEW:

                        /** assign views **/
                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        ivNews = (ImageView) v.findViewById(R.id.ivNews);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_news_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
                        break;

                    case NEWS_LETTER_VIEW:
                        /** assign views **/
                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_newsletter_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
                        break;
                }
            }
        }

        /** adapter constructor **/
        public FeedAdapter(List<Feed> feeds) {
            // The adapter keeps the caller's list reference. GetPins assigns a new list to pins
            // instead of changing the old one, so an existing adapter keeps showing the old list
            // until a new adapter replaces it.
            this.feeds = feeds;
        }

    }

    /**
     * doInBackground runs the database read off the UI thread and stores the result in pins. Its
     * return value only tells onPostExecute, which runs on the UI thread, whether a list came
     * back: "Success" when it did and null when it did not.
     */
    private class GetPins extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The user id comes from the SecurePreferences created in onActivityCreated. The
            // previous pins list is replaced here, on the worker thread, before onPostExecute
            // reads the new one.
            pins = db.getPins(prefs.getString("userId"));
            return (pins != null) ? "Success" : null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The refresh indicator is cleared before branching, so it stops on success, on an
            // empty list and on a null result alike.
            swipeContainer.setRefreshing(false);
            if (s != null) {
                // This repeats onResume's logic. A non-empty list gets a new adapter, and an empty
                // list or a null result shows the "no data" text. The progress bar is hidden in
                // every branch.
                if (pins.size() > 0) {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    adapter = new PinsFragment.FeedAdapter(pins);
                    adapter.notifyDataSetChanged();
                    rvPins.setAdapter(adapter);
                    rvPins.invalidate();
                } else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            } else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }
}
