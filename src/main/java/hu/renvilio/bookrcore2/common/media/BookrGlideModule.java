/*
 * Registers the app's Glide configuration, replacing Glide's default disk cache with an LRU disk
 * cache that MediaCacheFactory builds. Its size cap is so large that entries are never evicted for
 * size, only removed some other way.
 */
package hu.renvilio.bookrcore2.common.media;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class BookrGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new MediaCacheFactory(context));
    }

    // Disk cache without a size limit
    class MediaCacheFactory extends DiskLruCacheFactory {
        MediaCacheFactory(Context context) {
            // Long.MAX_VALUE is the byte limit, so the LRU size check never triggers. Being an
            // inner class gives access to the enclosing module via BookrGlideModule.this.
            super(new MediaCacheDirectoryGetter(BookrGlideModule.this, context), Long.MAX_VALUE);
        }
    }
}
