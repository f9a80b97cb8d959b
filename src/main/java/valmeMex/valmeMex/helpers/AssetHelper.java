/*
 * Reads a bundled asset file fully into a String, closing the stream afterward, and turns any
 * failure into a RuntimeException naming the file.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class AssetHelper {

    @NotNull
    public static String getAsset(Context context, String fileName) {
        try (InputStream asset = context.getAssets().open(fileName)) {
            return IOUtils.toString(asset);
        }
        catch (Exception ex) {
            throw new RuntimeException("failed to load asset: " + fileName);
        }
    }

}
