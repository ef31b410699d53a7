/*
 * Runs the app as a manual demonstration rather than a check: the activity comes from AppRule, and
 * the dialog fragments' own windows are printed as well as the main screen. NATIVE graphics mode
 * makes Robolectric draw real pixels, so the decor view can be rendered into a bitmap of its
 * laid-out size.
 */
package hu.telvirio.bookrkids;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launches MainActivity as the launcher does (or with -Dlink=bookr://book/1 as a link does), runs the main
 * looper until the core is ready, prints the texts on the screen and writes target/start.png.
 * Run: mvn -q test -Dtest=AppExample [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void run() throws Exception {
        // An empty or missing link property means a launcher start; any other value is parsed as a
        // URI for a VIEW intent.
        String link = System.getProperty("link", "");
        MainActivity activity = app.start(link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        View screen = activity.getWindow().getDecorView();
        System.out.println("== starting: " + AppRule.texts(screen));
        AppRule.waitForCore();
        System.out.println("== ready: " + AppRule.texts(screen));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Popups live in their own dialog windows, outside the activity's decor view, so their
            // texts have to be read separately.
            if (fragment instanceof DialogFragment) {
                System.out.println("== popup: " + AppRule.texts(((DialogFragment) fragment).requireDialog().getWindow().getDecorView()));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so the run must start
        // where target is present, as under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png");
    }
}
