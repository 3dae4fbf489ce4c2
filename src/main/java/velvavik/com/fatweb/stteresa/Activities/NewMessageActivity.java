/*
 * Lets a user write a message with a subject, a body and a set of recipient chips, then posts it
 * to the server. On start, the stored user type picks a loader. Teachers get other users plus
 * their classes; everyone else gets users only. Either loader opens a dialog of checkbox rows, and
 * ticking a row adds chips to the recipient input, one per student for a class row. The send
 * action validates the form and turns each chip's info into a numeric id in arrayUsers, which
 * SendMessage reads when it posts one JSON body. The access token and user type both come from the
 * preferences store opened in onCreate, so it must exist before any task runs.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fatweb.myschoolapps.stteresa.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import velvavik.com.fatweb.stteresa.Connectivity.RestClient;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Class;
import velvavik.com.fatweb.stteresa.DataObjects.ContactChip;
import velvavik.com.fatweb.stteresa.DataObjects.Message;
import velvavik.com.fatweb.stteresa.DataObjects.OtherUser;
import velvavik.com.fatweb.stteresa.DataObjects.Student;
import velvavik.com.fatweb.stteresa.Dialog.Msg;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

public class NewMessageActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the inner tasks and the adapter can build dialogs and read
     * string resources.
     */
    Context context;
    /**
     * Holds userType and accessToken; the loaders and the send request read the token from here on
     * their worker threads.
     */
    SecurePreferences prefs;
    @BindView(R.id.chips_input) ChipsInput chips_input;
    /**
     * Suggestions for the chip input's filter, filled by whichever loader runs; it is never
     * cleared, so each load appends to it.
     */
    List<ContactChip> contactList;
    /**
     * Made visible in a loader's onPreExecute and hidden again in its onPostExecute.
     */
    @BindView(R.id.refreshOverlay)FrameLayout refreshOverlay;
    @BindView(R.id.etSubject) EditText etSubject;
    @BindView(R.id.etMessage) EditText etMessage;

    /**
     * Running text built by the row checkboxes: selectedUsers collects each ticked id followed by
     * a comma, and selectedUsersView each ticked label followed by a space.
     */
    String selectedUsers, selectedUsersView;
    /**
     * Recipient ids for the request, rebuilt on each send and read by SendMessage's worker thread,
     * so they must be set before that task starts.
     */
    JSONArray arrayUsers;
    /**
     * Names of ticked rows, recreated each time a picker dialog opens; unticking removes the first
     * equal name.
     */
    List<String> usList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        ButterKnife.bind(this);
        context = this;
        // Every later read of userType or accessToken goes through this one instance, opened with
        // the master key string from resources.
        prefs = new SecurePreferences(context, "userPreferences", context.getString(R.string.db_master), true);
        contactList = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setTitle("Compose");

        // The comparison ignores case, so a stored "Teacher" also picks the class loader; any
        // other value loads users only.
        if (prefs.getString("userType").equalsIgnoreCase("teacher")){
            new GetClassesAndContacts().execute();
        } else {
            new GetContacts().execute();
        }
    }

    /**
     * Runs all three checks without stopping at the first failure, so every empty field shows its
     * error at once. Each failing check requests focus in turn, so focus ends on the last one that
     * failed. Returns true only when none failed.
     */
    private boolean validate(){
        boolean cancel = false;
        if (TextUtils.isEmpty(etSubject.getText().toString())){
            ((TextInputLayout) findViewById(R.id.tilSubject)).setError("Must not be empty!");
            etSubject.requestFocus();
            cancel = true;
        }
        if (TextUtils.isEmpty(etMessage.getText().toString())){
            ((TextInputLayout) findViewById(R.id.tilMessage)).setError("Must not be empty!");
            etMessage.requestFocus();
            cancel = true;
        }
        // Recipients are counted from the chip input itself, not from the ticked rows in the
        // picker.
        if (chips_input.getSelectedChipList().size() == 0) {
            cancel = true;
            chips_input.requestFocus();
            Msg msg = new Msg();
            msg.SnackbarMessage("No Recipient!", chips_input);
        }
        return !cancel;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, including items that match neither
        // branch.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.action_send){
            if (validate()) {
                try {
                    // Built fresh for each send. Each chip's info must parse as an int: for a user
                    // row it is the user's id, and for a class row it is a student id. If one
                    // fails, the catch keeps the entries added before it and the send still goes
                    // ahead.
                    arrayUsers = new JSONArray();
                    for (ChipInterface c : chips_input.getSelectedChipList()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", Integer.parseInt(c.getInfo()));
                        arrayUsers.put(jsonObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Message newMessage = new Message();
                newMessage.setSubject(etSubject.getText().toString());
                newMessage.setMessage(etMessage.getText().toString());
                // The body text fills both the message and messages fields, and SendMessage sends
                // both keys.
                newMessage.setMessages(etMessage.getText().toString());

                new SendMessage().execute(newMessage);
            }

        }
        return true;
    }

    /**
     * Posts one message on a background thread while a non-cancelable progress dialog covers the
     * screen. The outcome is kept in the success field, which the response callbacks overwrite.
     */
    private class SendMessage extends AsyncTask<Message, String, Boolean> {

        Boolean success = false;

        ProgressDialog pd;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setMessage("Sending message...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Message... newMessage) {
            try {
                JSONObject jObject = new JSONObject();
                // accumulate on a fresh object just stores each key, so the body becomes
                // {"messages":{"to_user":[{"id":...}],"subject":...,"messages":...,"message":...}}.
                jObject.accumulate("to_user", arrayUsers);
                jObject.accumulate("subject", newMessage[0].getSubject());
                jObject.accumulate("messages", newMessage[0].getMessages());
                jObject.accumulate("message", newMessage[0].getMessage());

                JSONObject jsonParams = new JSONObject();
                jsonParams.accumulate("messages", jObject);

                // Sent as a raw string body; the token goes in the query string, not in the body.
                StringEntity entity = new StringEntity(jsonParams.toString());

                Log.i("test date", jsonParams.toString());

                // The value returned below is whatever success holds when this call returns, as
                // set by the matching callback.
                RestClient.post(context, context.getString(R.string.url_main) + "/api/messages?access_token=" + prefs.getString("accessToken"), entity, new JsonHttpResponseHandler(){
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

                    // A JSON object reply counts as sent when it has no status key or its status
                    // equals "Ok!" ignoring case. For example, {"status":"ok!"} gives true and
                    // {"status":"error"} gives false. If reading the status throws, success keeps
                    // its earlier value.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("response", response.toString());

                        try {
                            if (response.has("status")){
                                if (response.getString("status").equalsIgnoreCase("Ok!")) {
                                    success = true;
                                } else {
                                    success = false;
                                }
                            } else {
                                success = true;
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Any array reply counts as success without looking at its contents.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        success = true;
                        Log.i("response", response.toString());
                    }
                });
            } catch (Exception ex){
                ex.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Dismissed on both outcomes, before any result is shown.
            pd.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // On success the user must tap Close, which leaves the screen through onBackPressed.
            // On failure only a snackbar appears and the form stays filled.
            if (success) {
                builder.setTitle("Success!");
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                builder.show();
            } else {
                Msg msg = new Msg();
                msg.SnackbarMessage("Error", etSubject);
            }
        }
    }

    /**
     * Checkbox list over a caller-supplied list of OtherUser. The ticked state is stored on each
     * OtherUser rather than on the view, so recycled rows show the right state. Ticking a row
     * edits the activity's selection fields and chip input directly.
     */
    private class UserAdapter extends BaseAdapter {

        Context context;
        List<OtherUser> userList;

        public UserAdapter(Context context, List<OtherUser> userList) {
            this.context = context;
            this.userList = userList;
        }

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across list changes.
            return position;
        }

        private class ViewHolder {
            CheckBox cbUser;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // New rows cache a holder in the view's tag; recycled rows reuse it.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_select_user, parent, false);
                holder = new ViewHolder();
                holder.cbUser = (CheckBox) convertView.findViewById(R.id.cbUser);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // detach the recycled listener so setChecked below does not trigger it
                holder.cbUser.setOnCheckedChangeListener(null);
            }

            holder.cbUser.setChecked(userList.get(position).isChecked());
            // A null or empty name shows as an empty label.
            holder.cbUser.setText(TextUtils.isEmpty(userList.get(position).getName()) ? "" : userList.get(position).getName());
            // A new listener capturing this position is attached on every bind; it must come after
            // setChecked above so restoring the state does not fire it.
            holder.cbUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    userList.get(position).setChecked(isChecked);
                    if (isChecked) {
                        selectedUsers += userList.get(position).getId() + ",";
                        selectedUsersView += holder.cbUser.getText().toString() + " ";
                        usList.add(TextUtils.isEmpty(userList.get(position).getName()) ? "" : userList.get(position).getName());
                        // A row wrapping a class adds one chip per student, labelled with the
                        // class name and the student id and carrying the student id as info. For
                        // example, class "Maths - 7" with student 1024 gives the chip "Maths - 7
                        // 1024" with info "1024". A class with no students adds nothing.
                        if (userList.get(position).getTeacherClass() != null){
                            if (userList.get(position).getTeacherClass().getStudents() != null && userList.get(position).getTeacherClass().getStudents().size() > 0) {
                                for (Student s : userList.get(position).getTeacherClass().getStudents()){
                                    chips_input.addChip(userList.get(position).getName() + " " + s.getStudentId(), s.getStudentId());
                                    Log.d("students", s.getStudentId());
                                }
                            }
                        } else {
                            chips_input.addChip(TextUtils.isEmpty(userList.get(position).getName()) ? "" : userList.get(position).getName(), userList.get(position).getId());
                        }
                    } else {
                        selectedUsers = selectedUsers.replace(userList.get(position).getId() + ",", "");
                        selectedUsersView = selectedUsersView.replace(holder.cbUser.getText().toString(), "");
                        usList.remove(TextUtils.isEmpty(userList.get(position).getName()) ? "" : userList.get(position).getName());
                        // a class's chips carry its students' ids, as they were added above
                        if (userList.get(position).getTeacherClass() != null && userList.get(position).getTeacherClass().getStudents() != null) {
                            for (Student s : userList.get(position).getTeacherClass().getStudents()) {
                                chips_input.removeChipByInfo(s.getStudentId());
                            }
                        } else {
                            // Also reached by a class whose student list is null, which then
                            // removes by the class row's id.
                            chips_input.removeChipByInfo(userList.get(position).getId());
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Teacher loader: fetches other users through WebService, requests the class list, then merges
     * both into the chip suggestions and a picker dialog. success is a string flag set by the
     * callbacks, and list collects the parsed classes.
     */
    private class GetClassesAndContacts extends AsyncTask<String, String, String> {
        String success = "";
        List<OtherUser> users;
        List<Class> list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            users = new ArrayList<>();
            list = new ArrayList<>();
            refreshOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            users = new ArrayList<>();
            try {
                users = WebService.getUsers(prefs.getString("accessToken"), prefs.getString("userType"), context);
                RequestParams p = new RequestParams();
                p.put("access_token", prefs.getString("accessToken"));

                // The token is sent as a query parameter. Parsed classes are appended to list by
                // whichever success callback matches the shape of the reply.
                RestClient.get(context.getString(R.string.url_main) + "/api/classes", p, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        success = "false";
                        Log.d("response", responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        success = "false";
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.d("response", errorResponse.toString());
                        success = "false";
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        success = "true";
                    }

                    // An object reply is parsed only when its status equals "Ok!" ignoring case.
                    // Each entry of its classes array then becomes a Class through Gson. An entry
                    // that fails to parse ends the loop, and the classes before it are kept.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("response", response.toString());

                        try {
                            if (response.has("status")) {
                                if (response.getString("status").equalsIgnoreCase("Ok!")) {
                                    success = "true";
                                    for (int i = 0; i < response.getJSONArray("classes").length(); i++) {
                                        JSONObject object = response.getJSONArray("classes").getJSONObject(i);

                                        Class newClass = new Gson().fromJson(object.toString(), Class.class);

                                        list.add(newClass);
                                    }
                                } else {
                                    success = "false";
                                }
                            } else {
                                success = "false";
                            }
                            success = "true";
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // An array reply is read as a bare list of classes. An element that fails to
                    // parse stops the loop, keeping the classes before it.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        success = "true";
                        Log.i("response", response.toString());

                        try {
                            Log.d("response : ", response.toString());
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);

                                Class newClass = new Gson().fromJson(object.toString(), Class.class);

                                list.add(newClass);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex){
                ex.printStackTrace();
                success = "false";
            }
            return success;
        }

        /**
         * The picker dialog opens whatever the result string says; what fills it depends only on
         * the class list.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            refreshOverlay.setVisibility(View.GONE);

            final MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .customView(R.layout.activity_select_users, false).positiveText("Done").show();
            ListView lvUsers = (ListView) dialog.getCustomView().findViewById(R.id.lvUsers);

            usList = new ArrayList<String>();


            // With no classes the dialog stays empty and a snackbar is shown, even when users were
            // loaded.
            if (list.size() == 0){
                Msg msg = new Msg();
                msg.SnackbarMessage("No users found", etSubject);
            } else {

                // Suggestions list users first, then classes. A class is labelled by learning
                // area, a dash and year level, and carries the class id; "Science" and "8" give
                // "Science - 8".
                for (OtherUser u : users) {
                    contactList.add(new ContactChip(u.getName(), u.getId()));
                }

                for (Class u : list) {
                    contactList.add(new ContactChip(u.getLearningArea() + " - " + u.getYearLevel(), u.getId()));
                }
                chips_input.setFilterableList(contactList);

                // Each class is wrapped as an OtherUser carrying the class, so the adapter can
                // tell class rows from user rows by getTeacherClass. These rows come after the
                // users in the list.
                for (Class c : list){
                    OtherUser u = new OtherUser();
                    u.setName(c.getLearningArea() + " - " + c.getYearLevel());
                    u.setId(c.getId());
                    u.setTeacherClass(c);
                    users.add(u);
                }
                UserAdapter adapter = new UserAdapter(context, users);
                adapter.notifyDataSetChanged();
                lvUsers.setAdapter(adapter);

                dialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                });
            }

        }
    }

    /**
     * Loader for non-teachers: fetches other users through WebService only and shows them in the
     * same picker dialog.
     */
    private class GetContacts extends AsyncTask<String, String, String> {
        List<OtherUser> users;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            users = new ArrayList<>();
            users = WebService.getUsers(prefs.getString("accessToken"), prefs.getString("userType"), context);
            if (users.size() > 0){
                return "Success";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            refreshOverlay.setVisibility(View.GONE);

            final MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .customView(R.layout.activity_select_users, false).positiveText("Done").show();
            ListView lvUsers = (ListView) dialog.getCustomView().findViewById(R.id.lvUsers);

            usList = new ArrayList<String>();

            // An empty result shows a snackbar anchored on the dialog's list and leaves the list
            // without an adapter.
            if (users.size() == 0){
                Msg msg = new Msg();
                msg.SnackbarMessage("No users found", lvUsers);
            } else {

                // Each user becomes one suggestion carrying the user's id, which the send step
                // later parses as an int.
                for (OtherUser u : users) {
                    contactList.add(new ContactChip(u.getName(), u.getId()));
                }
                chips_input.setFilterableList(contactList);
                UserAdapter adapter = new UserAdapter(context, users);
                adapter.notifyDataSetChanged();
                lvUsers.setAdapter(adapter);

                dialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                });
            }

        }
    }

}
