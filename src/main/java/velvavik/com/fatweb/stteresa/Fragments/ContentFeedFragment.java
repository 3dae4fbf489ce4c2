/*
 * Shows a scrolling list of alerts, events, news and newsletters stored in the local database, and
 * refreshes it from the web service on a swipe-down. When the view is created, GetFeed loads the
 * stored rows off the main thread. A pull-to-refresh starts RefreshFeed, which downloads all four
 * kinds, rewrites the stored feed and reloads it. Both tasks write the shared feeds list, then on
 * the main thread hide the spinner and show either a fresh FeedAdapter or the no-data text. A tap
 * on a row posts its item as a sticky EventBus event and then opens the matching detail activity.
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

public class ContentFeedFragment extends Fragment {
    /**
     * Replaced with a new instance on every load that shows rows, rather than updated in place.
     */
    FeedAdapter adapter;
    DBAdapter db;
    RecyclerView rvFeed;
    TextView tvNodata;
    ProgressBar pbLoading;
    /**
     * Shared by both tasks: each assigns it from the database in doInBackground and reads it in
     * onPostExecute, and each new FeedAdapter is built on it.
     */
    List<Feed> feeds;
    SwipeRefreshLayout swipeContainer;
    private SecurePreferences prefs;

    public ContentFeedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_content_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The database and preferences must exist before either task runs, since GetFeed reads db
        // and RefreshFeed reads the access token from prefs.
        db = new DBAdapter(getActivity());
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        feeds = new ArrayList<>();

        rvFeed = (RecyclerView) view.findViewById(R.id.rvFeed);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // Asks the layout manager to lay out 300 extra pixels beyond the visible area, so rows
        // just off screen are already bound before they scroll in.
        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvFeed.setLayoutManager(layout);

        // Shows what is already stored without waiting for the network; a server sync only starts
        // from the pull-to-refresh listener below.
        new GetFeed().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task is created for each refresh, because an AsyncTask instance can be
                // executed only once.
                new RefreshFeed().execute();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Wrapping the context lets Calligraphy apply its font settings to the views this fragment
        // inflates.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    /**
     * Loads the stored feed and shows it, or shows the no-data text when the table is empty.
     */
    private class GetFeed extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread and replaces the shared list; the returned string only
            // signals whether any rows came back.
            feeds = db.getFeed();
            if (feeds.size() > 0) {
                return "Success";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            // Clears the swipe spinner as well, even though only onViewCreated starts this task.
            swipeContainer.setRefreshing(false);
            // A null result means the list was empty, so the inner size check repeats the same
            // test and only the non-null branch can show rows.
            if (string != null) {
                if (feeds.size() > 0) {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    adapter = new FeedAdapter(feeds);
                    adapter.notifyDataSetChanged();
                    rvFeed.setAdapter(adapter);
                } else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            } else {
                // nothing stored yet
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads alerts, events, newsletters and news with the stored access token, replaces the
     * stored feed with them and reloads the list. It keeps its own db field, which shadows the
     * fragment's, and creates a fresh DBAdapter on each run.
     */
    private class RefreshFeed extends AsyncTask<String, String, String> {
        DBAdapter db;
        Boolean success = false;
        List<Alert> alertList;
        List<Event> eventList;
        List<News> newsList;
        List<Newsletter> newsLetterList;
        List<Pins> pinList;
        List<Feed> feed;

        @Override
        protected String doInBackground(String... params) {
            alertList = new ArrayList<>();
            eventList = new ArrayList<>();
            newsList = new ArrayList<>();
            newsLetterList = new ArrayList<>();
            pinList = new ArrayList<>();
            feed = new ArrayList<>();

            String content = null;
            db = new DBAdapter(getActivity());
            try {
                // All four downloads finish before dataFeedReset, so if any of these calls throws,
                // the catch runs while the old stored feed is still intact.
                alertList = WebService.getAlerts(prefs.getString("accessToken"), getActivity());
                eventList = WebService.getEvents(prefs.getString("accessToken"), getActivity());
                newsLetterList = WebService.getNewsLetters(prefs.getString("accessToken"), getActivity());
                newsList = WebService.getNews(prefs.getString("accessToken"), getActivity());

                // Clears the stored feed, so afterwards it holds only what these four downloads
                // returned.
                db.dataFeedReset();

                // feed types: 0 alert, 2 event, 3 news, 4 newsletter
                if (alertList != null) {
                    // A null list leaves success unchanged, a non-empty one sets it true and an
                    // empty one sets it false. Because each of the four blocks overwrites it, the
                    // final value comes from the last list that was not null: with alerts and
                    // events non-empty but newsletters and news both empty, success ends false.
                    if (alertList.size() > 0) {
                        for (Alert alert : alertList) {
                            // Type code 0 marks an alert; getItemViewType and bindFeedItem read
                            // the same code.
                            db.insertToFeed(new Feed(alert, 0));
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }

                if (eventList != null) {
                    if (eventList.size() > 0) {
                        for (Event event : eventList) {
                            // Type code 2 marks an event.
                            db.insertToFeed(new Feed(event, 2));
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }

                if (newsLetterList != null) {
                    if (newsLetterList.size() > 0) {
                        for (Newsletter newsletter : newsLetterList) {
                            // Type code 4 marks a newsletter; newsletters are stored before news
                            // items, whose code is 3.
                            db.insertToFeed(new Feed(newsletter, 4));
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }

                if (newsList != null) {
                    if (newsList.size() > 0) {
                        for (News news : newsList) {
                            db.insertToFeed(new Feed(news, 3));
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }

                // The list is re-read from the database only on success; otherwise feeds keeps
                // what it held before this refresh and content stays null.
                if (success) {
                    feeds = db.getFeed();
                    content = "Sync success";
                } else {
                    content = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the downloads or the database maps to "error", the only
                // result that onPostExecute treats as failure.
                content = "error";
            }
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            swipeContainer.setRefreshing(false);

            // Both null and "Sync success" take this branch, so the in-memory list decides what is
            // shown; only the catch path's "error" forces the no-data text.
            if (result != "error") {
                if (feeds.size() > 0) {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    adapter = new FeedAdapter(feeds);
                    adapter.notifyDataSetChanged();
                    rvFeed.setAdapter(adapter);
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

    /**
     * Binds the mixed feed list, using each item's type code as its view type so each kind gets
     * its own layout and holder setup. The view-type constants share the numeric values of the
     * stored type codes.
     */
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Feed> feeds;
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
            // Maps a stored type code to the view type with the same value; any code outside 0 to
            // 4 is drawn as an alert.
            int type;
            // feed types: 0 alert, 1 pin, 2 event, 3 news, 4 newsletter
            switch (feeds.get(position).getType()) {
                case 0:
                    type = ALERT_VIEW;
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
                default:
                    type = ALERT_VIEW;
                    break;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates FeedViewHolder
            // instances.
            FeedViewHolder postViewHolder = (FeedViewHolder) holder;
            bindFeedItem(position, postViewHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            RecyclerView.ViewHolder postViewHolder;

            // PIN_VIEW has no case here, so a type-1 item gets the alert layout through the
            // default branch and has no click listener.
            switch (viewType) {
                case ALERT_VIEW:
                    View alertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_alerts, parent, false);

                    alertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is looked up at click time rather than captured at
                            // creation, because holders are recycled across positions; a view
                            // being removed reports NO_POSITION and the click is ignored.
                            int position = rvFeed.getChildPosition(v);
                            Log.i("position", position + "");
                            if (position == RecyclerView.NO_POSITION) return;
                            // The item is posted as a sticky event before the activity starts, so
                            // a subscriber that registers when the activity opens still receives
                            // it.
                            EventBus.getDefault().postSticky(feeds.get(position).getAlert());
                            startActivity(new Intent(getActivity(), AlertsContentActivity.class));
                        }
                    });
                    postViewHolder = new FeedViewHolder(alertView, ALERT_VIEW);
                    break;
                case EVENT_VIEW:
                    View eventView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_event, parent, false);

                    eventView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvFeed.getChildPosition(v);
                            Log.i("position", position + "");
                            if (position == RecyclerView.NO_POSITION) return;
                            // Same pattern as the alert row: sticky post of the event, then the
                            // event detail screen.
                            EventBus.getDefault().postSticky(feeds.get(position).getEvent());
                            startActivity(new Intent(getActivity(), EventsContentActivity.class));
                        }
                    });
                    postViewHolder = new FeedViewHolder(eventView, EVENT_VIEW);
                    break;
                case NEWS_VIEW:
                    View newsView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_news, parent, false);

                    newsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvFeed.getChildPosition(v);
                            Log.i("position", position + "");
                            if (position == RecyclerView.NO_POSITION) return;
                            // Same pattern for news items.
                            EventBus.getDefault().postSticky(feeds.get(position).getNews());
                            startActivity(new Intent(getActivity(), NewsContentActivity.class));
                        }
                    });

                    postViewHolder = new FeedViewHolder(newsView, NEWS_VIEW);
                    break;
                case NEWS_LETTER_VIEW:
                    View newsLetterView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_newsletters, parent, false);

                    newsLetterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = rvFeed.getChildPosition(v);
                            Log.i("position", position + "");
                            if (position == RecyclerView.NO_POSITION) return;
                            // Same pattern for newsletters.
                            EventBus.getDefault().postSticky(feeds.get(position).getNewsletter());
                            startActivity(new Intent(getActivity(), NewsletterContentActivity.class));
                        }
                    });

                    postViewHolder = new FeedViewHolder(newsLetterView, NEWS_LETTER_VIEW);
                    break;
                default:
                    // Reached for PIN_VIEW and any unknown type; the holder is built as an alert
                    // holder so that its text views are found.
                    View alertDefault = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_alerts, parent, false);
                    postViewHolder = new FeedViewHolder(alertDefault, ALERT_VIEW);
                    break;
            }
            return postViewHolder;
        }

        /**
         * Fills the title, the description and a two-line timestamp from whichever object the
         * item's type selects; type 1 and unknown types bind nothing.
         */
        private void bindFeedItem(int position, FeedViewHolder holder) {
            switch (feeds.get(position).getType()) {
                case 0:
                    holder.tvTitle.setText(feeds.get(position).getAlert().getTitle());
                    holder.tvContent.setText(feeds.get(position).getAlert().getDescription());

                    try {
                        // Stored timestamps are parsed as year-month-day with 24-hour time, then
                        // shown as abbreviated month, day and year, a line break, and 12-hour
                        // time: a stored time of 14:05:00 appears as 02:05 PM on the second line.
                        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d1 = formatter1.parse(feeds.get(position).getAlert().getDateCreated());

                        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");

                        SimpleDateFormat formatDate = new SimpleDateFormat("MMM dd, yyyy");

                        holder.tvTime.setText(formatDate.format(d1.getTime()) + "\n" + formatTime.format(d1.getTime()));

                    } catch (Exception e) {
                        // A missing or unparsable timestamp throws here and the time view is
                        // blanked, so a recycled row never keeps another item's time.
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }

                    break;
                case 2:
                    holder.tvTitle.setText(feeds.get(position).getEvent().getTitle());
                    holder.tvContent.setText(feeds.get(position).getEvent().getDescription());

                    try {
                        // Same parsing and display as for alerts, applied to the event's creation
                        // time.
                        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d1 = formatter1.parse(feeds.get(position).getEvent().getDateCreated());

                        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");

                        SimpleDateFormat formatDate = new SimpleDateFormat("MMM dd, yyyy");

                        holder.tvTime.setText(formatDate.format(d1.getTime()) + "\n" + formatTime.format(d1.getTime()));

                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }
                    break;
                case 3:
                    holder.tvTitle.setText(feeds.get(position).getNews().getTitle());
                    holder.tvContent.setText(feeds.get(position).getNews().getDescription());

                    try {
                        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d1 = formatter1.parse(feeds.get(position).getNews().getDateCreated());

                        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");

                        SimpleDateFormat formatDate = new SimpleDateFormat("MMM dd, yyyy");

                        holder.tvTime.setText(formatDate.format(d1.getTime()) + "\n" + formatTime.format(d1.getTime()));

                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }

                    // Only news rows load a remote image; DiskCacheStrategy.ALL keeps both the
                    // source and the resized result in the disk cache.
                    Glide.with(getActivity())
                            .load(feeds.get(position).getNews().getAttachment())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.ivNews);
                    break;
                case 4:
                    holder.tvTitle.setText(feeds.get(position).getNewsletter().getTitle());
                    holder.tvContent.setText(feeds.get(position).getNewsletter().getDescription());

                    try {
                        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d1 = formatter1.parse(feeds.get(position).getNewsletter().getDateCreated());

                        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");

                        SimpleDateFormat formatDate = new SimpleDateFormat("MMM dd, yyyy");

                        holder.tvTime.setText(formatDate.format(d1.getTime()) + "\n" + formatTime.format(d1.getTime()));

                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.tvTime.setText("");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Holds the views for one row. Which fields are set depends on the view type, so ivNews is
         * found only for news rows, and a PIN_VIEW holder leaves every field null.
         */
        private class FeedViewHolder extends RecyclerView.ViewHolder {
            protected TextView tvTitle, tvContent, tvTime;
            protected ImageView ivNews, ivIcon;

            public FeedViewHolder(View v, int type) {
                super(v);
                switch (type) {
                    case ALERT_VIEW:

                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        // The fixed type icon is loaded once when the holder is created, so
                        // rebinding the holder to another alert does not reload it.
                        Glide.with(getActivity())
                                .load(R.drawable.ic_alerts_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);

                        break;
                    case PIN_VIEW:
                        break;
                    case EVENT_VIEW:

                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_event_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);

                        break;
                    case NEWS_VIEW:

                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        // News rows also resolve ivNews, which bindFeedItem fills with the
                        // attachment image.
                        ivNews = (ImageView) v.findViewById(R.id.ivNews);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_news_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);

                        break;
                    case NEWS_LETTER_VIEW:

                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        tvTime = (TextView) v.findViewById(R.id.tvTime);
                        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

                        Glide.with(getActivity())
                                .load(R.drawable.ic_newsletter_white)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);

                        break;
                }
            }
        }
    }
}
