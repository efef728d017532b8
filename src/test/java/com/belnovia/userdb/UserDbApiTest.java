/*
 * Exercises UserDbApi against the stub server, started once for the class, with numeric request
 * codes such as 0 signup, 1 login, 4 password change, 8 add email and 13 trip upload. Each call
 * builds a Bundle from name/value pairs and passes a Replies handler, then waits for the message
 * whose what equals the code. The test reads arg1 as success (1) or failure (0), arg2 as an extra
 * status, and obj as the UserDbApi whose response is JSON. The results are checked in three
 * places: the app's preferences, the stub's account and trip store, and the local trip database.
 * Screen tests build Signup, Login and ManageEmails and read the info/error dialogs they raise.
 */
package com.belnovia.userdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQueryTest;
import com.belnovia.flightview.Login;
import com.belnovia.flightview.ManageEmails;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Signup;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.stubserver.StubServer;
import com.belnovia.stubserver.UserDbService;
import com.belnovia.testing.Replies;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/** The user account and trip API, called with the fields the account and trip screens send. */
@RunWith(RobolectricTestRunner.class)
public class UserDbApiTest {
    private static int sAccounts = 0;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The stub's own account and trip records, read directly to confirm what a call stored
     * server-side.
     */
    static UserDbService server() {
        return StubServer.current().getUserDb();
    }

    /**
     * Re-read on every call, so an assertion sees what UserDbApi wrote after its reply rather than
     * a stale copy.
     */
    static Util.FVPreferences prefs() {
        return Util.readPreferences(ctx());
    }

    /** One call with a main-looper handler, as the screens make it; the message it answers with. */
    static Message call(int code, String... fields) throws Exception {
        Bundle params = new Bundle();
        // Fields alternate name, value, so the count must be even; ("Email", a, "Password", b)
        // yields two bundle entries.
        for (int i = 0; i < fields.length; i += 2) {
            params.putString(fields[i], fields[i + 1]);
        }
        Replies handler = new Replies();
        // The constructor alone starts the request; the instance isn't kept because the reply
        // message's obj carries it (see reply).
        new UserDbApi(ctx(), handler, code, params);
        // Only the message whose what equals the request code is taken; any others stay queued in
        // the handler.
        return handler.await(code);
    }

    static JSONObject reply(Message msg) throws Exception {
        // The reply's obj is the UserDbApi that made the call; its raw response text is parsed as
        // one JSON object.
        return new JSONObject(((UserDbApi) msg.obj).getResponse());
    }

    /** A new account, created with the fields Signup sends; the device is then logged in to it. */
    static String signUp() throws Exception {
        String email = "traveller" + (++sAccounts) + "@example.com";
        // Signup's field names (EmailAddress, FirstName, AllowOffers) differ from login's "Email";
        // a success also logs the device in, which signUpThenLogIn checks in the preferences.
        Message msg = call(0, "EmailAddress", email, "Password", "secret1", "FirstName", "Ann", "LastName", "Lee",
                "AllowOffers", "Y");
        // The JSON reply is the assertion message, so a failed signup shows the server's answer.
        assertEquals(reply(msg).toString(), 1, msg.arg1);
        return email;
    }

    /** The info/error dialog a screen shows (Util.showInfoErrorDialog) with this title: its message. */
    static String dialogMessage(String title) throws Exception {
        // Polls because the screen raises its dialog only after its call replies; the title is
        // read from the custom titlebar view, and the null checks cover no dialog yet or a dialog
        // without that view.
        Replies.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView t = (d == null) ? null : d.findViewById(R.id.titlebar);
            return t != null && t.getText().toString().equals(title);
        });
        // Safe to re-fetch the latest dialog here: the wait just proved it carries the expected
        // title.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textMessage)).getText().toString();
    }

    /**
     * Login and Signup carry the Facebook login button, which needs the SDK started. In the app
     * the SDK's manifest provider (FacebookInitProvider) starts it; Robolectric runs no manifest
     * providers, so the test starts the SDK as that provider does.
     */
    static void startFacebookSdk() {
        // Must run before a test builds Login or Signup, since their layouts hold the login
        // button.
        FacebookSdk.sdkInitialize(ctx());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpBreakingAPasswordRuleShowsTheRules() throws Exception {
        startFacebookSdk();
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        // The form is redrawn when the home lookup ends ("Finding location" closes); it shows the
        // rules it asked for (call 6).
        Dialog finding = ShadowDialog.getLatestDialog();
        // The dialog captured right after setup is the location lookup; the wait needs it closed
        // and the rules text filled, both at once.
        Replies.waitFor(() -> !finding.isShowing()
                && !((TextView) signup.findViewById(R.id.passwordrules)).getText().toString().isEmpty());
        // Read only after the wait, so this is the text the server supplied, not the layout
        // default.
        String rules = ((TextView) signup.findViewById(R.id.passwordrules)).getText().toString();
        type(signup, R.id.firstname, "Ann");
        type(signup, R.id.lastname, "Lee");
        type(signup, R.id.email, "nodigit@example.com");
        // "lettersonly" has no digit, so it breaks the "one number" rule asserted below.
        type(signup, R.id.password, "lettersonly");
        type(signup, R.id.confirmpassword, "lettersonly");
        signup.findViewById(R.id.createnewaccount).performClick();
        // The error dialog must repeat exactly the rules shown on the form.
        assertEquals(rules, dialogMessage("Unable to Create Account"));
        assertTrue(rules.contains("one number"));
        // A rejected form must leave no account on the server under that address.
        assertNull(server().account("nodigit@example.com"));
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        String email = signUp();
        assertEquals(email, prefs().mEmail);
        assertFalse(prefs().mCookie.isEmpty());
        assertEquals(email, server().account(email).getEmail());

        Util.FVPreferences prefs = prefs();
        // Clearing the cookie means its reappearance after the login proves the login itself set
        // it; mFirst then proves the profile came back too.
        prefs.mCookie = "";
        Util.writePreferences(ctx(), prefs);
        Message login = call(1, "Email", email, "Password", "secret1");
        assertEquals(1, login.arg1);
        assertFalse(prefs().mCookie.isEmpty());
        assertEquals("Ann", prefs().mFirst);
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        String email = signUp();
        startFacebookSdk();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.login).performClick();
        assertEquals("Your login attempt was not successful.  Please try again.", dialogMessage("Cannot Log In"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void profileIsWrittenAndReadBack() throws Exception {
        String email = signUp();
        Util.FVPreferences prefs = prefs();
        // The fields Profile.saveProfileChanges sends
        Bundle profile = Util.createHomeBundle("MA");
        // CreatedUtc and UpdatedUtc come from the preferences that signup filled, as the profile
        // screen sends them back unchanged.
        String[] fields = {"CreatedUtc", prefs.mCreatedUtc, "UpdatedUtc", prefs.mUpdatedUtc, "FirstName", "Anna",
                "LastName", "Lee", "AllowOffers", "N", "EmailAddress", email, "HomeAirport", "BOS", "PreferredAirline", "B6"};
        for (int i = 0; i < fields.length; i += 2) {
            profile.putString(fields[i], fields[i + 1]);
        }
        Replies handler = new Replies();
        new UserDbApi(ctx(), handler, 3, profile);
        // Code 3 is the profile write; arg1 1 means the server accepted it.
        assertEquals(1, handler.await(3).arg1);

        prefs = prefs();
        // Blanking name and home before the read (code 2) proves those values come back from the
        // server: "Anna", "MA", and "BOS" as mAirport.
        prefs.mFirst = "";
        prefs.mHome = "";
        Util.writePreferences(ctx(), prefs);
        assertEquals(1, call(2, "_Caller", "ViewProfile").arg1);
        assertEquals("Anna", prefs().mFirst);
        assertEquals("MA", prefs().mHome);
        assertEquals("BOS", prefs().mAirport);

        // A session the server does not know: Profile sends the user to Login (102), logged out.
        prefs = prefs();
        // An unknown session makes code 2 fail with arg1 0 and arg2 102, and the reply handling
        // empties the stored cookie.
        prefs.mCookie = "stale";
        Util.writePreferences(ctx(), prefs);
        Message stale = call(2, "_Caller", "ViewProfile");
        assertEquals(0, stale.arg1);
        assertEquals(102, stale.arg2);
        assertEquals("", prefs().mCookie);
    }

    @Test
    public void passwordChangeAndReset() throws Exception {
        String email = signUp();
        // ChangePassword tells a wrong current password (101) apart from other failures
        Message wrong = call(4, "EmailAddress", email, "ExistingPassword", "secret9", "NewPassword", "secret2");
        assertEquals(0, wrong.arg1);
        assertEquals(101, reply(wrong).getInt("Code"));
        assertEquals(1, call(4, "EmailAddress", email, "ExistingPassword", "secret1", "NewPassword", "secret2").arg1);
        // After the change the old password no longer logs in (arg1 0) and the new one does.
        assertEquals(0, call(1, "Email", email, "Password", "secret1").arg1);
        assertEquals(1, call(1, "Email", email, "Password", "secret2").arg1);

        // Code 7 is the password reset; its Message names the address, and an unknown address
        // answers arg2 305.
        Message reset = call(7, "EmailAddress", email);
        assertEquals(1, reset.arg1);
        assertTrue(reply(reset).getString("Message").contains(email));
        assertEquals(305, call(7, "EmailAddress", "nobody@example.com").arg2);
    }

    @Test
    public void emailsAreAddedMadePrimaryAndDeleted() throws Exception {
        // Two accounts are made; the second stays logged in, so the first address is one already
        // taken.
        String other = signUp();
        String email = signUp();
        // AddEmail shows its own message for an address already in use
        JSONObject duplicate = reply(call(8, "EmailAddress", other));
        // Adding an address another account owns fails with Code 500 and Reason
        // DUPLICATE_EMAIL_ADDRESS.
        assertEquals(500, duplicate.getInt("Code"));
        assertEquals("DUPLICATE_EMAIL_ADDRESS", duplicate.getString("Reason"));

        assertEquals(1, call(8, "EmailAddress", "second@example.org").arg1);
        // Code 8 adds an alternate address, stored in mAlternateEmails; code 9 then makes it
        // primary both on the device and on the server.
        assertEquals("second@example.org", prefs().mAlternateEmails);
        assertEquals(1, call(9, "EmailAddress", "second@example.org").arg1);
        assertEquals("second@example.org", prefs().mEmail);
        assertEquals("second@example.org", server().account(email).getEmail());
        // Code 10 deletes the old primary; the alternates list empties, and the server no longer
        // finds the account under that address.
        assertEquals(1, call(10, "EmailAddress", email).arg1);
        assertEquals("", prefs().mAlternateEmails);
        assertNull(server().account(email));
    }

    @Test
    public void deletingASecondaryEmailNamesThatAddress() throws Exception {
        signUp();
        assertEquals(1, call(8, "EmailAddress", "kai.berg@example.org").arg1);
        ManageEmails screen = Robolectric.buildActivity(ManageEmails.class).setup().get();
        shadowOf((ListView) screen.findViewById(R.id.emailaddresses)).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You have successfully deleted kai.berg@example.org.", dialogMessage("Email address deleted"));
    }

    /** A trip with one flight, as SingleTrip saves it: name, dates, notes and the flight's row values. */
    static long saveTrip(FlightViewDbHelper db, String name, String acid, Replies handler) throws Exception {
        // The flight comes from FlightQueryTest.track at its fixed DEPDATE; the trip's start and
        // end dates are that flight's mDepartCompare and mArriveCompare values.
        UtilFlight flight = new UtilFlight(ctx(), FlightQueryTest.track("?acid=" + acid + "&depdate="
                + FlightQueryTest.DEPDATE).getFlight(0));
        ContentValues trip = new ContentValues();
        trip.put("name", name);
        trip.put("startdate", flight.mDepartCompare);
        trip.put("enddate", flight.mArriveCompare);
        trip.put("notes", "");
        Vector<ContentValues> flights = new Vector<>();
        flights.add(flight.populateContentValues(new ContentValues()));
        // With a handler, createTrip reports the upload as a message with what 13, as the tests
        // await; with null it only saves locally.
        return db.createTrip(trip, flights, handler);
    }

    static String tripApiId(FlightViewDbHelper db, long row) {
        Cursor c = db.fetchTrip(row);
        // Null either when the row is missing or when the server has not yet given the trip an id.
        String apiid = c.getCount() == 0 ? null : c.getString(c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_APIID));
        c.close();
        return apiid;
    }

    @Test
    public void tripsAreCreatedAndSynced() throws Exception {
        String email = signUp();
        // Waits until a sync after signup has recorded mLastSynced before any trip is saved.
        Replies.waitFor(() -> prefs().mLastSynced != null && !prefs().mLastSynced.isEmpty());
        FlightViewDbHelper db = new FlightViewDbHelper(ctx());
        db.open();
        Replies handler = new Replies();
        long saved = saveTrip(db, "Boston", "AA1023", handler);
        // arg1 1 on what 13 means the server stored the trip.
        assertEquals(1, handler.await(13).arg1);
        List<Map<String, Object>> trips = server().trips(email);
        assertEquals(1, trips.size());
        assertEquals("Boston", trips.get(0).get("Name"));
        // The server keeps the flight number without the airline code: "AA1023" gives "1023".
        assertEquals("1023", ((Map<?, ?>) ((List<?>) trips.get(0).get("Flights")).get(0)).get("FlightNumber"));
        // The server's TripId is written back into the local row's KEY_APIID.
        assertEquals(trips.get(0).get("TripId"), tripApiId(db, saved));

        // A trip saved while the server was not told (no handler) goes up with the next sync
        long offline = saveTrip(db, "Chicago", "UA1519", null);
        assertNull(tripApiId(db, offline));
        // Clears SyncManager's record of its last call before a new sync is started.
        SyncManager.resetLastSynCalled();
        // Constructing SyncManager starts the sync; even after SUCCESS the test polls until the
        // server holds both trips and the offline trip has its server id.
        new SyncManager(ctx(), false, handler);
        handler.await(SyncManager.SUCCESS);
        Replies.waitFor(() -> server().trips(email).size() == 2 && tripApiId(db, offline) != null);
        db.close();
    }

    @Test
    public void mergedTripsKeepTheFlightsOfBoth() throws Exception {
        String email = signUp();
        FlightViewDbHelper db = new FlightViewDbHelper(ctx());
        db.open();
        Replies handler = new Replies();
        long first = saveTrip(db, "West", "AA1156", handler);
        // Each upload is awaited so both trips have server ids before they are merged.
        handler.await(13);
        long second = saveTrip(db, "East", "AA33", handler);
        handler.await(13);
        // The fields MyTrips.mergeSelectedTrips sends
        Message merged = call(19, "TripId1", tripApiId(db, first), "TripId2", tripApiId(db, second), "TripName", "Coast to coast");
        assertEquals(1, merged.arg1);
        // The second trip no longer has a server id locally, and the first now holds both flights.
        assertNull(tripApiId(db, second));
        assertEquals(2, db.fetchFlightsInTrip(first).size());
        List<Map<String, Object>> trips = server().trips(email);
        // The server keeps one trip, renamed, carrying both flights.
        assertEquals(1, trips.size());
        assertEquals("Coast to coast", trips.get(0).get("Name"));
        assertEquals(2, ((List<?>) trips.get(0).get("Flights")).size());
        db.close();
    }
}
