/*
 * Shows one message in full. The Message arrives as a sticky EventBus event, and the activity
 * closes at once if none is present. Sender, subject and body are copied into text views, and the
 * sent date is reformatted from the server's form into a readable one. If parsing fails, the raw
 * date text is shown instead. The toolbar's home arrow simply finishes the activity.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import velvavik.com.fatweb.stteresa.DataObjects.Message;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessageContentActivity extends AppCompatActivity {

    Context context;
    TextView tvSender, tvSubject, tvDateSent, tvMessage;
    Message thisMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_content);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;

        // posted by MessagesFragment when a message is tapped
        thisMessage = EventBus.getDefault().getStickyEvent(Message.class);
        // With no sticky message there is nothing to show. The return keeps the view lookups and
        // text filling below from running on an activity that is already finishing.
        if (thisMessage == null) {
            finish();
            return;
        }

        tvSender = (TextView) findViewById(R.id.tvSender);
        tvSubject = (TextView) findViewById(R.id.tvSubject);
        tvDateSent = (TextView) findViewById(R.id.tvDateSent);
        tvMessage = (TextView) findViewById(R.id.tvMessage);

        tvSender.setText(thisMessage.getFromUser());
        tvSubject.setText(thisMessage.getSubject());
        // the list shows "messages"; NewMessageActivity sends the text as both "messages" and "message"
        tvMessage.setText(thisMessage.getMessages() != null ? thisMessage.getMessages() : thisMessage.getMessage());

        // The input must look like yyyy-MM-dd HH:mm:ss. The output uses a 12-hour clock, so an
        // hour of 14:07 prints as 02:07 PM, and the month name follows the device locale. A null
        // or differently shaped date throws, and the catch then shows the raw string.
        try {
            DateFormat header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = header.parse(thisMessage.getDateSent());
            DateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
            // format(Object) accepts the millisecond count as a Number, so this prints the same
            // result as formatting d itself.
            tvDateSent.setText(format.format(d.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
            tvDateSent.setText(thisMessage.getDateSent());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
