/*
 * Checks the bundled web pages of the about and terms screens, and the night-mode setting. page()
 * maps a web view's last loaded file URL back to its asset and reads it, so the tests can inspect
 * the HTML. The first test follows the about page's links in document order and expects each to
 * start its own screen. The second switches dark mode on in Settings, reruns the application's
 * onCreate, and expects night mode YES and about_white.html to be loaded.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.startFacebookProvider;
import static com.belnovia.testing.ScreenDriver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AboutThemeTest {

    /**
     * Night mode is static, process-wide state in AppCompatDelegate, so it is reset after each
     * test to keep a dark choice from carrying into the next one.
     */
    @After
    public void followSystem() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** The text of the bundled page that the web view loaded. */
    private static String page(WebView view) throws Exception {
        // Stripping the asset prefix from the URL gives the asset path, for example
        // about_white.html.
        String url = shadowOf(view).getLastLoadedUrl();
        try (InputStream in = view.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aboutAndTermsShowTheirPagesAndAboutLinksOpenTheirScreens() throws Exception {
        AboutFlightView about = Robolectric.buildActivity(AboutFlightView.class).setup().get();
        WebView view = about.findViewById(R.id.about_view);
        String html = page(view);
        assertTrue(html, html.contains(about.getString(R.string.app_name)));
        // A single matcher walks the hrefs in order, so the first three links must lead to
        // TermsOfUse, PrivacyPolicy and CCPAActivity, in that order.
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        for (Class<?> screen : new Class<?>[] {TermsOfUse.class, PrivacyPolicy.class, CCPAActivity.class}) {
            assertTrue(links.find());
            // A true result means the client handled the link itself, here by starting the screen
            // that started() then reports.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links.group(1)));
            assertEquals(screen.getName(), started().getComponent().getClassName());
        }

        TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class).setup().get();
        assertTrue(page(terms.findViewById(R.id.terms)).contains("Terms of Use"));
    }

    @Test
    public void darkThemeHoldsAfterARestart() throws Exception {
        startFacebookProvider();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.switchTheme)).setChecked(true);

        // A new process follows the system until the app applies the stored choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Rerunning the application's onCreate acts as the restart; it must read the stored theme
        // and set night mode back to YES.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AboutFlightView about = Robolectric.buildActivity(AboutFlightView.class).setup().get();
        assertEquals("file:///android_asset/about_white.html",
                shadowOf((WebView) about.findViewById(R.id.about_view)).getLastLoadedUrl());
    }
}
