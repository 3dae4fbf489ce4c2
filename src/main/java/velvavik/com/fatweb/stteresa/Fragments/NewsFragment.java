/*
 * Shows the stored news items in a scrolling list and keeps them in step with the web service.
 * Once the view exists, GetNews reads the local database on a background thread. A
 * swipe-to-refresh gesture, or a broadcast with action "newsFragment" while the fragment is
 * resumed, starts RefreshNews. RefreshNews fetches news with the saved access token, replaces the
 * stored table, adds feed entries and reads the table back. Both tasks write the shared news field
 * and then wrap it in a new NewsAdapter. That adapter styles unread rows and, on a tap, hands the
 * item to NewsContentActivity through a sticky EventBus event.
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

import velvavik.com.fatweb.stteresa.Activities.NewsContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewsFragment extends Fragment {

    RecyclerView rvNews;
    TextView tvNodata;
    ProgressBar pbLoading;

    /**
     * The list on screen. GetNews and RefreshNews replace it from background threads instead of
     * changing it in place, and each task's onPostExecute wraps whatever it holds in a fresh
     * adapter.
     */
    List<News> news;
    NewsAdapter adapter;
    DBAdapter db;
    /**
     * Set in onActivityCreated, not onAttach. onResume, onPause and row binding all use it, so
     * they depend on that callback having already run.
     */
    Context context;

    SwipeRefreshLayout swipeContainer;
    private SecurePreferences prefs;

    public NewsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both must exist before the first task starts: GetNews reads db at once, and RefreshNews
        // reads the access token from prefs.
        db = new DBAdapter(getActivity());
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        news = new ArrayList<>();

        rvNews = view.findViewById(R.id.rvNews);
        tvNodata = view.findViewById(R.id.tvNoData);
        pbLoading = view.findViewById(R.id.pbLoading);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Asks the layout manager to lay out 300 extra pixels beyond the visible area, so
                // rows just off screen are bound before the user scrolls to them.
                return 300;
            }
        };
        rvNews.setLayoutManager(layout);

        // The first load reads only the local database. The network is contacted only on a swipe
        // or a broadcast.
        new GetNews().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner keeps turning until RefreshNews.onPostExecute clears it,
                // whatever the outcome.
                new RefreshNews().execute();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so broadcasts reach the fragment only while
        // it is resumed. Senders must use the action string "newsFragment" exactly.
        context.registerReceiver(mMessageReceiver, new IntentFilter("newsFragment"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);

    }

    @Override
    public void onAttach(Context context) {
        // Passes a Calligraphy-wrapped context to the superclass so the library's font handling
        // applies to the inflated views.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.PostViewHolder> {

        /**
         * Holds the very list handed in, so the adapter shows whatever that list contains when it
         * binds.
         */
        private List<News> newsList;

        public NewsAdapter(List<News> newsList) {
            this.newsList = newsList;
        }

        @Override
        public int getItemCount() {
            return newsList.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int i) {
            News item = newsList.get(i);

            postViewHolder.tvTitle.setText(item.getTitle());
            postViewHolder.tvContent.setText(item.getDescription());

            Log.i("News is read?", item.getId());

            // Looks up the notification record for this item's id in the "News" category. An
            // isRead value of "0", compared case-insensitively, marks the item unread.
            Notification thisNotification = db.checkIfUnreadNotification(item.getId(), "News");
            // an item with no notification record is shown as read
            Typeface type;
            // Both branches set the typeface and the colour of both text views. Holders are
            // recycled, so a row left bold from an earlier unread item would otherwise keep that
            // style.
            if(thisNotification != null && thisNotification.getIsRead().equalsIgnoreCase("0")){
                Log.i("News is read?", thisNotification.getIsRead());
                type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
                postViewHolder.tvTitle.setTypeface(type);
                postViewHolder.tvContent.setTypeface(type);

                postViewHolder.tvContent.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                postViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

            }else{
                type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
                postViewHolder.tvTitle.setTypeface(type);
                postViewHolder.tvContent.setTypeface(type);

                postViewHolder.tvContent.setTextColor(context.getResources().getColor(R.color.white));
                postViewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.white));
            }

            try {
                // Parses the server timestamp and shows it on two lines: the abbreviated month,
                // day and year, then the 12-hour time. For example, a time part of 14:05:00
                // becomes "02:05 PM". A null or malformed date string throws, which is caught
                // below and leaves the time blank.
                DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = header.parse(item.getDateCreated());

                DateFormat dateToTime = new SimpleDateFormat("hh:mm a");
                DateFormat dateToDMY = new SimpleDateFormat("MMM dd, yyyy");
                String timeHeader = dateToDMY.format(d.getTime()) + "\n" + dateToTime.format(d.getTime());

                postViewHolder.tvTime.setText(timeHeader);
            } catch (Exception e) {
                e.printStackTrace();
                postViewHolder.tvTime.setText("");
            }

            // Reloads the attachment image on every bind. DiskCacheStrategy.ALL caches both the
            // source and the resized result, so repeat binds read from the disk cache.
            Glide.with(getActivity()).load(item.getAttachment()).diskCacheStrategy(DiskCacheStrategy.ALL).into(postViewHolder.ivNews);
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.item_news, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the tapped row view to its adapter index. NO_POSITION comes back when
                    // the view is not bound to an item at that moment, and the guard stops a
                    // lookup with -1.
                    int itemPosition = rvNews.getChildPosition(v);
                    Log.i("position", "" + itemPosition);
                    if (itemPosition == RecyclerView.NO_POSITION) return;

                    // A sticky post keeps the item inside EventBus after delivery.
                    // NewsContentActivity subscribes only after it is created, and it can still
                    // receive the item then.
                    EventBus.getDefault().postSticky(newsList.get(itemPosition));
                    startActivity(new Intent(getActivity(), NewsContentActivity.class));
                }
            });

            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {

            protected TextView tvTitle;
            protected TextView tvContent;
            protected TextView tvTime;
            protected ImageView ivNews;
            protected ImageView ivIcon;

            public PostViewHolder(View v) {
                super(v);

                tvTitle = v.findViewById(R.id.tvTitle);
                tvContent = v.findViewById(R.id.tvContent);
                tvTime = v.findViewById(R.id.tvTime);
                ivNews = v.findViewById(R.id.ivNews);
                ivIcon = v.findViewById(R.id.ivIcon);

                // Every row shows the same icon, so it is loaded once when the holder is built
                // rather than on each bind.
                Glide.with(getActivity()).load(R.drawable.ic_news_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
            }
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The refresh runs asynchronously. The notify call just below redraws the current
            // adapter at once with the current list, and the task later installs a new adapter
            // built from the synced data.
            new RefreshNews().execute();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private class RefreshNews extends AsyncTask<String, String, String> {
        List<News> newsList;
        /**
         * A task-local database helper created in doInBackground. It is separate from the
         * fragment's db field.
         */
        DBAdapter db;
        Boolean success = false;

        protected RefreshNews() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String ret = null;
            newsList = new ArrayList<>();

            db = new DBAdapter(getActivity());

            try {
                newsList = WebService.getNews(prefs.getString("accessToken"), getActivity());

                // A null result and an empty list both leave success false and ret null. Stored
                // news is then left untouched, so only a non-empty response replaces it.
                if (newsList != null) {
                    if (newsList.size() > 0) {
                        // Clearing the table before inserting makes it hold exactly the fetched
                        // set, with no rows left from earlier syncs.
                        db.dataNewsReset();
                        db.insertNews(newsList);

                        // add each news item to the feed
                        for (News news : newsList) {
                            // Each fetched item is also written to the feed table, wrapped in a
                            // Feed built with the value 3.
                            db.insertToFeed(new Feed(news, 3));
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }

                if (success) {
                    // Reads back from the database rather than using the fetched list, so the
                    // screen shows the items in their stored form.
                    news = db.getAllNews();
                    ret = "Sync success";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the fetch or the database writes ends the task with "error",
                // and onPostExecute then shows the no-data view.
                return "error";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            swipeContainer.setRefreshing(false);

            // When the sync returned null, news still holds the list loaded earlier, so the screen
            // is rebuilt from that list.
            if (s != "error") {
                if (news.size() > 0) {
                    // If the first item's id is the string "null", the whole list is treated as
                    // having no data.
                    if (!news.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        adapter = new NewsAdapter(news);
                        adapter.notifyDataSetChanged();
                        rvNews.setAdapter(adapter);
                    } else {
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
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

    private class GetNews extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Reads the full news table on the background thread, so the database query does not
            // run on the UI thread.
            news = db.getAllNews();

            if (news.size() > 0) {
                return "Success";
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            swipeContainer.setRefreshing(false);

            // A null result here means the table was empty, and the no-data view is shown.
            if (s != null) {
                if (news.size() > 0) {
                    if (!news.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        adapter = new NewsAdapter(news);
                        adapter.notifyDataSetChanged();
                        rvNews.setAdapter(adapter);
                    } else {
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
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
