/*
 * Lists stored newsletters and syncs them from the web service, in the same way the news screen
 * does. GetNewsletter fills the shared newsletters field from the local database once the view is
 * created. A swipe-to-refresh gesture, or a "newsletterFragment" broadcast received while the
 * fragment is resumed, runs RefreshNewsletter. RefreshNewsletter downloads newsletters with the
 * stored access token, replaces the newsletter table, adds feed rows and re-reads the table. Each
 * task's onPostExecute wraps the current list in a new NewsletterAdapter. That adapter bolds
 * unread rows and, on a tap, posts the item as a sticky EventBus event before opening
 * NewsletterContentActivity. An ExpandableListAdapter is also declared, which groups newsletters
 * under string headers.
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
import android.widget.BaseExpandableListAdapter;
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
import java.util.HashMap;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.NewsletterContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.Notification;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewsletterFragment extends Fragment {

    RecyclerView rvNewsletter;
    TextView tvNodata;
    ProgressBar pbLoading;

    /**
     * Shared by both background tasks, which assign a new list to it. Each task's onPostExecute
     * then wraps the list in a new NewsletterAdapter.
     */
    List<Newsletter> newsletters;
    NewsletterAdapter adapter;
    DBAdapter db;
    /**
     * Assigned in onActivityCreated. The receiver registration calls and row binding use it, so
     * they run only after that callback.
     */
    Context context;

    SwipeRefreshLayout swipeContainer;
    private SecurePreferences prefs;

    public NewsletterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before GetNewsletter starts, because that task queries db at once and
        // RefreshNewsletter needs prefs for the access token.
        db = new DBAdapter(getActivity());
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        newsletters = new ArrayList<>();

        rvNewsletter = view.findViewById(R.id.rvAlerts);
        tvNodata = view.findViewById(R.id.tvNoData);
        pbLoading = view.findViewById(R.id.pbLoading);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out an extra 300 pixels beyond the visible area, so rows near the edge are
                // bound before they scroll into view.
                return 300;
            }
        };
        rvNewsletter.setLayoutManager(layout);

        // The initial load comes only from local storage. The web service is called only by a
        // swipe or a broadcast.
        new GetNewsletter().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner this gesture starts is cleared in RefreshNewsletter.onPostExecute,
                // on success and on failure alike.
                new RefreshNewsletter().execute();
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
        // Registered here and unregistered in onPause, so these calls must stay paired. Broadcasts
        // must use the action "newsletterFragment" to trigger a refresh.
        context.registerReceiver(mMessageReceiver, new IntentFilter("newsletterFragment"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);

    }

    @Override
    public void onAttach(Context context) {
        // Passes a Calligraphy-wrapped context to the superclass so the library's font handling
        // covers this fragment's views.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    public class NewsletterAdapter extends RecyclerView.Adapter<NewsletterAdapter.PostViewHolder> {

        /**
         * References the list it is given directly rather than a copy, so binding reflects that
         * list's current contents.
         */
        private List<Newsletter> newsletterList;

        public NewsletterAdapter(List<Newsletter> newsletterList) {
            this.newsletterList = newsletterList;
        }

        @Override
        public int getItemCount() {
            return newsletterList.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int i) {
            Newsletter item = newsletterList.get(i);

            postViewHolder.tvTitle.setText(item.getTitle());
            postViewHolder.tvContent.setText(item.getDescription());
            Log.i("Newsletter is read?", item.getId());

            // Finds the notification for this newsletter id under the "Newsletter" category. An
            // isRead of "0", ignoring case, marks it unread.
            Notification thisNotification = db.checkIfUnreadNotification(item.getId(), "Newsletter");
            // an item with no notification record is shown as read
            Typeface type;
            // Unread rows get the bold font in the dark primary colour, and all other rows the
            // light font in white. Both branches set every style because recycled holders would
            // otherwise carry over the previous row's look.
            if(thisNotification != null && thisNotification.getIsRead().equalsIgnoreCase("0")){
                Log.i("Newsletter is read?", thisNotification.getIsRead());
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
                // Converts the stored timestamp into an abbreviated month, day and year, with the
                // 12-hour time on the next line. For example, a time part of 09:30:00 shows as
                // "09:30 AM". A parse failure or a null date blanks the time field instead of
                // failing the bind.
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
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.item_newsletters, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the tapped view to its adapter position. A view that is not
                    // currently bound yields NO_POSITION, and the tap is then ignored.
                    int itemPosition = rvNewsletter.getChildPosition(v);
                    Log.i("position", "" + itemPosition);
                    if (itemPosition == RecyclerView.NO_POSITION) return;

                    // Sticky posting keeps the newsletter stored in EventBus, so
                    // NewsletterContentActivity can collect it after it starts and subscribes.
                    EventBus.getDefault().postSticky(newsletterList.get(itemPosition));
                    startActivity(new Intent(getActivity(), NewsletterContentActivity.class));
                }
            });

            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {

            protected TextView tvTitle;
            protected TextView tvContent;
            protected TextView tvTime;
            protected ImageView ivIcon;
            protected LinearLayout llBg;

            public PostViewHolder(View v) {
                super(v);

                tvTitle = v.findViewById(R.id.tvTitle);
                tvContent = v.findViewById(R.id.tvContent);
                tvTime = v.findViewById(R.id.tvTime);
                ivIcon = v.findViewById(R.id.ivIcon);

                // The icon is the same for every row, so it is loaded once per holder instead of
                // on each bind.
                Glide.with(getActivity()).load(R.drawable.ic_newsletter_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivIcon);
            }
        }
    }

    /**
     * Groups newsletters under string headers. Each header is the key into listDataChild for its
     * group's children. It keeps references to the given header list and map, not copies.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> listDataHeader;
        private HashMap<String, List<Newsletter>> listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<Newsletter>> listDataChild) {
            this.context = context;
            this.listDataHeader = listDataHeader;
            this.listDataChild = listDataChild;
        }

        @Override
        public int getGroupCount() {
            return listDataHeader.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A header with no entry in the map counts as an empty group instead of failing on a
            // null list.
            List<Newsletter> children = listDataChild.get(listDataHeader.get(groupPosition));
            return children == null ? 0 : children.size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return listDataHeader.get(groupPosition);
        }

        @Override
        public Newsletter getChild(int groupPosition, int childPosition) {
            // Looks up the child through the header key, so the header must be present in the map
            // when a child is requested.
            return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are simply positions, and hasStableIds returns false to match, since an id
            // changes whenever items move.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a platform layout only when there is no recycled view. Otherwise the
                // existing row is reused and only its text is replaced.
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
            }

            TextView tvHeader = convertView.findViewById(android.R.id.text1);
            tvHeader.setText(getGroup(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Children use the platform single-line layout, and only the newsletter title is
                // shown.
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView tvTitle = convertView.findViewById(android.R.id.text1);
            tvTitle.setText(getChild(groupPosition, childPosition).getTitle());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync finishes later on a background thread. The notify call just below redraws
            // the existing adapter right away, and the task then installs a fresh adapter with the
            // synced data.
            new RefreshNewsletter().execute();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private class RefreshNewsletter extends AsyncTask<String, String, String> {
        List<Newsletter> newsletterList;
        /**
         * A helper local to the task, created in doInBackground and distinct from the fragment's
         * db field.
         */
        DBAdapter db;
        Boolean success = false;

        protected RefreshNewsletter() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String ret = null;
            newsletterList = new ArrayList<>();

            db = new DBAdapter(getActivity());

            try {
                // Fetches newsletters with the access token kept in secure preferences.
                newsletterList = WebService.getNewsLetters(prefs.getString("accessToken"), getActivity());

                // A null or empty response leaves success false and ret null, and the stored
                // newsletters stay as they were.
                if (newsletterList != null) {
                    if (newsletterList.size() > 0) {
                        // The table is cleared first so that after insertion it contains only the
                        // newly fetched newsletters.
                        db.dataNewsletterReset();
                        db.insertNewsletter(newsletterList);

                        // add each newsletter to the feed
                        for (Newsletter newsletter : newsletterList) {
                            // Each newsletter is also added to the feed table, wrapped in a Feed
                            // built with the value 4.
                            db.insertToFeed(new Feed(newsletter, 4));
                        }
                        success = true;
                    } else {
                        success = false;
                    }
                }

                if (success) {
                    // The screen list is re-read from the database after insertion instead of
                    // reusing the downloaded list.
                    newsletters = db.getAllNewsletter();
                    ret = "Sync success";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the fetch or the writes returns "error", and onPostExecute
                // then shows the no-data view.
                return "error";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            swipeContainer.setRefreshing(false);

            // For a null result, newsletters still holds its earlier contents, and the adapter is
            // rebuilt from them.
            if (s != "error") {
                if (newsletters.size() > 0) {
                    // A first item whose id is the text "null" marks the result as having no real
                    // entries.
                    if (!newsletters.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        adapter = new NewsletterAdapter(newsletters);
                        adapter.notifyDataSetChanged();
                        rvNewsletter.setAdapter(adapter);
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

    private class GetNewsletter extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Queries the whole newsletter table off the UI thread.
            newsletters = db.getAllNewsletter();

            if (newsletters.size() > 0) {
                return "Success";
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            swipeContainer.setRefreshing(false);

            // Null is returned for an empty table, which leads straight to the no-data view.
            if (s != null) {
                if (newsletters.size() > 0) {
                    if (!newsletters.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        adapter = new NewsletterAdapter(newsletters);
                        adapter.notifyDataSetChanged();
                        rvNewsletter.setAdapter(adapter);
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
