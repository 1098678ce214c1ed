package com.fenroLix.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at the given URL and shows it in the ImageView. When the download or the
 * decoding fails the view keeps its image, or shows the fallback bitmap if one was given.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final int TIMEOUT = 15000;

    private ImageView imagen;
    private Bitmap porDefecto;

    public DownloadImageTask(ImageView imagen) {
        this(imagen, null);
    }

    public DownloadImageTask(ImageView imagen, Bitmap porDefecto) {
        this.imagen = imagen;
        this.porDefecto = porDefecto;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            InputStream in = con.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("DownloadImageTask: ", urls[0], " ", e.toString());
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imagen.setImageBitmap(bitmap);
        } else if (porDefecto != null) {
            imagen.setImageBitmap(porDefecto);
        }
    }
}
