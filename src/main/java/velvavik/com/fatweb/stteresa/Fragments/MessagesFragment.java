/*
 * Loads the user's messages from the API's /api/messages endpoint with the stored access token and
 * lists each one with its sender, subject, text and a relative send time. ButterKnife fills the
 * view fields in onCreateView. onViewCreated then opens the preferences, starts a GetMessages task
 * and hooks up swipe-to-refresh and the add button. GetMessages collects parsed Message objects in
 * its own list through the HTTP response callbacks, then in onPostExecute either builds a
 * MessageAdapter over that list or shows the no-data text. Tapping a row posts that Message as a
 * sticky EventBus event and opens MessageContentActivity, and the floating button opens
 * NewMessageActivity.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import velvavik.com.fatweb.stteresa.Activities.MessageContentActivity;
import velvavik.com.fatweb.stteresa.Activities.NewMessageActivity;
import velvavik.com.fatweb.stteresa.Connectivity.RestClient;
import velvavik.com.fatweb.stteresa.DataObjects.Message;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

public class MessagesFragment extends Fragment {
    /**
     * The host activity, set in onViewCreated; MessageAdapter and GetMessages both read it, so
     * neither may be created before that point.
     */
    Context context;
    SecurePreferences prefs;

    /**
     * These fields are filled by ButterKnife.bind in onCreateView from the fragment_messages
     * layout.
     */
    @BindView(R.id.rvMessages)
    RecyclerView rvMessages;
    @BindView(R.id.fabAddMessage)
    FloatingActionButton fabAddMessage;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;
    @BindView(R.id.tvNoData)
    TextView tvNodata;

    public MessagesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        // Binding before the view is returned means every @BindView field is set by the time
        // onViewCreated runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        // Opens the "userPreferences" store keyed with the db_master string; GetMessages reads the
        // access token from it.
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);
        rvMessages.setLayoutManager(new LinearLayoutManager(context));


        // Initial load; pbLoading stays visible until onPostExecute hides it.
        new GetMessages().execute();


        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts a new task with its own empty list, so a refresh replaces the
                // shown messages instead of adding to them.
                new GetMessages().execute();
            }
        });
        fabAddMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, NewMessageActivity.class));
            }
        });
    }

    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.PostViewHolder> {

        private LayoutInflater inflater;
        /**
         * The empty default is replaced in the constructor by the list passed in, which is the
         * finished task's list.
         */
        private List<Message> data = Collections.emptyList();

        public MessageAdapter(List<Message> data){
            // Inflates with the fragment's context field rather than the parent's, so the adapter
            // depends on onViewCreated having run.
            inflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            //inflate your layout and pass it to view holder
            View view = inflater.inflate(R.layout.item_messages, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adapter position of the tapped row; NO_POSITION means the row is not laid
                    // out yet, and the tap is ignored.
                    int position = rvMessages.getChildPosition(v);
                    Log.i("position", "" + position);
                    if (position == RecyclerView.NO_POSITION) return;
                    // Posted as sticky so MessageContentActivity can pick up the message once it
                    // starts.
                    EventBus.getDefault().postSticky(data.get(position));
                    startActivity(new Intent(getActivity(), MessageContentActivity.class));
                }
            });
            return new PostViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            Message item = data.get(position);
            // An exception while filling the text views is printed, and that row is left partly
            // filled without stopping the list.
            try{
                holder.tvSender.setText(item.getFromUser());
                holder.tvSubject.setText(item.getSubject());
                holder.tvContents.setText(item.getMessages());
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    SimpleDateFormat smscFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Only this pattern is used for parsing, so dateSent must read as "yyyy-MM-dd
                    // HH:mm:ss" and is taken in the device's default time zone.
                    Date d = format.parse(item.getDateSent());
                    // Shows how long ago the message was sent, counted in whole minutes at the
                    // least, in the platform's wording. A value that does not parse leaves the
                    // date view with its earlier text.
                    holder.tvDateSent.setText(DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }


        class PostViewHolder extends RecyclerView.ViewHolder{

            /**
             * Views are looked up once per holder and reused on every bind.
             */
            TextView tvSender, tvDateSent, tvSubject, tvContents;
            PostViewHolder(View itemView) {

                super(itemView);
                tvSender = (TextView) itemView.findViewById(R.id.tvSender);
                tvDateSent = (TextView) itemView.findViewById(R.id.tvDateSent);
                tvSubject = (TextView) itemView.findViewById(R.id.tvSubject);
                tvContents = (TextView) itemView.findViewById(R.id.tvContents);
            }
        }
    }

    private class GetMessages extends AsyncTask<String, String, Boolean>{
        String response;
        /**
         * Set by the response callbacks and returned from doInBackground.
         */
        Boolean success = false;
        /**
         * Filled by the success callbacks; onPostExecute decides what to show from its size and
         * first item, not from the returned flag.
         */
        List<Message> list = new ArrayList<>();
        ProgressDialog pd;

        @Override
        protected Boolean doInBackground(String... p) {

            try{
                RequestParams params = new RequestParams();
                params.put("access_token", prefs.getString("accessToken"));
                // The token goes in the access_token query parameter, and the base URL comes from
                // the url_main string.
                RestClient.get(context.getString(R.string.url_main) + "/api/messages", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        success = false;
                        Log.d("response", responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        success = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.d("response", errorResponse.toString());
                        success = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        success = true;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("response", response.toString());
                        try{
                            // Object response: "status" must equal "Ok!" in any letter case, and
                            // then each element of "messages" is mapped to a Message with Gson.
                            // For example, status "ok!" with two elements adds two messages, and
                            // any other status adds none.
                            if(response.has("status")){
                                if(response.getString("status").equalsIgnoreCase("Ok!")){
                                    success = true;
                                    for(int i = 0; i < response.getJSONArray("messages").length(); i++){
                                       JSONObject object = response.getJSONArray("messages").getJSONObject(i);
                                        Message newMessage = new Gson().fromJson(object.toString(), Message.class);
                                        list.add(newMessage);
                                    }

                                }else{
                                    success = false;

                                }
                            }else{
                                success = false;

                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        success = true;
                        Log.i("response", response.toString());
                        try{
                            Log.d("response : ", response.toString());
                            for(int i = 0; i < response.length(); i++){
                                JSONObject object = response.getJSONObject(i);
                                Message newMessage = new Gson().fromJson(object.toString(), Message.class);
                                list.add(newMessage);
                            }

                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }


                });
                // Returns the flag as the callbacks have left it at this point.
                return success;
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean s) {
            super.onPostExecute(s);
            swipeContainer.setRefreshing(false);
            // The flag is only checked for null here; whether rows appear depends on list.
            if(s != null){
                    if(list.size() > 0){
                        // A first message whose id is the string "null" is treated as the server
                        // sending no real messages, and the no-data text is shown instead.
                        if(!list.get(0).getId().equalsIgnoreCase("null")){
                            tvNodata.setVisibility(View.GONE);
                            pbLoading.setVisibility(View.GONE);

                            MessageAdapter adapter = new MessageAdapter(list);
                            adapter.notifyDataSetChanged();
                            rvMessages.setAdapter(adapter);
                        }else{
                            tvNodata.setVisibility(View.VISIBLE);
                            pbLoading.setVisibility(View.GONE);
                        }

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
