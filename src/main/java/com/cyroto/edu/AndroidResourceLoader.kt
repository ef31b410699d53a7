/*
 * Resolves drawable resource ids and decodes Base64 text into bitmaps for code running under
 * Unity. For five fixed media icon names, an id stored in the companion fields is returned; any
 * other name, or an unset icon, is looked up by name in the current activity's app resources.
 */
package com.cyroto.edu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.unity3d.player.UnityPlayer

class AndroidResourceLoader {
    companion object {
        /**
         * 0 marks an icon as unset, matching the 0 that getIdentifier returns for an unknown name.
         */
        var musicIcon: Int = 0;
        var fastForwardIcon: Int = 0;
        var playIcon: Int = 0;
        var pauseIcon: Int = 0;
        var fastRewindIcon: Int = 0;

        @JvmStatic
        fun loadResource(resourceName: String): Int{
            // Media icons set at runtime take precedence; otherwise the drawable is looked up by name.
            when(resourceName){
                "android_media_music_note" -> if(musicIcon != 0) return musicIcon;
                "android_media_fast_forward" -> if(fastForwardIcon != 0) return fastForwardIcon;
                "android_media_play" -> if(playIcon != 0) return playIcon;
                "android_media_pause" -> if(pauseIcon != 0) return pauseIcon;
                "android_media_fast_rewind" -> if(fastRewindIcon != 0) return fastRewindIcon;
            }
            val context = UnityPlayer.currentActivity.applicationContext;
            // Yields 0 when no drawable has this name or the context is null.
            return context?.resources?.getIdentifier(resourceName, "drawable", context?.packageName) ?: 0;
        }

        fun processImage(base64ImageData: String): Bitmap? {
            // Malformed Base64 throws IllegalArgumentException here; bytes that are no image give null.
            val imageData = Base64.decode(base64ImageData,Base64.DEFAULT);
            // Decodes the whole array, from offset 0 through its full length.
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        }
    }
}
