/*
 * Builds bare Core instances from inline JSON, holding a string table and no books, to test
 * version checks, string and number lookups, day offsets and deep-link parsing without the app's
 * asset. The same JSON shape is loaded again to show that a broken load keeps the earlier strings.
 */
package hu.renvilio.bookrcore2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import deeplink.DeepLinkSession;
import server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static Core core(String strings) throws Exception {
        Core core = new Core(RuntimeEnvironment.getApplication());
        // The empty callback ignores completion; each test reads the core right after load
        // returns.
        core.load(new ByteArrayInputStream(("{'strings': {" + strings + "}, 'books': []}").getBytes()), () -> {
        });
        return core;
    }

    @Test
    public void versionsCompareByNumbersBeforeTheSuffix() throws Exception {
        VersionChecker checker = new VersionChecker();
        // Only the numbers count: 2.5.0-beta.4 counts as 2.5.0 and is not older than 2.5.0; 2.10.0
        // beats 2.9 because 10 > 9 as numbers, 2.9.9 loses to 2.10, and with no MIN_APP_VERSION
        // nothing is outdated.
        assertFalse(checker.isOutdated(core("'MIN_APP_VERSION': '2.5.0'"), "2.5.0-beta.4"));
        assertFalse(checker.isOutdated(core("'MIN_APP_VERSION': '2.9'"), "2.10.0"));
        assertTrue(checker.isOutdated(core("'MIN_APP_VERSION': '2.10'"), "2.9.9"));
        assertFalse(checker.isOutdated(core(""), "2.5.0-beta.4"));
    }

    @Test
    public void missingStringsAndNumbers() throws Exception {
        Core core = core("'days': ' 14 ', 'word': 'many'");
        // A missing key comes back as the key itself from getString, but as null from
        // Translations.
        assertEquals("NO_SUCH_KEY", core.getString("NO_SUCH_KEY"));
        assertNull(new Translations(core).translate("NO_SUCH_KEY"));
        // getIntValue trims ' 14 ' to 14 and gives 0 both for text that is not a number and for a
        // missing key.
        assertEquals(14, SubscriptionHelper.getIntValue(core, "days"));
        assertEquals(0, SubscriptionHelper.getIntValue(core, "word"));
        assertEquals(0, SubscriptionHelper.getIntValue(core, "NO_SUCH_KEY"));
        // A failed load throws and keeps the strings already loaded, as the next assertion checks.
        assertThrows(Exception.class, () -> core.load(new ByteArrayInputStream("{'strings': ".getBytes()), () -> {
        }));
        assertEquals("many", core.getString("word"));
    }

    @Test
    public void dayOffsetsCountWholeDaysAfterTheSubscriptionsEnd() throws Exception {
        Core core = core("");
        assertFalse(core.isSubscriber());
        // The subscription ended 36 hours ago; 1.5 days rounds up to 2 whole days, so
        // getDayOffset(n) is n − 2, giving −2 for 0 and 0 for 2, and day 1 has passed while day 2
        // has not.
        AccountServer.setSubscription("days", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(36), false);
        core.signIn("days", "secret");
        assertTrue(core.isSubscriptionExpired());
        assertEquals(-2, core.getDayOffset(0));
        assertEquals(0, core.getDayOffset(2));
        assertTrue(core.isDayOffsetPassed(1));
        assertFalse(core.isDayOffsetPassed(2));
        // An expired subscriber still has the status subscriber.
        assertEquals("subscriber", core.getUser().getStatus());
    }

    @Test
    public void onlyBookLinksOpenABook() {
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bookr://shop/2"))).get();
        int[] opened = {0};
        // A wrong host, a wrong scheme and a non-numeric id are all ignored, and the activity's
        // intent data is left in place.
        for (String link : new String[] {"bookr://shop/2", "http://book/2", "bookr://book/two"}) {
            DeepLinkSession.getInstance().init(id -> opened[0] = id, Uri.parse(link), activity);
        }
        assertEquals(0, opened[0]);
        assertNotNull(activity.getIntent().getData());
        DeepLinkSession.getInstance().init(id -> opened[0] = id, Uri.parse("bookr://book/12"), activity);
        assertEquals(12, opened[0]);
        // A valid book link calls back with its id and clears the activity's intent data.
        assertNull(activity.getIntent().getData());
    }
}
