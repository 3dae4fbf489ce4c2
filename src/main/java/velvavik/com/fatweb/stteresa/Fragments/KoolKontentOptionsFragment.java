/*
 * Shows the titles of the content items in one category as a tappable list, loaded from the web
 * service and reloaded on swipe. The category comes from the sticky Category event on EventBus, so
 * one must be posted before this fragment's view is created. onViewCreated wires the views and
 * starts a GetCoolContents task. That task fetches the items in the background with the stored
 * access token, then on the main thread either installs a new CoolContentsAdapter or shows the
 * no-data text. Tapping a row posts that item as a sticky event and opens
 * KoolKontentContentActivity, which can read it back.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.KoolKontentContentActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Category;
import velvavik.com.fatweb.stteresa.DataObjects.CoolContent;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

public class KoolKontentOptionsFragment extends Fragment {
    Context context;
    List<CoolContent> coolContents;
    DBAdapter db;
    /**
     * Opened in onViewCreated under "userPreferences" with the db_master string; GetCoolContents
     * reads the "accessToken" entry from it, so it must be set before any task runs.
     */
    private SecurePreferences prefs;

    /**
     * Read from the sticky event; its id selects what the web service returns and its title heads
     * the screen.
     */
    Category thisCategory;
    TextView tvCategoryName;
    TextView tvNodata;
    ProgressBar pbLoading;
    RecyclerView rvCoolContent;
    SwipeRefreshLayout swipeContainer;
    CoolContentsAdapter adapter;

    public KoolKontentOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kool_kontent_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DBAdapter(getActivity());
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);
        coolContents = new ArrayList<>();
        // getStickyEvent returns the last Category posted as sticky, or null if none was posted;
        // the title lookup on the next lines needs it to be non-null.
        thisCategory = EventBus.getDefault().getStickyEvent(Category.class);
        tvCategoryName = (TextView) view.findViewById(R.id.tvCategoryName);
        tvCategoryName.setText(thisCategory.getTitle());
        rvCoolContent = (RecyclerView) view.findViewById(R.id.rvCoolContent);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Asking for 300 extra pixels of layout space makes the manager lay out rows past the
        // visible edge, so they are ready before they scroll in.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvCoolContent.setLayoutManager(mLayoutManager);
        // The first load starts as soon as the views exist; the progress bar stays visible until
        // onPostExecute hides it.
        new GetCoolContents().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts a new task, and the finished task replaces the adapter instead
                // of updating the old one.
                new GetCoolContents().execute();
            }
        });

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // onActivityCreated runs after onViewCreated, so this replaces the list created there.
        coolContents = new ArrayList<>();
        Log.i("test", "is called?");
    }

    /**
     * Only reads the list it is given; a new instance is built for each non-empty load.
     */
    private class CoolContentsAdapter extends RecyclerView.Adapter<CoolContentsAdapter.PostViewHolder> {

        public class PostViewHolder extends RecyclerView.ViewHolder {

            protected TextView tvText;
            public PostViewHolder(View v) {
                super(v);
                tvText = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        List<CoolContent> coolContentsList;

        public CoolContentsAdapter(List<CoolContent> coolContentsList){
            this.coolContentsList = coolContentsList;
        }

        @Override
        public int getItemCount() {
            return coolContentsList.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int i) {
            String title = coolContentsList.get(i).getTitle();
            postViewHolder.tvText.setText(title);
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_kool_kontent, viewGroup, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter position of the tapped row; NO_POSITION means the row has no
                    // position yet, and the tap is ignored instead of indexing the list with -1.
                    int position = rvCoolContent.getChildPosition(v);
                    Log.i("position", "" + position);
                    if (position == RecyclerView.NO_POSITION) return;
                    // Posted as sticky so the activity started next can still fetch the item after
                    // it starts.
                    EventBus.getDefault().postSticky(coolContentsList.get(position));
                    startActivity(new Intent(getActivity(), KoolKontentContentActivity.class));
                }
            });
            return new PostViewHolder(itemView);
        }
    }

    /**
     * doInBackground returns "error" on an exception or a null list, "Success" for a non-empty
     * list and null for an empty one. onPostExecute only separates "error" from the rest and then
     * checks the list size itself.
     */
    private class GetCoolContents extends AsyncTask<String, String, String>{
        DBAdapter db;
        List<CoolContent> coolContentsList;
        Boolean success = false;

        @Override
        protected String doInBackground(String... p) {
            coolContentsList = new ArrayList<>();
            db = new DBAdapter(getActivity());
            try{

                // Passes the category id, the stored token and the activity to the web service;
                // any exception is printed and becomes "error".
                coolContentsList = WebService.getCoolContent(thisCategory.getId(), prefs.getString("accessToken"), getActivity());
                if(coolContentsList != null){
                    if(coolContentsList.size() > 0){
                        success = true;
                    }else{
                        success = false;
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                return "error";
            }

            if(coolContentsList == null){
                return "error";
            }else if(coolContentsList.size() > 0){
                return "Success";
            }else{
                return null;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Stops the swipe spinner whether or not the load worked.
            swipeContainer.setRefreshing(false);
            if(s != "error"){
                // On a non-error result the list is non-null, so its size decides: 3 items hide
                // the progress bar and the no-data text and show 3 rows, while 0 items show the
                // no-data text.
                if(coolContentsList.size() > 0){
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    adapter = new CoolContentsAdapter(coolContentsList);
                    adapter.notifyDataSetChanged();
                    rvCoolContent.setAdapter(adapter);
                }else{
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            }else{
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }


        }
    }
}
