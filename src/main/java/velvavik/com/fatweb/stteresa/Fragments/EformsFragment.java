/*
 * Lists the entries of the eforms_items string array and opens the matching screen when a row is
 * tapped. onViewCreated finds the list view. onActivityCreated, which runs after it, reads the
 * user type from secure preferences, filters the entries and attaches HomeAdapter. Taps are routed
 * by row position, and the user type chooses between two screens for the second row.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;

import java.util.ArrayList;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.AbsenteeListActivity;
import velvavik.com.fatweb.stteresa.Activities.AbsenteeNote;
import velvavik.com.fatweb.stteresa.Activities.ChangeOfDetails;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EformsFragment extends Fragment {
    RecyclerView navItemList;
    Context context;
    HomeAdapter adapter;
    List<String> navItems;
    LinearLayoutManager llm;
    private SecurePreferences prefs;

    public EformsFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_eforms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only stored here; onActivityCreated, which the platform calls after this method, sets
        // its layout manager and adapter.
        navItemList = (RecyclerView) view.findViewById(R.id.followerNotificationList);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        navItems = new ArrayList<>();

        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);

        Log.i("test", "is called?");

        llm = new LinearLayoutManager(getActivity());

        navItemList.setHasFixedSize(true);
        navItemList.setLayoutManager(llm);

        // Students get every entry except "Absentee Note", matched without regard to case; all
        // other user types get the full array in its resource order.
        for (String item : getResources().getStringArray(R.array.eforms_items)) {
            if (prefs.getString("userType").equalsIgnoreCase("student")) {
                if (!item.equalsIgnoreCase("Absentee Note")) {
                    navItems.add(item);
                }
            } else {
                navItems.add(item);
            }
        }

        adapter = new HomeAdapter(navItems);
        navItemList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }

    private class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.PostViewHolder> {
        List<String> navItems;

        public HomeAdapter(List<String> itemList) {

            this.navItems = itemList;
        }

        @Override
        public int getItemCount() {
            return navItems.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int i) {
            String title = navItems.get(i);
            postViewHolder.tvText.setText(title);

        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_eforms, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing is by position, not by the row's text, so it depends on the order of
                    // eforms_items and shifts when the student filter removes an entry; positions
                    // other than 0 and 1 do nothing.
                    int position = navItemList.getChildPosition(v);
                    Log.i("position", position + "");
                    switch (position) {
                        case 0:
                                startActivity(new Intent(getActivity(), ChangeOfDetails.class));
                            break;
                        case 1:
                            // Admins open the absentee list; every other user type opens the
                            // absentee note screen.
                            if (prefs.getString("userType").equalsIgnoreCase("admin")) {
                                startActivity(new Intent(getActivity(), AbsenteeListActivity.class));
                            } else {
                                startActivity(new Intent(getActivity(), AbsenteeNote.class));
                            }
                            break;
                    }
                }
            });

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
