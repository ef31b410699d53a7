/*
 * Keeps one track's title, artist, image string and duration as process-wide static state, set
 * together by a single load call.
 */
package com.cyroto.edu

class Track {
    companion object {
        lateinit var title: String
        lateinit var artist: String
        lateinit var base64Image: String
        var duration: Long = 0
        @JvmStatic
        fun LoadTrackResources(aTitle: String, aArtist: String, aDuration: Float, aImageData: String) {
            title = aTitle;
            artist = aArtist;
            base64Image = aImageData;
            // Float-to-Long conversion truncates toward zero, so 3.9 becomes 3.
            duration = aDuration.toLong()
        }

        /**
         * Checks only base64Image; reading an unset lateinit field throws.
         */
        @JvmStatic
        val isInitialized: Boolean
            get() = Companion::base64Image.isInitialized
    }
}
