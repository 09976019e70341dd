/*
 * Downloads images off the UI thread, recompresses each one to PNG or JPEG, Base64-encodes the
 * bytes, and passes the URL and encoded string to a callback on the UI thread. doInBackground
 * handles each given URL in turn and keeps in fields only the last one that decoded. onPostExecute
 * calls the callback only when that result is nonempty.
 */
package com.tordetec.appsponsorsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * encoded and imageUrl are written on the background thread and read in onPostExecute, which
 * AsyncTask runs after doInBackground returns.
 */
public class ImageCacheTask extends AsyncTask<String, Void, String> {
    private String encoded;
    private ImageCacheTaskCallback callback;
    private JSONObject response;
    private String imageUrl;
    private static final String TAG = "ImageCacheTask";

    public interface ImageCacheTaskCallback {
        void onTaskDone(String imageUrl, String encoded);
    }

    public ImageCacheTask(ImageCacheTaskCallback cb) {
        callback = cb;
    }

    /**
     * Download the image url and convert to base64 encoded string
     */
    @Override
    protected String doInBackground(String... imgurl) {
        Log.i(TAG, "ImageCacheTask doInBackground");
        // Null or empty URLs are skipped. With several URLs, each success overwrites encoded and
        // imageUrl, so only the last one reaches the callback.
        for (String imgstr : imgurl) {
            if (imgstr != null && !imgstr.equals("")) {
                Object objImage = null;
                try {
                    Log.i(TAG, "ImageCacheTask start with URL " + imgstr);
                    URL url = new URL(imgstr);
                    URLConnection connection = url.openConnection();

                    if (connection.getUseCaches()) {
                        Log.i(TAG, "This connections uses cache");
                        connection.setUseCaches(true);
                    } else {
                        Log.i(TAG, "This connections DOES NOT uses cache");
                    }
                    connection.connect();
                    objImage = connection.getInputStream();
                    Bitmap bImage = null;
                    if (objImage instanceof Bitmap) {
                        Log.i(TAG, "typecast to bitmap");
                        bImage = (Bitmap) objImage;
                    } else {
                        Log.i(TAG, "not bitmap, most likely an inputstream");
                        // decodeStream returns null for data it cannot decode, and that skips
                        // encoding for this URL.
                        bImage = BitmapFactory.decodeStream((InputStream) objImage);
                    }

                    if (bImage != null) {
                        String content_type = connection.getContentType();

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // GIF and unrecognised types are rewritten as lossless PNG at quality 100;
                        // JPEG is re-encoded at quality 50 to make it smaller.
                        if (content_type.equals("image/gif")) {
                            bImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        } else if (content_type.equals("image/jpeg")) {
                            bImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        } else {
                            bImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        }

                        // encoded and imageUrl are set together, so the callback always pairs the
                        // string with its own source URL.
                        encoded = Base64.encodeToString(stream.toByteArray(), 0);
                        imageUrl = imgstr;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "pre_cache Exception EXCEPTION: " + e.getMessage());
                } finally {
                    // The connection stream is closed whether or not decoding succeeded.
                    if (objImage instanceof InputStream) {
                        try {
                            ((InputStream) objImage).close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        return encoded;
    }

    @Override
    protected void onPostExecute(String response) {

        // A null result means no URL succeeded, and then the callback is not called at all.
        if (response != null && response.length() > 0) {
            Log.i(TAG, "pre_cache results: NON empty");
            callback.onTaskDone(imageUrl, response);
        } else {
            Log.i(TAG, "pre_cache results: empty");
        }
    }
}
