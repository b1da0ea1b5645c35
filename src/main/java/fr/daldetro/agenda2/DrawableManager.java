package fr.daldetro.agenda2;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import fr.daldetro.utils.SoftHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool de cache des images par thread.
 * 
 * <p>
 * Synchronisée. 
 * "busy" permet de ne pas lancer de chargement et d'attendre.
 * 
 * <p>
 * Utilisation: DrawableManager.displayImage(DrawableManager, ImageView, url, width, height, busy) 
 * qui chercher l'image de la callback. 
 * Le drawable manager trouve le drawable (en cache, en bdd, sur le réseau) et le pose 
 * dans l'ImageView.   
 * Et réciproquement, une fois téléchargée, elle est posée dans l'ImageView.
 */
public class DrawableManager {
    
    private static final Logger LOG = LoggerFactory.getLogger(DrawableManager.class);
    /**
     * Store all loaded drawables in a cache
     */
    private final static Map<String, Drawable> DRAWABLE_CACHE = Collections.synchronizedMap(new SoftHashMap<String, Drawable>());
    /**
     * Store all url current thread pending to prevent several thread for the same url
     * We put the associated DrawableCallbacks to process them in the same time
     */
    private final static Map<String, List<DrawableCallback>> DRAWABLE_HANDLERS = Collections.synchronizedMap(new HashMap<String, List<DrawableCallback>>());

    private SQLiteCacheHelper mSQLiteCacheHelper;
    private Handler mHandler;

    public DrawableManager(Context context) {
        mSQLiteCacheHelper = new SQLiteCacheHelper(context);
        mHandler = new DrawableHandler();
    }

    /**
     * Close SQLiteCacheHelper
     */
    public void close() {
        // After close() the helper and handler are null, so this manager must not be used to load
        // images again.
        mSQLiteCacheHelper.close();
        mSQLiteCacheHelper = null;
        mHandler = null;
    }

    /**
     * This empties the in-memory cache shared by every manager and also deletes all rows from this
     * manager's SQLite cache.
     */
    public void clearCache() {
        if (DRAWABLE_CACHE != null) {
            DRAWABLE_CACHE.clear();
        }
        if (mSQLiteCacheHelper != null) {
            mSQLiteCacheHelper.deleteAll();
        }
    }

    /**
     * Get drawable (from cache, to fetch on web)
     * 
     * @param request the callback notified of the loading state
     */
    public void getDrawable(DrawableCallback request) {
        // Entries are keyed by request.id, not by url, so one url can have several cached
        // drawables.
        if (DRAWABLE_CACHE.containsKey(request.id)) {
            request.loaded(DRAWABLE_CACHE.get(request.id));            
        } else if (request.busy) {
            request.waiting();
        } else {
            request.loading();
            getDrawableOnThread(request);
        }
    }

    /**
     * Get drawable on a independant thread
     * @param request the callback notified when the drawable is ready
     */
    private void getDrawableOnThread(final DrawableCallback request) {
        // Only one thread runs per url. Later requests for the same url join its list and are
        // served when that thread finishes. The lock keeps the list from being taken by that
        // thread between the lookup and the add.
        synchronized (DRAWABLE_HANDLERS) {
        if (DRAWABLE_HANDLERS.containsKey(request.url)) { // Already getting this url, add awaiter
            DRAWABLE_HANDLERS.get(request.url).add(request);
        } else { // Start current thread
            // Add a new callback with the url
            List<DrawableCallback> list = new ArrayList<DrawableCallback>();
            list.add(request);
            DRAWABLE_HANDLERS.put(request.url, list);
            new Thread() {
                public void run() {
                    try {
                        Bitmap bitmap = null;
                        // The url is escaped because it is concatenated into the where clause.
                        List<Cache> results = mSQLiteCacheHelper.select("key=" + DatabaseUtils.sqlEscapeString(request.url), null);
                        if (results.size() > 0) { // Image already in SQLITE cache
                            Cache cache = results.get(0);
                            byte[] value = cache.getValue();
                            mSQLiteCacheHelper.touch(cache.getKey());
                            bitmap = buildBitmapFromBytes(value);
                        } else { // We have to fetch the picture
                            // fetchBitmap stores the downloaded bytes in SQLite, so the next miss
                            // for this url is read from there.
                            bitmap = fetchBitmap(request.url);
                        }
                        // Apply the bitmap on the imageview
                        // Be careful : some imagesview can use the same url ! Apply to all of them
                        // The list is taken out of the map first, so no request joins it while it
                        // is served: a later one starts its own thread.
                        for (DrawableCallback c : DRAWABLE_HANDLERS.remove(request.url)) {
                            Drawable drawable;
                            // A waiter whose id is already cached gets that drawable instead of a
                            // new one.
                            if (DRAWABLE_CACHE.containsKey(c.id)) {
                                drawable = DRAWABLE_CACHE.get(c.id);
                            } else if (bitmap == null) { // not fetched or not decoded: the handler calls error()
                                drawable = null;
                            } else {
                                // Scaling uses each waiter's width and height, and only when both
                                // are positive. A 0 or negative value keeps the decoded size.
                                Bitmap scaled = bitmap;
                                if (c.width > 0 && c.height > 0) {
                                    scaled = Bitmap.createScaledBitmap(bitmap, c.width, c.height, true);
                                }
                                drawable = new BitmapDrawable(scaled);
                                DRAWABLE_CACHE.put(c.id, drawable);
                            }
                            // Change image using handler
                            DrawableObject result = new DrawableObject(drawable, c);
                            // The drawable and its callback go to the handler as a what=1 message.
                            // The view is then updated on the handler's thread, not on this
                            // loading thread.
                            mHandler.sendMessage(mHandler.obtainMessage(1, result));
                        }
                    } catch (Exception e) {
                        // Other failures are only logged here. No callback's error() is called.
                        LOG.debug(e.toString(), e);
                    } finally { // remove callback list
                        // The url is removed in finally so a failed load does not leave it
                        // pending. Otherwise later requests would join a list that no thread
                        // serves. A list that a newer thread put for the url stays.
                        synchronized (DRAWABLE_HANDLERS) {
                            if (DRAWABLE_HANDLERS.get(request.url) == list) {
                                DRAWABLE_HANDLERS.remove(request.url);
                            }
                        }
                    }
                };
            }.start();
        }
        }
    }
    
    
    protected Bitmap fetchBitmap(String url) {
        // Try to get the picture from network
        DefaultHttpClient client = HttpClientUtils.newDefaultHttpClient();
        // Only spaces are percent-encoded. Other characters are passed unchanged.
        HttpGet get = buildHttpGet(url.replaceAll(" ", "%20"));
        Bitmap bitmap = null;
        try {
            HttpResponse response = client.execute(get);
            // Any status other than 200 returns null and caches nothing.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    byte[] value = EntityUtils.toByteArray(entity);
                    entity.consumeContent();
                    // The cache key is the url before space replacement, matching the select on
                    // request.url.
                    Cache cache = new Cache(url, value, new Date());
                    mSQLiteCacheHelper.insert(cache);
                    bitmap = buildBitmapFromBytes(value);
                    LOG.debug("fetchBitmap done : " + url);
                }
            }
        } catch (Exception e) {
            LOG.error("fetchBitmap failed : " + url, e);
            // Abort releases the connection after a failure.
            get.abort();
        } finally {
            // One client per fetch: closing it also frees a connection whose answer was not read.
            client.getConnectionManager().shutdown();
        }
        return bitmap;
    }

    
    protected Bitmap buildBitmapFromBytes(byte[] value) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(value, 0,   value.length);
    }

    
    /**
     * Build HttpGet.
     */
    private HttpGet buildHttpGet(String url) {
        return new HttpGet(url);
    }
    
    /**
     * Display image in the image view from drawablemanager
     * @param drawableManager the manager loading the drawable
     * @param thumbView the target image view
     * @param url the image url, also expected as the view tag
     */
    public static void displayImage(final DrawableManager drawableManager, final ImageView thumbView, final String url, int width, int height, boolean busy) {
        
        drawableManager.getDrawable(new DrawableCallback(thumbView, url, width, height, busy) {
            
            @Override
            public void loading() {
                ImageView i = getImageView();
                if (i != null) {
                    // Clear the view while loading so it does not keep showing a previous image.
                    i.setImageDrawable(null);
                }
            }
            
            @Override
            public void loaded(Drawable drawable) {
                ImageView i = getImageView();
                // The view's tag must equal this url. A late result for an earlier url is dropped.
                if (i != null && url.equals(i.getTag())) { //Prevent wrong image
                    i.setImageDrawable(drawable);
                }                
            }
            
            @Override
            public void waiting() {
                ImageView i = getImageView();
                if (i != null) {
                    i.setImageDrawable(null);
                }
            }

            @Override
            public void error() {
                ImageView i = getImageView();
                if (i != null) {
                    i.setImageDrawable(null);
                }
            }
        });
    }


}
