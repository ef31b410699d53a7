/*
 * Gives Glide's disk cache factory a media folder inside Context.getCacheDir(). It only names the
 * File and creates nothing on disk.
 */
package hu.renvilio.bookrcore2.common.media;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

import java.io.File;

/**
 * The media folder under the app's cache.
 */
class MediaCacheDirectoryGetter implements DiskLruCacheFactory.CacheDirectoryGetter {
    private final Context context;

    MediaCacheDirectoryGetter(BookrGlideModule module, Context context) {
        this.context = context;
    }

    @Override
    public File getCacheDirectory() {
        return new File(context.getCacheDir(), "media");
    }
}
