/*
 * Binds cursor rows to li_proto items holding an optional network image and a label, loading
 * images through Volley with an in-memory cache kept per adapter. The constructor gives the base
 * class empty column mappings, so bindView sets both views itself by column position.
 */
package tw.org.taltalix.mmss.cproject;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;

public class ProtoListAdapter extends SimpleCursorAdapter {

    ImageLoader imageLoader;
    /**
     * Unbounded map keyed by URL that backs the ImageLoader; it lives as long as this adapter.
     */
    HashMap<String, Bitmap> imageCacheMap = new HashMap<String, Bitmap>();

    public ProtoListAdapter(Context context, Cursor c) {
        super(context, R.layout.li_proto, c, new String[0], new int[0], 0);
        ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                imageCacheMap.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return imageCacheMap.get(url);
            }
        };
        // All adapters share the application's Volley request queue.
        imageLoader = new ImageLoader(ApplicationInstance.sRequestQueue, imageCache);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        super.bindView(v, context, c);
        NetworkImageView img = (NetworkImageView) v.findViewById(R.id.image);
        // Columns are read by position: 1 is the image URL and 2 the label, matching a cursor laid
        // out as _id, image, text.
        final String url = c.getString(1);
        // An empty URL hides the image view so the row shows only its text.
        if (url.length() > 0) {
            img.setVisibility(View.VISIBLE);
            img.setImageUrl(url, imageLoader);
        } else {
            img.setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.text)).setText(c.getString(2));
    }
}
