package com.x1y9.app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to the files packed in the app's assets.
 */
public class AssetUtils {

    /**
     * The UTF-8 text of the named asset, "" when it is missing.
     */
    public static String readAssetText(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return FileUtils.readText(in);
        } catch (IOException e) {
            // A missing asset and one that fails while being read give the same empty text, so
            // callers can't tell them apart.
            return "";
        }
    }
}
