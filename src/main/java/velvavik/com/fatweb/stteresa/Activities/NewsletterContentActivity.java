/*
 * Shows one newsletter that an earlier screen posted as a sticky EventBus event. onCreate reads
 * it, records it as recently viewed and read, fills the title, description and last-updated views,
 * reads the pinned state and starts GetPdf. GetPdf downloads the attachment through RestClient
 * into a file and loads it into the PDFView. When its success flag is false it offers a retry
 * dialog that either starts a new download or closes the screen. The button opens the same
 * attachment URL in another app. The Pin and Unpin tasks change isPinned, which picks the visible
 * menu entry, and respondToContent replies by e-mail or SMS with replyFormat.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

import velvavik.com.fatweb.stteresa.Connectivity.RestClient;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewsletterContentActivity extends AppCompatActivity {

    TextView tvTitle;
    TextView tvDescription;
    TextView tvLastUpdate;
    /**
     * Filled by ButterKnife.bind in onCreate, which has to run after setContentView so the view
     * exists in the inflated layout.
     */
    @BindView(R.id.pdfView) PDFView pdfView;

    ImageView ivSchoolLogo;
    Button btnViewDocument;


    /**
     * Newsletter shown on this screen, read from the sticky event near the start of onCreate;
     * every later step, including GetPdf's download, reads its attachment URL.
     */
    Newsletter thisNewsletter;

    SecurePreferences prefs;
    WebView wvPdf;

    Context context;
    /**
     * True while a pin row exists for this user and newsletter; it chooses which menu entry
     * onPrepareOptionsMenu shows.
     */
    Boolean isPinned=false;

    DBAdapter db;
    /**
     * Prefilled reply text built in onCreate and passed unchanged to sendEmail or sendSMS.
     */
    String replyFormat="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsletter_content);
        // Binding right after setContentView sets pdfView before GetPdf loads a file into it.
        ButterKnife.bind(this);
        //set top tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;

        //get Sticky event
        thisNewsletter = EventBus.getDefault().getStickyEvent(Newsletter.class);

        //set preferences
        prefs=new SecurePreferences(context,"userPreferences",getString(R.string.db_master),true);

        //add to recently viewed
        db = new DBAdapter(context);
        // The sticky event gives the last Newsletter posted, or null if none; it is wrapped in a
        // Feed, the same form Pin later stores, and added to the recently viewed list.
        db.insertToRecentlyViewed(new Feed(thisNewsletter,4));

        // A failure to mark the item as read is only printed, so the screen still opens.
        try {
            //set as read
            db.readNotification(thisNewsletter.getId(),"Newsletter");
        }catch (Exception ex){
            ex.printStackTrace();
        }

        tvTitle = (TextView) findViewById(R.id.tvTitle);

        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvLastUpdate = (TextView) findViewById(R.id.tvLastUpdate);

        //set values
        tvTitle.setText(thisNewsletter.getTitle());
        tvDescription.setText(thisNewsletter.getDescription());

        try {

            // Converts the update time from yyyy-MM-dd HH:mm:ss to month abbreviation, two-digit
            // day and year; on any parse error the exception is printed and the view keeps its
            // layout text.
            DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = header.parse(thisNewsletter.getDateUpdated());
            DateFormat format = new SimpleDateFormat("MMM dd, yyyy");

            tvLastUpdate.setText("Last updated : " + format.format(d.getTime()));
        }catch (Exception e){
            e.printStackTrace();
        }

        //set images
        ivSchoolLogo = (ImageView)findViewById(R.id.ivSchoolLogo);

        // The logo is a bundled drawable; DiskCacheStrategy.ALL lets Glide keep its source and
        // resized copies on disk.
        Glide.with(context).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivSchoolLogo);

        btnViewDocument=(Button)findViewById(R.id.btnViewDocument);
        // Opens the raw attachment URL with ACTION_VIEW, so whichever installed app handles that
        // URI, such as a browser, shows the document outside this screen.
        btnViewDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(thisNewsletter.getAttachment()));
                startActivity(browserIntent);
            }
        });

        Feed thisFeed;

        //check if the message is pinned
        thisFeed = db.checkIfPinned(prefs.getString("userId"), "newsletter", thisNewsletter.getId());
        // checkIfPinned returns a Feed when a row exists for this user id, the "newsletter" type
        // and this id, and null otherwise.
        if (thisFeed != null) {
            isPinned=true;
        }else {
            isPinned=false;
        }

        // Makes onPrepareOptionsMenu run again with the pinned state just read.
        invalidateOptionsMenu();

        // For title "A" and description "B" the reply is "A\n B\n\n Your message: \n", leaving the
        // user's text below the quoted item.
        replyFormat=thisNewsletter.getTitle() + "\n " + thisNewsletter.getDescription() + "\n\n Your message: \n";

        wvPdf=(WebView)findViewById(R.id.wvPdf);
        Log.i("url",thisNewsletter.getAttachment());


        // Starts the download as the last step of onCreate, after every view and field that GetPdf
        // reads has been set.
        new GetPdf().execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context before any view is inflated, so its fonts reach this
        // layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only one of pin and unpin is visible at a time, chosen by isPinned.
        menu.findItem(R.id.action_pin).setVisible(!isPinned);
        menu.findItem(R.id.action_unpin).setVisible(isPinned);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Pin and unpin consume the click; other items, such as Home/Up, refresh the menu and fall
        // through to the default handling.
        switch (id){
            case R.id.action_pin:
                new Pin().execute();
                break;
            case R.id.action_unpin:
                new Unpin().execute();
                break;
            default:
                invalidateOptionsMenu();
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    public void sendEmail(String message){

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        // The rfc822 type narrows the chooser to e-mail apps; the address comes from the
        // school_email resource and the subject is fixed.
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.school_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, "RSVP");
        i.putExtra(Intent.EXTRA_TEXT   , message);
        // If starting the activity throws ActivityNotFoundException, it is caught and shown as a
        // toast.
        try {
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendSMS(String message){
        String uriStr;
        Uri uri;
        Intent i;

        // An smsto: URI with ACTION_SENDTO addresses the number in the school_mobile resource, and
        // sms_body prefills the text.
        uriStr="smsto:"+ getString(R.string.school_mobile);
        uri = Uri.parse(uriStr);
        i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra("sms_body",message);

        try {
            startActivity(Intent.createChooser(i, "Send SMS"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no SMS clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void respondToContent(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Send Via");

        // The order of the adds sets the indexes below: 0 for E-mail, 1 for SMS.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("E-mail");
        arrayAdapter.add("SMS");

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int optionNumber) {
                // optionNumber is the position of the tapped row; positions other than 0 and 1 do
                // nothing.
                switch(optionNumber){
                    case 0:
                        //email content
                        sendEmail(replyFormat);
                        break;
                    case 1:
                        //sms content
                        sendSMS(replyFormat);
                        break;

                }
            }

        });
        builderSingle.show();

    }

    /**
     * Writes a pin for this newsletter on a background thread, then on the main thread sets
     * isPinned and swaps the menu entry.
     */
    private class Pin extends AsyncTask<String , String , String > {
        DBAdapter db;
        ProgressDialog pd=new ProgressDialog(context);

        /**
         * Runs where the task is created, here the main thread from onOptionsItemSelected, and
         * shows a dialog the user cannot cancel before onPostExecute dismisses it.
         */
        protected Pin(){
            pd.setMessage("loading ...");
            pd.setCancelable(false);
            pd.show();
        }


        protected String doInBackground(String... params)  {
            db = new DBAdapter(context);
            // A new DBAdapter is opened for this write instead of using the activity's db field.
            db.insertToPins(new Feed(thisNewsletter,4));
            return null;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isPinned = true;
            invalidateOptionsMenu();

            pd.dismiss();
        }

    }


    /**
     * Deletes the pin row for this user id, the "newsletter" type and this id, then sets isPinned
     * false so the pin entry shows again.
     */
    private class Unpin extends AsyncTask<String , String , String > {
        DBAdapter db;

        ProgressDialog pd=new ProgressDialog(context);

        protected Unpin(){
            pd.setMessage("loading ...");
            pd.setCancelable(false);
            pd.show();
        }


        protected String doInBackground(String... params)  {
            db = new DBAdapter(context);
            db.deletePin(prefs.getString("userId"), "newsletter", thisNewsletter.getId());
            return null;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isPinned = false;
            invalidateOptionsMenu();
            pd.dismiss();
        }

    }

    /**
     * Downloads the attachment and shows it in pdfView, keeping a progress dialog up from
     * onPreExecute until onPostExecute.
     */
    public class GetPdf extends AsyncTask<Integer,Integer,Void> {

        ProgressDialog pd;
        /**
         * Set by the response handler's callbacks: true after the file is loaded into pdfView,
         * false on failure; onPostExecute reads it to decide on the retry dialog.
         */
        boolean success=false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd=new ProgressDialog(context);
            pd.setIndeterminate(false);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // FileAsyncHttpResponseHandler writes the response body to a file and passes that
                // file to onSuccess; an exception thrown while starting the request is only
                // printed.
                RestClient.get(thisNewsletter.getAttachment(), null, new FileAsyncHttpResponseHandler(context) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {

                        pdfView.fromFile(file).load();
                        // fitToWidth scales the loaded pages to the width of the view.
                        pdfView.fitToWidth();
                        success=true;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        success=false;
                    }
                });
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            super.onPostExecute(aVoid);

            if(pd.isShowing()){
                pd.dismiss();
            }
            pd.dismiss();

            // When success is false the dialog cannot be dismissed without a choice: No closes
            // this screen with finish, Yes retries.
            if(!success){
                new MaterialDialog.Builder(context)
                        .title("Failed to download file!")
                        .cancelable(false)
                        .content("Try again?")
                        .positiveText("Yes")
                        .negativeText("No")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // An AsyncTask instance can run only once, so the retry builds a
                                // new GetPdf, which shows its own progress dialog again.
                                new GetPdf().execute();
                            }
                        })
                        .show();
            }
        }
    }
}
