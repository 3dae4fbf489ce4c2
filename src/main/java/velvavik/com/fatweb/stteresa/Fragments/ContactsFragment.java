/*
 * Fetches the contact list from the web service using the stored access token and user type, and
 * shows each contact's name with email and call buttons. The GetContacts task runs on first load
 * and on each swipe refresh, keeps its result in its own list, and gives that list to a new
 * ContactsAdapter when it has usable entries. The email button opens a mail chooser addressed to
 * the contact. The call button builds a tel: URI from the contact's phone number.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import com.fatweb.myschoolapps.stteresa.R;

import java.util.ArrayList;
import java.util.List;

import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.OtherUser;
import velvavik.com.fatweb.stteresa.Helper.StringHelper;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

public class ContactsFragment extends Fragment{
    Context context;

    RecyclerView rvContacts;
    ContactsAdapter adapter;
    TextView tvNodata;
    List<OtherUser> userList;
    SwipeRefreshLayout swipeContainer;
    ProgressBar pbLoading;

    private SecurePreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences are created here, before onActivityCreated starts GetContacts, because the
        // task reads the token and user type from them.
        context = getActivity();
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);
        userList = new ArrayList<>();

        rvContacts = (RecyclerView) view.findViewById(R.id.rvContacts);
        tvNodata = (TextView) view.findViewById(R.id.tvNoData);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        userList = new ArrayList<>();

        // Asking for 300 extra pixels of layout space makes the list lay out rows beyond the
        // visible area ahead of time.
        LinearLayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvContacts.setLayoutManager(layout);
        // This is the first load. Later loads come only from the swipe refresh listener below.
        new GetContacts().execute();

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetContacts().execute();
            }
        });
    }

    /* ============================= Recycler view components ====================================*/
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.PostViewHolder>{
        List<OtherUser> users;

        public ContactsAdapter(List<OtherUser> users) {
            this.users = users;
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int position) {
            final OtherUser item = users.get(position);
            postViewHolder.tvName.setText(item.getName());
            // INVISIBLE hides the call button but keeps its space, so rows stay aligned. The
            // button is set visible again in the other branch because holders are reused between
            // contacts.
            if(item.getPhone() == null || item.getPhone().isEmpty()){
                postViewHolder.ivPhone.setVisibility(View.INVISIBLE);
            } else {
                postViewHolder.ivPhone.setVisibility(View.VISIBLE);
            }

            // Listeners are set again on every bind so that each one captures the contact now
            // shown in this reused row.
            postViewHolder.ivEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type asks the chooser for mail apps. EXTRA_EMAIL takes an
                    // array of addresses, here just the one contact.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{item.getEmail()});
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        // When no app can handle the intent, startActivity throws, and the user
                        // sees a short toast instead.
                        Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            postViewHolder.ivPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The phone text is passed through StringHelper.retainNum before being put
                    // into the tel: URI. ACTION_CALL starts the call itself rather than opening
                    // the dialer.
                    String number = StringHelper.retainNum(item.getPhone());
                    String url = "tel:" + number;
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    startActivity(intent);
                }
            });
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_contacts, viewGroup, false);

            // Tapping the row body only logs its position. The row's actions are on the email and
            // call buttons.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = rvContacts.getChildPosition(v);
                    Log.i("position", "" + position);
                }
            });

            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            protected TextView tvName;
            protected ImageView ivPhone, ivEmail;

            public PostViewHolder(View v) {
                super(v);

                tvName = (TextView) v.findViewById(R.id.tvContactName);
                ivPhone = (ImageView) v.findViewById(R.id.ivPhone);
                ivEmail = (ImageView) v.findViewById(R.id.ivMail);
            }

        }
    }

    // Load the contact list from the web service
    private class GetContacts extends AsyncTask<String, String, String>{
        /**
         * This list shadows the fragment's userList. onPostExecute reads this one, which belongs
         * to the current task only.
         */
        List<OtherUser> userList;

        @Override
        protected String doInBackground(String... params) {
            userList = new ArrayList<>();
            // The service result may be null, and the null check below treats that the same as an
            // empty list: the task returns null and the no-data text is shown.
            userList = WebService.getUsers(prefs.getString("accessToken"), prefs.getString("userType"), context);
            if (userList != null && userList.size() > 0) {
                return "Success";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The refresh spinner is stopped for every outcome, whether or not data arrived.
            swipeContainer.setRefreshing(false);

            if(s != null){
                if(userList.size() > 0){
                    // A first entry whose id is the text "null", compared ignoring case, is
                    // treated as no data even though the list is not empty.
                    if(!userList.get(0).getId().equalsIgnoreCase("null")){
                        tvNodata.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        // Each successful load replaces the adapter with a new one built from this
                        // task's list.
                        adapter = new ContactsAdapter(userList);
                        adapter.notifyDataSetChanged();
                        rvContacts.setAdapter(adapter);
                    }else {
                        tvNodata.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                }else {
                    tvNodata.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
            }else {
                tvNodata.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }
}
