/*
 * Holds one static on/off flag shared across the program, which callers set through two methods or
 * read directly.
 */
package com.cyroto.edu;

public class AudioBookState {
    // 默认状态关闭
    public static boolean audioBookEnabled = false;

    // 开启 AudioBook
    public static void EnableAudioBook() {
        // Repeated calls change nothing further; the flag simply stays true.
        audioBookEnabled = true;
    }

    // 关闭 AudioBook
    public static void DisableAudioBook() {
        audioBookEnabled = false;
    }
}
