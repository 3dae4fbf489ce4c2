/*
 * Saves bitmaps as lossless PNG files in an app-private directory named by the folder argument,
 * using the image id as the file name, and reads them back. storeImage returns the directory path,
 * or null if writing fails. getImage passes the decoded bitmap through Bmp.cutImage; on a read
 * error it returns the app logo, or null for the "signature" folder.
 */
package velvavik.com.fatweb.stteresa.Storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fatweb.myschoolapps.stteresa.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import velvavik.com.fatweb.stteresa.graphics.Bmp;

public class FileData {

    public static String storeImage(Bitmap image, String ImageID, String Folder, Context ctx) {
        ContextWrapper cw = new ContextWrapper(ctx);
        // getDir creates the directory if it does not exist yet, in private mode.
        File directory = cw.getDir(Folder, Context.MODE_PRIVATE);
        File path = new File(directory, ImageID);

        // try-with-resources closes the stream even when compress throws. Any exception makes the
        // method return null.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // use the compress method on the BitMap object to write image to the OutputStream
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // This is the directory's path, not the file's; a caller needs the image id as well to
        // locate the file.
        return directory.getAbsolutePath();
    }

    public static Bitmap getImage(String imageID, String folder, Context ctx) {
        Bitmap bitmap;

        ContextWrapper cw = new ContextWrapper(ctx);
        File directory = cw.getDir(folder, Context.MODE_PRIVATE);

        File f = new File(directory, imageID);
        try (FileInputStream in = new FileInputStream(f)) {
            bitmap = Bmp.cutImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
            // a missing signature has no fallback image
            if (folder.equals("signature")){
                return null;
            }

            // Outside the signature folder, an unreadable or missing file still yields a bitmap,
            // so callers get the logo instead of null.
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.school_app_logo);
        }
        return bitmap;
    }

}
