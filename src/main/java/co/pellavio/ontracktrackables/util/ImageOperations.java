package co.pellavio.ontracktrackables.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import co.pellavio.ontracktrackables.managers.ApplicationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Turns picked or captured pictures into bitmaps and the Base64 text the upload sends.
 */
public class ImageOperations {

    /**
     * JPEG at quality 90, Base64 without line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The file path behind a picked picture when it can be read directly; otherwise the uri
     * itself as text, for bitmapFromUrl. Never throws, as the caller does not catch.
     */
    public static String getPath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead())
                    return path;
            }
        } catch (RuntimeException e) {
            // A provider without a data column or without access falls back to the uri.
        }
        return uri.toString();
    }

    /**
     * True for an absolute file path, false for a uri or URL.
     */
    public static boolean imageIsLocalResource(String path) {
        return path != null && path.startsWith("/");
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still keeps both sides at
     * least reqWidth x reqHeight. Returns null when the file is not an image.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Loads a picture from a content uri through the content resolver, or from any other URL.
     * Network URLs must not be loaded on the main thread.
     */
    public static Bitmap bitmapFromUrl(String src) throws IOException {
        InputStream in = "content".equals(Uri.parse(src).getScheme())
                ? ApplicationManager.getContext().getContentResolver().openInputStream(Uri.parse(src))
                : new URL(src).openStream();
        if (in == null)
            throw new IOException("Cannot open " + src);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
