/*
 * Each page is an ImageView inflated from item_slide and added to the container. The same view is
 * returned as the page's key object, which isViewFromObject compares by identity. loadImage starts
 * one new thread per created page to download the bitmap, then posts the result back to the main
 * thread. Nothing is cached, so a page that is destroyed and recreated downloads its image again.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.oblabex.affectlab.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Pages of the slides test, one image per page, each downloaded from its URL on a background
 * thread when its page is created.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> imageUrls;
    /**
     * Bound to the main looper so a worker thread can hand the bitmap to the main thread, which is
     * the only thread allowed to touch views.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImagePagerAdapter(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast requires item_slide's root view to be an ImageView. Any other root throws
        // ClassCastException here.
        ImageView imageView = (ImageView) LayoutInflater.from(context)
                .inflate(R.layout.item_slide, container, false);
        loadImage(imageUrls.get(position), imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void loadImage(final String imageUrl, final ImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(imageUrl);
                // download returns null on any failure, including a stream BitmapFactory cannot
                // decode. The page then stays blank, and nothing retries.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The worker still holds this view even if its page was destroyed before
                        // the download finished.
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    private static Bitmap download(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Waits at most 8 s to connect and at most 8 s for data on each read. A stalled server
            // therefore ends the thread with null instead of blocking it indefinitely.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, after the inner finally has closed the input stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
