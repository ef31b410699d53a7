package com.cyroto.edu.resources;

/**
 * Do not edit. This file was machine generated.
 */
public final class R
{
    private R() { }

    public static final class drawable
    {
        private drawable() { }

        public static final int android_media_fast_forward = 2130968576;
        public static final int android_media_fast_rewind = 2130968577;
        public static final int android_media_music_note = 2130968578;
        public static final int android_media_pause = 2130968579;
        public static final int android_media_play = 2130968580;
    }
}
