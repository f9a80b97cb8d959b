/*
 * Keeps an in-memory map from random tokens to a file path or a content URI, so the page can refer
 * to a photo by token alone. createUniqueFile makes a token and a camera target file and registers
 * the file at once. Chosen photos are registered later through setFilePathForToken. Reads resolve
 * the token and open the file or the URI, and bitmaps are loaded resized from that stream. The map
 * is not persisted, so tokens from before a restart no longer resolve.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import valmeMex.valmeMex.util.BitmapUtil;

/**
 * Maps the tokens handed to the page to photos: a file the camera wrote, or the content URI of a
 * chosen photo.
 */
public class PhotoStorage
{
    private final Context context;
    /**
     * Concurrent because camera and picker results and page requests can arrive on different
     * threads.
     */
    private final Map<String, String> pathsByToken = new ConcurrentHashMap<>();

    public PhotoStorage(Context context) {
        this.context = context;
    }

    public FileTokenPair createUniqueFile() {
        String token = UUID.randomUUID().toString();
        // The app's own pictures directory on external storage, with the token as the name, for
        // example "<uuid>.jpg".
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), token + ".jpg");
        // Registered before the camera writes the file, so a read before the photo is taken fails
        // when the file is opened.
        setFilePathForToken(token, file.getAbsolutePath());
        return new FileTokenPair(token, file);
    }

    public void setFilePathForToken(String token, String filePathOrUri) {
        // A later call with the same token replaces the earlier path.
        pathsByToken.put(token, filePathOrUri);
    }

    public String getFilePathOrUriForToken(String token) {
        return pathsByToken.get(token);
    }

    public Bitmap getBitmapForToken(Context context, String token, int width) throws IOException {
        InputStream inputStream = openPhotoForToken(context, token);
        try {
            return BitmapUtil.loadResizedBitmap(inputStream, width);
        } finally {
            // Closed in finally, so the stream is released even when decoding throws.
            inputStream.close();
        }
    }

    /**
     * A path with a scheme (content://) is opened through the content resolver, any other as a
     * file.
     */
    public InputStream openPhotoForToken(Context context, String token) throws FileNotFoundException {
        // A null token is reported the same way as an unknown one, with FileNotFoundException
        // instead of a null lookup.
        String filePathOrUri = token == null ? null : getFilePathOrUriForToken(token);
        if (filePathOrUri == null) {
            throw new FileNotFoundException("no photo for token: " + token);
        }
        Uri uri = Uri.parse(filePathOrUri);
        if (uri.getScheme() != null) {
            return context.getContentResolver().openInputStream(uri);
        }
        return new FileInputStream(filePathOrUri);
    }

    /**
     * Returns the new token and its target file together, so a caller can hand the file to the
     * camera and the token to the page.
     */
    public static class FileTokenPair {
        private final String token;
        private final File file;

        FileTokenPair(String token, File file) {
            this.token = token;
            this.file = file;
        }

        public String getToken() { return token; }

        public File getFile() { return file; }
    }
}
