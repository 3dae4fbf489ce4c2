/*
 * Lets the user draw a signature with a finger and save it as an image. SignatureView keeps a
 * bitmap for finished strokes and a Path for the stroke in progress, and onDraw paints both. Each
 * time the finger lifts, the path is drawn into the bitmap and the view is marked signed. Save
 * refuses until at least one stroke has been committed, then passes the bitmap to
 * FileData.storeImage under a name built from the stored userName and closes. Clear empties both
 * the path and the bitmap.
 */
package velvavik.com.fatweb.stteresa.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fatweb.myschoolapps.stteresa.R;

import velvavik.com.fatweb.stteresa.Storage.FileData;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*
    The signature pad of the absentee note: the drawing is stored as
    signature_<userName>.png in the "signature" folder, where AbsenteeNote.onResume reads it back.
*/
public class SignActivity extends AppCompatActivity {

    Context context;
    SecurePreferences prefs;
    FrameLayout flSignature;
    SignatureView signatureView;
    Button btnClear, btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.logo_header);

        context = this;
        // These preferences are opened here so that the save handler can read userName to build
        // the file name.
        prefs = new SecurePreferences(context, "userPreferences", getString(R.string.db_master), true);

        flSignature = (FrameLayout) findViewById(R.id.flSignature);
        signatureView = new SignatureView(context);
        // The view is created in code and sized to fill the frame. Its first layout calls
        // onSizeChanged, which is where the drawing bitmap is created.
        flSignature.addView(signatureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        btnClear = (Button) findViewById(R.id.btnClear);
        btnSave = (Button) findViewById(R.id.btnSave);

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSigned turns true only after a stroke has been committed to the bitmap, so a
                // blank pad, or one that has just been cleared, cannot be saved.
                if (!signatureView.isSigned()) {
                    Toast.makeText(context, "Please sign first!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, a userName of abc gives signature_abc.png in the signature folder.
                // Unsigned areas of the saved bitmap stay transparent.
                FileData.storeImage(signatureView.getBitmap(),
                        "signature_" + prefs.getString("userName") + ".png", "signature", context);
                finish();
            }
        });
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

    // Draws the finger's strokes into a transparent bitmap
    static class SignatureView extends View {
        /**
         * The same paint draws both the live path and the committed strokes, so a stroke looks the
         * same before and after the finger lifts.
         */
        private final Paint paint = new Paint();
        private final Path path = new Path();
        private Bitmap bitmap;
        private Canvas canvas;
        private boolean signed = false;

        SignatureView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The width is four density-independent pixels, so on a screen with density 2.0 the
            // stroke is 8 px wide.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) {
                return;
            }
            Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBitmap);
            if (bitmap != null) {
                newCanvas.drawBitmap(bitmap, 0, 0, null);
            }
            bitmap = newBitmap;
            canvas = newCanvas;
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the gesture partway through a
                    // stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Historical points are the samples batched since the previous move event.
                    // Adding them all keeps fast curves smooth instead of joining only the last
                    // points with straight lines.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    // The lift point is added before committing, so the stroke ends exactly where
                    // the finger left the screen.
                    path.lineTo(x, y);
                    commitPath();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture still keeps whatever was drawn up to that point.
                    commitPath();
                    break;
                default:
                    // Other actions, such as a second pointer going down, are not consumed and
                    // cause no redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        /**
         * Draws the pending path into the bitmap and then resets the path. Before the first
         * onSizeChanged there is no canvas, so the path is dropped and the view is not marked
         * signed.
         */
        private void commitPath() {
            if (canvas != null && !path.isEmpty()) {
                canvas.drawPath(path, paint);
                signed = true;
            }
            path.reset();
        }

        /**
         * Erasing to transparent reuses the same bitmap object rather than creating a new one, and
         * resetting signed makes save refuse again.
         */
        void clear() {
            path.reset();
            if (bitmap != null) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            signed = false;
            invalidate();
        }

        boolean isSigned() {
            return signed;
        }

        /**
         * Returns the live bitmap rather than a copy; it is null until the view has been laid out.
         */
        Bitmap getBitmap() {
            return bitmap;
        }
    }
}
