/*
 * Static bitmap helpers that share no state. rotateToCorrectOrientation rewrites a JPEG file on
 * disk upright, using its EXIF orientation. loadResizedBitmap decodes a stream to a target width
 * by subsampling first and then scaling. resizeBitmap stretches a bitmap onto a canvas of an exact
 * size. bitmapToBase64 recycles the bitmap it is given, so it must be the last call made on that
 * bitmap.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * no instances, only static utils.
 */
public final class BitmapUtil {

    /**
     * Passed as maxWidth to loadResizedBitmap, it keeps the image's own width and skips all
     * scaling.
     */
    public static final int FULL_BITMAP_WIDTH = -1;

    private BitmapUtil() {

    }

    /***
     * Fixes jpeg rotation.
     */
    public static void rotateToCorrectOrientation(String pathToBitmap) throws IOException {
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel, which JPEG does not
        // have anyway.
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inDither = true;
        Bitmap uncompressedBitmap = BitmapFactory.decodeFile(pathToBitmap, bitmapOptions);
        Matrix matrix = new Matrix();

        //make call to get EXIF info.
        ExifInterface ei = new ExifInterface(pathToBitmap);
        // A missing tag gives -1, which matches no case, and so do the normal and flip
        // orientations, so the matrix stays identity and the image is only re-encoded.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }

        Bitmap mutableBitmapCopy = uncompressedBitmap.copy(uncompressedBitmap.getConfig(), false);
        // A 90 or 270 rotation swaps width and height in the result, while the source rectangle is
        // always the full image.
        Bitmap correctlyOrientedBitmap = Bitmap.createBitmap(mutableBitmapCopy, 0, 0, uncompressedBitmap.getWidth(), uncompressedBitmap.getHeight(), matrix, false);

        uncompressedBitmap.recycle();

        //write back to disk.
        FileOutputStream fos = new FileOutputStream(pathToBitmap);
        // The source file is overwritten in place at JPEG quality 100.
        correctlyOrientedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }

    /**
     * The bitmap is encoded at quality 80 and then recycled. NO_WRAP keeps the Base64 on one line,
     * so the data URI has no line breaks.
     */
    public static String bitmapToBase64(Bitmap b){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] byteArrayImage = baos.toByteArray();
        b.recycle();
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
    }

    /**
     * Returns the nearer of the two powers of two around target, with ties going up: 2.5 lies in
     * [2,4] and gives 2, while 3 gives 4. Any target of 1 or less gives 1. Only ranges up to
     * [512,1024] are tried, so any larger target gives 2048.
     */
    private static int getNearestPowerOfTwo(double target)
    {
        if(target <= 1) return 1;

        int firstHighest = 1;
        int secondHighest = 2;
        int maxIterations = 10; // amount of iterations to find a power of 2 for target

        for(int i = 0; i < maxIterations; i++){
            if(target >= firstHighest && target <= secondHighest){
                double dHighest = Math.abs(firstHighest - target);
                double dLowest = Math.abs(secondHighest - target);

                if(dHighest < dLowest){
                    return firstHighest;
                }else{
                    return secondHighest;
                }
            }else{
                firstHighest *= 2;
                secondHighest *= 2;
            }
        }

        return secondHighest;
    }

    /**
     * The whole stream is read into memory so the image can be decoded twice. Example: a 2000x1500
     * image with maxWidth 500 gives a ratio of 0.25, a new height of 375 and an inSampleSize of 4;
     * createScaledBitmap then sets the exact 500x375.
     */
    public static Bitmap loadResizedBitmap(InputStream inputStream, int maxWidth) throws IOException{
        byte[] imageBytes = IOUtils.toByteArray(inputStream);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only decode allocates no pixels and only fills outWidth and outHeight.
            // inScaled stays false for the second decode too, so density scaling cannot change the
            // size.
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

            int imgHeight = options.outHeight, imgWidth= options.outWidth;

            // A maxWidth larger than the image also counts here: the ratio goes above 1, the
            // sample size is 1, and the image is scaled up.
            boolean hasToDownscale = (maxWidth != FULL_BITMAP_WIDTH && maxWidth != imgWidth);

            float downscaleRatio = (hasToDownscale) ? ((float)maxWidth / imgWidth) : 1.0f;

            int newWidth = (maxWidth == FULL_BITMAP_WIDTH) ? imgWidth : maxWidth;

            int newHeight =  (int)(imgHeight * downscaleRatio);

            options.inJustDecodeBounds = false;
            options.inSampleSize = getNearestPowerOfTwo(1.0f/downscaleRatio);

            Bitmap smallBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

            Bitmap resizedBitmap;

            if (hasToDownscale){
                resizedBitmap = Bitmap.createScaledBitmap(smallBitmap, newWidth, newHeight, false);
            } else {
                resizedBitmap = smallBitmap;
            }
            return resizedBitmap;
    }

    public static Bitmap resizeBitmap (Bitmap bitmap, int desiredWidth, int desiredHeight) {

        float scaleWidth = ((float) desiredWidth) / bitmap.getWidth();
        float scaleHeight = ((float) desiredHeight) / bitmap.getHeight();
        float px = ((float) desiredWidth) / 2;
        float py = ((float) desiredHeight) / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight,px, py);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Bitmap result = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        // The bitmap is drawn centred on (px, py) and scaled about that point, so it fills the
        // canvas. For example, a 200x100 bitmap sent to 100x100 is drawn from x -50 to 150, and
        // scaling by 0.5 about 50 maps that span to 0 to 100.
        canvas.drawBitmap(bitmap, px-(bitmap.getWidth()/2), py-(bitmap.getHeight()/2), paint);

        return result;

    }
}
