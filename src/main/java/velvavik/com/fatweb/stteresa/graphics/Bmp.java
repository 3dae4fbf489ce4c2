package velvavik.com.fatweb.stteresa.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Bmp {

    /*
        name : cutImage
        description : crops the image to the bounding box of its non-transparent pixels;
                      an empty (fully transparent) image comes back as it is
    */
    public static Bitmap cutImage(Bitmap image) {
        if (image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }

        if (right < 0) {
            return image;
        }

        return Bitmap.createBitmap(image, left, top, right - left + 1, bottom - top + 1);
    }

}
