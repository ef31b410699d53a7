/*
 * Single-method callback taking an EditTextBackEvent view and a text string.
 */
package hu.telvirio.bookrkids.controls;

public interface BackKeyListener {
    void onBackKey(EditTextBackEvent view, String text);
}
