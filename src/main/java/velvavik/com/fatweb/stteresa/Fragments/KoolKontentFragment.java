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

import velvavik.com.fatweb.stteresa.Activities.KoolKontentOptionsActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Category;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

public class KoolKontentFragment extends Fragment {

    RecyclerView rvCategories;
    List<Category> categoryList;
    TextView tvNodata;
    ProgressBar pbLoading;
    CategoryAdapter adapter;
    DBAdapter db;
    private SecurePreferences prefs;
    Context context;
    SwipeRefreshLayout swipeContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_kool_kontent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DBAdapter(getActivity());
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);

        categoryList = new ArrayList<>();
        rvCategories = (RecyclerView) view.findViewById(R.id.rvCoolContent);

        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity()) {

            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvCategories.setLayoutManager(layout);
        new GetCategories().execute();
        swipeContainer.setColorSchemeResources(R.color.colorAccent);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetCategories().execute();

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        categoryList = new ArrayList<>();
        Log.i("test", "is called?");

    }


    private class GetCategories extends AsyncTask<String, String, String> {
        List<Category> categoryList;
        DBAdapter db;
        Boolean success = false;

        protected GetCategories() {

        }

        @Override
        protected String doInBackground(String... params) {
            categoryList = new ArrayList<>();
            db = new DBAdapter(getActivity());

            try {
                categoryList = WebService.getCategories(prefs.getString("accessToken"), getActivity());
                if (categoryList != null) {
                    if (categoryList.size() > 0) {
                        success = true;
                    } else {
                        success = false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            if (categoryList == null) {
                return "error";
            }
            return (categoryList.size() > 0) ? "Success" : null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            swipeContainer.setRefreshing(false);
            if (s != "error") {
                if (categoryList.size() > 0) {
                    tvNodata.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    adapter = new CategoryAdapter(categoryList);
                    adapter.notifyDataSetChanged();
                    rvCategories.setAdapter(adapter);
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


    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.PostViewHolder> {
        List<Category> categories;

        public CategoryAdapter(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(CategoryAdapter.PostViewHolder postViewHolder, int position) {
            String title = categories.get(position).getTitle();
            postViewHolder.tvText.setText(title);

        }

        @Override
        public CategoryAdapter.PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.item_kool_kontent, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int position = rvCategories.getChildPosition(v);
                                                Log.i("position", "" + position);
                                                if (position == RecyclerView.NO_POSITION) return;
                                                EventBus.getDefault().postSticky(categories.get(position));
                                                startActivity(new Intent(getActivity(), KoolKontentOptionsActivity.class));
                                            }
                                        }

            );

            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            protected TextView tvText;

            public PostViewHolder(View v) {
                super(v);
                tvText = (TextView) v.findViewById(R.id.tvTitle);
            }
        }
    }
}
