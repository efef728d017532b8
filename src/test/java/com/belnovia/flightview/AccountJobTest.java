/*
 * Walks the account screens against a stub server and a Facebook provider, both started before
 * each test: sign-up, profile confirmation, logging out and in, adding an email, the home-region
 * lookup, the units choice, and the unknown-user dialog. Most tests begin with signUp, which goes
 * from the main screen's sign-up request to a submitted Signup form and waits for its confirmation
 * dialog, after which the stub server's user database holds the account. Before reading views,
 * dialogs or the preferences stored through Util, the tests poll with waitFor or call settle.
 */
package com.belnovia.flightview;

import static com.belnovia.testing.ScreenDriver.open;
import static com.belnovia.testing.ScreenDriver.settle;
import static com.belnovia.testing.ScreenDriver.showing;
import static com.belnovia.testing.ScreenDriver.startFacebookProvider;
import static com.belnovia.testing.ScreenDriver.startServer;
import static com.belnovia.testing.ScreenDriver.started;
import static com.belnovia.testing.ScreenDriver.texts;
import static com.belnovia.testing.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnovia.common.FVConstants;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    /**
     * Sign-up and the later login use the same credentials, so logOutThenLogIn can log back in to
     * the account that signUp made.
     */
    private static final String EMAIL = "ann.lee@example.com";
    private static final String PASSWORD = "secret1";

    @Before
    public void serverUp() throws Exception {
        startServer();
        startFacebookProvider();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Waits for the screen's info dialog with this title; returns its title and message. */
    private static String infoDialog(String title) throws Exception {
        // The condition is rechecked on each poll, because until the titled dialog appears the
        // latest dialog may be an earlier one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(title));
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /** Signs up from the main screen's sign-up request, as Welcome sends the user there. */
    private static void signUp() throws Exception {
        signUp(true);
    }

    private static void signUp(boolean offers) throws Exception {
        // With the signup extra, the main screen starts Signup; started() returns that intent, and
        // open turns it into a live screen.
        Robolectric.buildActivity(FlightViewPhoneActivity.class, new Intent().putExtra("signup", true)).setup();
        Intent form = started();
        assertEquals(Signup.class.getName(), form.getComponent().getClassName());
        Activity signup = open(form);
        // settle runs the form's pending work before its fields are filled.
        settle();
        type(signup, R.id.firstname, "Ann");
        type(signup, R.id.lastname, "Lee");
        type(signup, R.id.email, EMAIL);
        type(signup, R.id.password, PASSWORD);
        type(signup, R.id.confirmpassword, PASSWORD);
        ((ToggleButton) signup.findViewById(R.id.optin)).setChecked(offers);
        signup.findViewById(R.id.createnewaccount).performClick();
        // The returned text is not used; waiting for this dialog is what ensures the account
        // exists before the caller goes on.
        infoDialog("Account Created");
    }

    private static Settings settings() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settle();
        return settings;
    }

    @Test
    public void signUpCreatesTheAccountAndProfileShowsIt() throws Exception {
        signUp();
        // The server's account is keyed by the email typed into the form.
        assertNotNull(StubServer.current().getUserDb().account(EMAIL));

        Settings settings = settings();
        assertTrue(texts(settings).contains(EMAIL));
        settings.findViewById(R.id.myprofilelayout).performClick();
        // showing waits until the profile screen's text contains the last name, so the profile has
        // loaded before its contents are checked.
        String profile = showing(open(started()), "Lee");
        assertTrue(profile, profile.contains("Ann") && profile.contains("Lee"));
    }

    @Test
    public void profileConfirmKeepsOffersOptOut() throws Exception {
        signUp(false);
        Activity confirm = Robolectric.buildActivity(ProfileConfirm.class).setup().get();
        settle();
        // ProfileConfirm must show the opt-out chosen at sign-up, and saving must keep it in the
        // stored preferences.
        assertFalse(((ToggleButton) confirm.findViewById(R.id.optin)).isChecked());
        confirm.findViewById(R.id.save).performClick();
        infoDialog("Update Successful");
        assertFalse(Util.readPreferences(confirm).mAllowOffers);
    }

    @Test
    public void profileConfirmShowsAndSavesAgainTheStoredAirportAndAirline() throws Exception {
        signUp();
        Activity first = Robolectric.buildActivity(ProfileConfirm.class).setup().get();
        settle();
        type(first, R.id.airport, "BOS");
        type(first, R.id.airline, "UA");
        first.findViewById(R.id.save).performClick();
        infoDialog("Update Successful");

        // A second ProfileConfirm must show what the first one saved, with the airline code
        // expanded to its display name; saving again must keep both codes.
        Activity again = Robolectric.buildActivity(ProfileConfirm.class).setup().get();
        settle();
        String shown = texts(again);
        assertTrue(shown, shown.contains("BOS") && shown.contains("UA - United Airlines"));
        again.findViewById(R.id.save).performClick();
        settle();
        Util.FVPreferences prefs = Util.readPreferences(again);
        assertEquals("BOS", prefs.mAirport);
        assertEquals("UA", prefs.mAirline);
    }

    @Test
    public void profileConfirmRefreshKeepsTypedText() throws Exception {
        signUp();
        Util.FVPreferences prefs = Util.readPreferences(RuntimeEnvironment.getApplication());
        // Lowering mProfileAttemptIntervalMinimumSeconds to 1 lets the profile be fetched again
        // while the test runs; the two settle calls after typing give it the chance, and the typed
        // first name must survive.
        prefs.mProfileAttemptIntervalMinimumSeconds = 1;
        Util.writePreferences(RuntimeEnvironment.getApplication(), prefs);
        Activity confirm = Robolectric.buildActivity(ProfileConfirm.class).setup().get();
        settle();
        type(confirm, R.id.firstname, "Anna");
        settle();
        settle();
        assertEquals("Anna", ((TextView) confirm.findViewById(R.id.firstname)).getText().toString());
    }

    @Test
    public void profileConfirmShowsTheFacebookNamesAndTheLocationsHome() throws Exception {
        signUp();
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally even if the wait fails;
        // under the UK locale the home location is expected to read United Kingdom.
        Locale.setDefault(Locale.UK);
        try {
            Activity confirm = Robolectric.buildActivity(ProfileConfirm.class, new Intent()
                    .putExtra("facebook", true).putExtra("firstname", "Bob")).setup().get();
            waitFor(() -> texts(confirm).contains("United Kingdom"));
            // The first name from the Facebook extras, Bob, must win over the Ann stored at
            // sign-up.
            assertEquals("Bob", ((TextView) confirm.findViewById(R.id.firstname)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void signUpWithMismatchedPasswordsCreatesNoAccount() throws Exception {
        Activity signup = Robolectric.buildActivity(Signup.class).setup().get();
        settle();
        type(signup, R.id.firstname, "Ann");
        type(signup, R.id.lastname, "Lee");
        type(signup, R.id.email, EMAIL);
        type(signup, R.id.password, PASSWORD);
        type(signup, R.id.confirmpassword, "secret2");
        signup.findViewById(R.id.createnewaccount).performClick();
        settle();
        // The mismatch is reported on the confirm field, and the server has no account for the
        // email.
        assertNotNull(((TextView) signup.findViewById(R.id.confirmpassword)).getError());
        assertNull(StubServer.current().getUserDb().account(EMAIL));
    }

    @Test
    public void logOutThenLogIn() throws Exception {
        signUp();
        Settings settings = settings();
        settings.findViewById(R.id.logout).performClick();
        infoDialog("Logged Out");
        assertFalse(Util.loggedIn(settings));
        assertFalse(texts(settings).contains(EMAIL));

        settings.findViewById(R.id.loginlayout).performClick();
        Activity login = open(started());
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.login).performClick();
        // The login screen finishing is the sign that the server accepted the credentials.
        waitFor(login::isFinishing);
        assertTrue(Util.loggedIn(login));
        // Logged in with a confirmed profile, the user lands on Settings.
        Activity next = open(started());
        assertTrue(next instanceof Settings);
        assertTrue(texts(next).contains(EMAIL));
    }

    @Test
    public void addEmailWithNoReplySaysItFailed() throws Exception {
        signUp();
        // Stopping the server after sign-up leaves the add-email request with no reply, which must
        // lead to the failure dialog.
        StubServer.stop();
        Activity add = Robolectric.buildActivity(AddEmail.class).setup().get();
        type(add, R.id.email, "ann.work@example.com");
        add.findViewById(R.id.add).performClick();
        infoDialog("Problem Addding Email");
    }

    @Test
    public void homeRegionLookupGivesARegion() throws Exception {
        // The home field of Profile and ProfileConfirm starts lookup type 4.
        SearchType.setValue(4);
        // The query arrives as a search extra; clicking the first row returns its code in the
        // result intent, here OH for ohio, and createHomeBundle gives that state code the country
        // US.
        SearchResults lookup = Robolectric.buildActivity(SearchResults.class,
                new Intent().putExtra(SearchManager.QUERY, "ohio")).setup().get();
        shadowOf((ListView) lookup.findViewById(R.id.search_results_list)).performItemClick(0);
        String home = shadowOf(lookup).getResultIntent().getStringExtra(FVConstants.LOOKUP_SELECTION);
        // SearchType is static, so it is set back to 0 before any assert can fail and skip the
        // reset.
        SearchType.setValue(0);
        assertEquals("OH", home);
        assertEquals("US", Util.createHomeBundle(home).getString("HomeCountry"));
    }

    @Test
    public void unitsChoiceIsKept() throws Exception {
        Settings settings = settings();
        settings.findViewById(R.id.unitslayout).performClick();
        settle();
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        // Whatever the stored default, the other option is chosen so that a change is always seen;
        // for example, imperial checked picks metric and then expects mUnits false.
        boolean wasImperial = ((RadioButton) units.findViewById(R.id.radio_unitsimperial)).isChecked();
        ((RadioButton) units.findViewById(wasImperial ? R.id.radio_unitsmetric : R.id.radio_unitsimperial)).setChecked(true);
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String chosen = settings.getString(wasImperial ? R.string.metric : R.string.imperial);
        assertEquals(chosen, ((TextView) settings.findViewById(R.id.units)).getText().toString());

        // Opened again, the settings show the choice.
        assertEquals(chosen, ((TextView) settings().findViewById(R.id.units)).getText().toString());
        assertEquals(!wasImperial, Util.readPreferences(RuntimeEnvironment.getApplication()).mUnits);
    }

    @Test
    public void unknownUserIsToldOnce() throws Exception {
        // Profile sends a user the server does not know to Login with this flag; the user then
        // opens another screen and comes back.
        ActivityController<Login> login = Robolectric.buildActivity(Login.class,
                new Intent().putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true)).setup();
        infoDialog("Unknown User");
        // Pausing, stopping, restarting and resuming reruns the screen's lifecycle, after which
        // the dialog must not be shown a second time.
        login.pause().stop().restart().resume();
        settle();
        int told = 0;
        // Every dialog shown during the test is counted, so a second showing after the restart
        // would make told equal 2.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            told += texts(d.getWindow().getDecorView()).contains("User does not exist.") ? 1 : 0;
        }
        assertEquals(1, told);
    }
}
