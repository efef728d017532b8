/*
 * Drives the Help and Support screens in Robolectric against a stub server that each test starts
 * and stops. The Help test clicks each list row, opens the page that row starts, and sends
 * feedback through the last row. The Support test reads the text of the Info and Notification
 * tabs. Screens are opened, settled and read through ScreenDriver's static helpers.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.recordedScreen;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.startApp;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static com.belnovia.testing.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belnovia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpSupportJobTest {

    @Before
    public void serverUp() throws Exception {
        startServer();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void helpRowsOpenTheirPagesAndFeedbackIsSent() throws Exception {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        ListView rows = help.findViewById(R.id.options_list);
        String[] pages = {"how-to.asp", "status-terms-explained.asp", "faq.asp"};
        // Rows 0 to 2 each start WebView with a url ending in the matching page name. The opened
        // page must show the title passed along with it.
        for (int row = 0; row < pages.length; row++) {
            shadowOf(rows).performItemClick(row);
            Intent page = started();
            assertEquals(WebView.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith(pages[row]));
            String shown = texts(open(page));
            assertTrue(shown, shown.contains(page.getStringExtra("title")));
        }

        // The last row asks for feedback, which goes to the review service.
        shadowOf(rows).performItemClick(3);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.edt_feedback)).setText("Clear and quick");
        feedback.findViewById(R.id.submit_button).performClick();
        // The feedback counts as sent only once the stub server's recorded reviews contain the
        // typed text, which is the condition handed to waitFor.
        waitFor(() -> StubServer.current().getReviews().reviews().toString().contains("Clear and quick"));
    }

    @Test
    public void supportShowsVersionsAndPushState() throws Exception {
        // The app is started first so that the data-set revisions the Info tab reports have been
        // loaded.
        startApp();
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        settle();
        // Showing the screen records its screen name.
        assertTrue(recordedScreen(support.getString(R.string.screen_support)));
        // The Info tab: app version and the revisions of the data sets Startup loaded.
        String info = texts(support);
        // In the collected text, each label is separated from its value by a newline.
        assertTrue(info, info.contains("Software: \n" + Util.getAppVersion(support)));
        assertTrue(info, info.contains("Airports: \n" + DefaultAirports.VERSION));
        assertTrue(info, info.contains("Airlines: \n" + DefaultAirlines.VERSION));

        // The Notification tab: the push registration state (no Play services under Robolectric).
        support.getSupportActionBar().setSelectedNavigationItem(Support.PAGE_NOTIFICATION);
        // After the tab change, another settle is needed before the new page's text can be read.
        settle();
        String push = texts(support);
        assertTrue(push, push.contains("Push enabled: false"));
        assertTrue(push, push.contains("Registration error: None"));
    }
}
