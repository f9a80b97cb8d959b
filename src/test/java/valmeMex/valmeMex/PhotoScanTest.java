/*
 * Covers the photo and barcode flows that the page starts through the JavaScript interface:
 * permission checks, a source picker, camera or gallery results turned into tokens, and the three
 * ways the page reads a photo back (resized Base64, an intercepted jeenee_url request, or
 * returnPhoto). Photos are blank JPEGs whose sizes are read by decoding bounds only, so rotation
 * and resizing show up as width and height. Activity results are fed back by hand with
 * receiveResult, and ScanActivity is built separately to play both the no-scanner and the scanner
 * case.
 */
package valmeMex.valmeMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.activities.ScanActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoScanTest {
    /**
     * Order matters: it is compared with the requested permissions, and the grant results in the
     * refusal test line up with it.
     */
    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** The device's media provider, as far as the platform's scan of a file:// camera output needs it. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Only the dimensions matter; the pixels are blank and the quality is fixed at 90.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without decoding pixels, so the decode's
     * return value is ignored.
     */
    private static BitmapFactory.Options bounds(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return options;
    }

    /**
     * Both permissions are granted first so takePhoto goes straight to the picker instead of a
     * permission request; {0} in the callback later becomes the quoted token, as in
     * photo('token').
     */
    private static AlertDialog pickerFor(MainActivity activity) throws Exception {
        shadowOf(App.application()).grantPermissions(PHOTO_PERMISSIONS);
        App.js(activity, "takePhoto", "photo({0})");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.select_photo_source_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void takenPhotoIsTurnedUprightAndServedToThePage() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity activity = App.launch();
        AlertDialog dialog = pickerFor(activity);
        // Item 0 opens the camera; item 1, used in the next test, opens the gallery.
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);

        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes the camera output itself into the file the app asked for.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(40, 20));
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The image is stored 40 wide by 20 high, with EXIF asking for a 90 degree turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // No result intent is given; the app has to rely on the output file it chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Strips photo('...') from the last script to get the token, which must also prefix the
        // photo's file name.
        String token = App.page(activity).getLastEvaluatedJavascript().replaceAll("^photo\\('(.*)'\\)$", "$1");
        assertTrue(photo.getName().startsWith(token));
        BitmapFactory.Options upright = bounds(FileUtils.readFileToByteArray(photo));
        // The turn is applied to the file itself: 40x20 with ROTATE_90 becomes 20 wide and 40
        // high.
        assertEquals(20, upright.outWidth);
        assertEquals(40, upright.outHeight);

        // In both tests the width ends at the limit and the height scales with it: 20x40 at 10
        // gives 10x20.
        App.js(activity, "setMaxImageResolution", "10");
        String dataUrl = (String) App.js(activity, "getBase64Photo", token);
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,", so the rest is the Base64 payload.
        BitmapFactory.Options resized = bounds(Base64.decode(dataUrl.substring(23), Base64.DEFAULT));
        assertEquals(10, resized.outWidth);
        assertEquals(20, resized.outHeight);
        // An unknown token gives an empty string, not null.
        assertEquals("", App.js(activity, "getBase64Photo", "unknown"));

        // jeenee_url with the token serves the stored file's exact bytes as image/jpeg.
        WebResourceResponse served = App.page(activity).getWebViewClient()
                .shouldInterceptRequest(App.webView(activity), App.HOST + "/jeenee_url?path=" + token);
        assertEquals("image/jpeg", served.getMimeType());
        assertArrayEquals(FileUtils.readFileToByteArray(photo), IOUtils.toByteArray(served.getData()));

        // returnPhoto hands the token back once, then null.
        assertEquals(token, App.js(activity, "returnPhoto"));
        assertNull(App.js(activity, "returnPhoto"));
    }

    @Test
    public void chosenPhotoGetsATokenForItsUri() throws Exception {
        MainActivity activity = App.launch();
        shadowOf(pickerFor(activity)).clickOnItem(1);
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        Uri chosen = Uri.parse("content://media/external/images/media/7");
        byte[] image = jpeg(30, 15);
        // Lets the content resolver read the chosen Uri as the 30x15 image.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(chosen, () -> new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        String token = (String) App.js(activity, "returnPhoto");
        // The callback got the same token that returnPhoto returns.
        assertEquals("photo('" + token + "')", App.page(activity).getLastEvaluatedJavascript());

        App.js(activity, "setMaxImageResolution", "6");
        String dataUrl = (String) App.js(activity, "getBase64Photo", token);
        // 30x15 at a limit of 6 gives a width of 6.
        assertEquals(6, bounds(Base64.decode(dataUrl.substring(23), Base64.DEFAULT)).outWidth);
    }

    @Test
    public void refusedPermissionsShowTheErrorInsteadOfThePicker() throws Exception {
        MainActivity activity = App.launch();
        // Nothing is granted here, so takePhoto requests both permissions instead of showing the
        // picker.
        App.js(activity, "takePhoto", "photo({0})");
        assertArrayEquals(PHOTO_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // One denial among the results is enough for the error dialog, with the combined camera
        // and storage message.
        activity.onRequestPermissionsResult(0, PHOTO_PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_not_granted_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void scannedTextFillsTheCallback() throws Exception {
        MainActivity activity = App.launch();
        App.js(activity, "scanCode", "scanned('{0}')");
        IntentForResult toScan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), toScan.intent.getComponent().getClassName());

        // With nothing able to handle the scan action, ScanActivity finishes at once with
        // RESULT_CANCELED.
        ScanActivity noScanner = Robolectric.buildActivity(ScanActivity.class, toScan.intent).setup().get();
        assertTrue(noScanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noScanner).getResultCode());

        // Registers an activity for the scan action with the DEFAULT category so that the action
        // resolves.
        ComponentName scanner = new ComponentName("org.example.scanner", "org.example.scanner.Scan");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan.intent).setup().get();
        IntentForResult toScanner = shadowOf(scan).getNextStartedActivityForResult();
        // A cancelled scan is passed on as RESULT_CANCELED.
        shadowOf(scan).receiveResult(toScanner.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());

        scan = Robolectric.buildActivity(ScanActivity.class, toScan.intent).setup().get();
        toScanner = shadowOf(scan).getNextStartedActivityForResult();
        // The scanned text holds a backslash, a quote and a newline, so the escaping can be
        // checked.
        shadowOf(scan).receiveResult(toScanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "line 1\\'\nline 2"));
        assertTrue(scan.isFinishing());
        shadowOf(activity).receiveResult(toScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The text is escaped for a JavaScript string: a backslash becomes two, the quote gets a
        // backslash before it, and the newline becomes \n.
        assertEquals("scanned('line 1\\\\\\'\\nline 2')", App.page(activity).getLastEvaluatedJavascript());
    }
}
