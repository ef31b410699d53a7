/*
 * Builds an asset URL by plain concatenation; the name is not encoded.
 */
package hu.renvilio.bookrcore2;

public class ImageUrls {
    /** The URL of the app's image asset with that name. */
    public String resolve(String name) {
        return "file:///android_asset/images/" + name;
    }
}
