/*
 * Fetches the sponsor list off the main thread and shows each sponsor's image as a tile in a
 * three-column grid. Views are looked up in onViewCreated, and onActivityCreated then configures
 * the grid and starts GetSponsors, so rvSponsors must already be set when the fetch begins.
 * GetSponsors reads the access token from prefs, replaces the shared sponsors field, and in
 * onPostExecute either attaches a SponsorAdapter or shows the no-data label. Tapping a tile posts
 * that sponsor as a sticky EventBus event and then starts SponsorContentActivity.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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

import java.util.ArrayList;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.SponsorContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Sponsors;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

public class SponsorFragment extends Fragment {

    /**
     * Created per view in onViewCreated; GetSponsors reads the "accessToken" entry from it on the
     * background thread.
     */
    private SecurePreferences prefs;
    LinearLayoutManager llm;
    RecyclerView rvSponsors;
    SponsorAdapter adapter;
    SwipeRefreshLayout swipeContainer;
    TextView tvNodata;
    ProgressBar pbLoading;
    /**
     * Starts as an empty list in onActivityCreated, then is replaced by whatever the web service
     * returns, which may be null.
     */
    List<Sponsors> sponsors;
    Context context;
    DBAdapter db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sponsor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);
        rvSponsors = (RecyclerView) view.findViewById(R.id.rvSponsors);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        sponsors = new ArrayList<>();

        Log.i("test", "is called?");

        llm = new LinearLayoutManager(getActivity());
        rvSponsors.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        rvSponsors.setLayoutManager(layoutManager);

        // The result is delivered to onPostExecute on the main thread, where the views are
        // updated.
        new GetSponsors().execute();
    }

    private class GetSponsors extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... param) {
            // Runs on a worker thread, and overwrites the field read later by onPostExecute and by
            // the adapter.
            sponsors = WebService.getSponsors(prefs.getString("accessToken"), getActivity());

            // A null or empty result produces a null status, which takes the failure branch in
            // onPostExecute.
            if (sponsors != null && sponsors.size() > 0) {
                return "Success";
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            // The swipe spinner is stopped whatever the outcome, so it never stays spinning after
            // a load.
            swipeContainer.setRefreshing(false);
            if (status != null) {

                if (sponsors.size() > 0) {
                    // A first entry whose id is the text "null", in any letter case, counts as no
                    // data; for example, a single entry with id "NULL" shows tvNodata instead of
                    // the grid.
                    if (!sponsors.get(0).getId().equalsIgnoreCase("null")) {
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);

                        // The adapter keeps a reference to this same list object, not a copy.
                        adapter = new SponsorAdapter(sponsors);
                        adapter.notifyDataSetChanged();
                        rvSponsors.setAdapter(adapter);

                    } else {
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                } else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }


            } else {
                // the sponsors could not be fetched
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Binds each sponsor to a tile holding only its image, and opens the sponsor's detail screen
     * on tap.
     */
    public class SponsorAdapter extends RecyclerView.Adapter<SponsorAdapter.PostViewHolder> {
        private List<Sponsors> sponsorsList;

        public SponsorAdapter(List<Sponsors> sponsorsList) {
            this.sponsorsList = sponsorsList;
        }

        @Override
        public int getItemCount() {
            return sponsorsList.size();
        }

        @Override
        public void onBindViewHolder(SponsorAdapter.PostViewHolder postViewHolder, int i) {
            final Sponsors sc = sponsorsList.get(i);

            // Glide loads the image URL asynchronously into the tile. With DiskCacheStrategy.ALL,
            // both the downloaded source and the resized result are cached on disk, so a repeat
            // bind avoids a network fetch.
            Glide.with(getActivity())
                    .load(sc.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(postViewHolder.ivIcon);

        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.item_sponsor, viewGroup, false);

            // The position is looked up at click time rather than captured here, because recycled
            // views are rebound to different sponsors.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = rvSponsors.getChildPosition(v);
                    Log.i("position", String.valueOf(position));
                    // NO_POSITION means the view is not currently laid out as a child, so there is
                    // no sponsor to open.
                    if (position == RecyclerView.NO_POSITION) return;

                    // The event is posted sticky so it is still held when the activity started
                    // next registers with EventBus.
                    EventBus.getDefault().postSticky(sponsorsList.get(position));
                    startActivity(new Intent(getActivity(), SponsorContentActivity.class));
                }
            });

            return new PostViewHolder(itemView);
        }

        /**
         * Only ivIcon is looked up; the other fields stay null.
         */
        public class PostViewHolder extends RecyclerView.ViewHolder {
            protected LinearLayout llContentArea;
            protected TextView tvTime, tvContent, tvTitle;
            protected ImageView ivIcon;

            public PostViewHolder(View v) {
                super(v);
                ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
            }
        }
    }
}
