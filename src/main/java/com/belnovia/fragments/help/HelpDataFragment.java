/*
 * Shows one of four hard-coded help sets as an expandable list, with each question opening to its
 * answer. onCreateView decides which set to show from saved state and the fragment arguments, then
 * calls loadView. loadView empties the two shared lists and collapses any groups left open on the
 * previous list view. It then fills the lists through one loader method per set and hands both
 * lists to a package-level SimpleExpandableListAdapter that is bound to the help_list view. Every
 * loader works through createQuestion and createAnswer, adding one group entry and one child list
 * per question so the two lists stay index-aligned. The same set code also picks the analytics
 * screen name.
 */
package com.belnovia.fragments.help;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that keeps the selected help set in mType and rebuilds the list content from string
 * literals each time loadView runs.
 */
public class HelpDataFragment extends BaseAppCompatFragment {
    public static final String TAG = "helpscreen";

    /**
     * Set codes that loadView and getAnalyticsScreenName switch on. loadView shows any other
     * value, including the -1 default read from a bundle, as the FAQ set.
     */
    public static final int TYPE_TIPS = 0;
    public static final int TYPE_ITINTIPS = 1;
    public static final int TYPE_STATUSVALUESTERMS = 2;
    public static final int TYPE_FAQ = 3;

    /**
     * Host activity, taken from getActivity the first time onCreateView runs and then passed to
     * Util, the adapter and ActionBarHelper. It is null until the view is first created.
     */
    protected Activity mCtx = null;
    /**
     * Selected help set, written by setHelpItem or read from the "type" key of the saved state or
     * the arguments.
     */
    protected int mType;
    protected SimpleExpandableListAdapter mAdapter = null;
    /**
     * List view from the most recent loadView. It is kept so the next load can collapse the groups
     * still open on it, and it is null if the layout had no help_list view.
     */
    ExpandableListView mListView = null;
    /**
     * Group data holding one single-entry map per question under the key "data". Index i here
     * pairs with index i of mAnswers. Both lists live as long as the fragment and are cleared at
     * the start of every loadView.
     */
    List<Map<String,String>> mQuestions = new ArrayList<>();
    /**
     * Child data: for each group, the list of child maps, also under the key "data". Every loader
     * here adds exactly one answer map per group.
     */
    List<List<Map<String, String>>> mAnswers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment machinery adds the
        // returned view to container itself.
        View view = inflater.inflate(R.layout.help_data, container, false);
        // Only the first creation fills mCtx; later calls keep the activity already held.
        if (mCtx == null) {
            mCtx = getActivity();
        }

        // The containsKey guard means an absent key leaves mType as it was, so the -1 default here
        // is never stored. The arguments read below runs afterwards and overrides this value.
        if (savedInstanceState != null && savedInstanceState.containsKey("type"))
            mType = savedInstanceState.getInt("type", -1);
        // Arguments win over saved state. A value set through setHelpItem survives only when there
        // are no arguments and no saved "type".
        Bundle bundle = getArguments();
        // There is no containsKey check here. Arguments that exist but lack "type" store -1, and
        // loadView then shows the FAQ set.
        if (bundle != null)
            mType = bundle.getInt("type", -1);
        // loadView runs only after mCtx and mType are settled, because both feed the loader choice
        // and the adapter.
        loadView(view);
        return view;
    }

    /**
     * Only stores the code and does not reload the list. It takes effect when onCreateView or a
     * later loadView reads mType, subject to the precedence in onCreateView.
     */
    public void setHelpItem(int type) {
        mType = type;
    }

    /**
     * Rebuilds the list for the current mType on the given root view. It can run more than once
     * per fragment, and each run replaces mAdapter and mListView.
     */
    protected void loadView(View rootView) {
        // Passes the host activity to Util before any list work begins.
        Util.displayControlMessages(mCtx);

        // The loaders only append, so without these clears a second loadView would show every
        // question twice. They are cleared before the collapse loop below.
        mQuestions.clear();
        mAnswers.clear();
        // Uses the list view kept from the previous load. On the first run it is null and this
        // step is skipped. Each index below getCount is checked, and groups found expanded are
        // collapsed, with both the check and the collapse logged.
        if (mListView != null) {
            for (int i = 0; i < mListView.getCount(); i++) {
                Log.d("HelpDataFragment", "i=" + i + ",expanded=" + mListView.isGroupExpanded(i));
                if (mListView.isGroupExpanded(i)) {
                    Log.d("HelpDataFragment", "Collapsed group: " + i);
                    mListView.collapseGroup(i);
                }
            }
        }
        // Chooses the loader. The status-terms set runs two loaders in order, 21 status groups
        // followed by 6 airport-delay groups, for 27 groups in all. TYPE_FAQ, -1 and any other
        // unmatched value all reach the final else and load the FAQ.
        if (mType == TYPE_TIPS) {
            loadTips();
        } else if (mType == TYPE_ITINTIPS) {
            loadItinTips();
        } else if (mType == TYPE_STATUSVALUESTERMS) {
            loadStatusValues();
            loadFAAValues();
        }
        else
            loadFAQ();

        // The single key "data" matches the key createQuestion and createAnswer write. It is bound
        // to the one view id in to, and the same from/to pair is used for both groups and
        // children.
        String[] from = {"data"};
        // The id comes from the com.facebook R class, not from this app's R class.
        int[] to = {com.facebook.R.id.text};

        // LISTS
        mAdapter = new SimpleExpandableListAdapter(mCtx, mQuestions,
                R.layout.header_view, R.layout.help_question, R.layout.help_question, from,
                to, mAnswers, R.layout.help_answer, from, to);
        // The adapter built above takes the questions with header_view and then help_question
        // twice, and the answers with help_answer. The list view is looked up on the new root each
        // time. If it is missing, mListView becomes null, no adapter is attached and the next load
        // skips the collapse loop.
        mListView = (ExpandableListView) rootView.findViewById(R.id.help_list);
        if (mListView != null)
            mListView.setAdapter(mAdapter);
    }

    /**
     * The selection goes first to ActionBarHelper with the host activity and HelpTopicsFragment's
     * class. The base fragment handles the item only when that call returns false, and whichever
     * result is last obtained is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = ActionBarHelper.onOptionsItemSelected(mCtx, item, HelpTopicsFragment.class);
        if (!rc)
            rc = super.onOptionsItemSelected(item);
        return rc;
    }

    /**
     * Builds a group entry as an immutable one-entry map from "data" to the text. For example,
     * createQuestion("Landed") gives {data=Landed}.
     */
    private static Map<String,String> createQuestion(String s) {
        return Collections.singletonMap("data", s);
    }

    /**
     * Builds the child list for one group. Every call in this class passes exactly one string,
     * giving a one-element list such as [{data=Flight has been cancelled.}]. Called with no
     * strings, it returns an empty list and the group has no children.
     */
    private static List<Map<String, String>> createAnswer(String... answers) {
        List<Map<String, String>> groupData = new ArrayList<>();
        Map<String, String> curChildMap = new HashMap<>();
        for (String answer : answers)
        {
            curChildMap.put("data", answer);
            groupData.add(curChildMap);
        }
        return groupData;
    }

    /**
     * Flight-tracking tips: ten how-to groups written as plain text. The steps inside each answer
     * are separated by \n, and the \n\n pairs leave blank lines between methods.
     */
    private void loadTips() {

        // Group 1 - How to ...
        String quest = "How to delete a flight or trip on the Trips page?";
        // Each answer is one concatenated string, so the whole multi-step text becomes a single
        // child row under its question.
        String ans = "To keep your trip list organised, we recommend removing older completed " +
                "flights. This will not only make it easier to find specific flights and trips but " +
                "can improve the overall performance of the app." +
                "\n\nMethod 1 - Edit" +
                "\n1. Tap Trips on bottom navigation bar" +
                "\n2. Tap the Bin icon" +
                "\n3. Tap the trip or flight you wish to remove" +
                "\n4. Once selected tap the Bin icon to confirm" +
                "\nMethod 2 - Tap and hold" +
                "\n1. Tap and hold a trip" +
                "\n2. You'll be given the option to delete the entire trip";
        // The question is appended just before its answer so that index i of both lists belongs
        // together. Adding one without the other would shift every later answer onto the wrong
        // question.
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // quest and ans are reused for each group. Each entry is built from the value at the
        // moment of the call, so reassigning the variable does not change groups already added.
        quest = "How to search by Flight number.";
        ans = "If you already know your airline and flight number, the following steps will help " +
                "you find them in our app:" +
                "\n1. Tap track on bottom navigation bar" +
                "\n2. Tap the By Flight # tab at the top of the screen" +
                "\n3. If you already know your airline code then enter it here, if not you can tap the magnifying glass and search " +
                "\n4. Enter your flight# and select the date" +
                "\n5. Tap Find Flight";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How to search by Route";
        ans = "To see your airline and time options or you don't have specific flight details, " +
                "flightview allows you to search by a route between 2 airports. " +
                "Follow the steps below:" +
                "\n1. Tap track on bottom navigation bar" +
                "\n2. Tap the By Route tab at the top of the screen" +
                "\n3. If you already know both airport codes then enter them here, if not " +
                "you can tap the magnifying glass and search" +
                "\n4. Enter the airline code (optional)" +
                "\n5. Select time of day (optional)" +
                "\n6. Tap Find Flight" +
                "\n7. You'll be taken to a list of flights that match your criteria";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How to add flights to your trips?";
        // The \n\n before each "Method" line puts a blank line between the two procedures inside
        // one child row.
        ans = "There are numerous ways to add flights to your trips but on this FAQ we'll walk you through the 2 main methods: " +
                                    "\n\nMethod 1 - Add from Trips menu" +
                "\n1. Tap the Trips button on bottom navigation bar" +
                "\n2. Tap the trip name you want to add a flight to (create one if not done so already)" +
                "\n3. Tap the Suitcase button at top right of the screen" +
                "\n4. Search and select the flight you wish to add" +
                "\n5. Tap Save button at top right of the screen, and click yes on the confirmation popup." +
                                    "\n\nMethod 2 - Add from Track menu" +
                "\n1. Tap the Track button on bottom navigation bar" +
                "\n2. Search and select the flight you wish to add" +
                "\n3. Tap Save buttom" +
                "\n4. Here you can choose to create a new trip or save to an existing trip." +
                "\n5. Make your selection and you're all set";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How do I email my flights or trips to myself or someone else?";
        ans = "Sharing your flight or entire trip details via email can be very useful, just follow these step simple steps:" +
                "\n1. Tap the flight or trip that you wish to share" +
                "\n2. Tap the share icon in the bottom left corner of the screen" +
                "\n3. Tap Email and enter recipient email address" +
                "\n4. All the info should be pre-populated and ready to send when you are." +
                                    "\nPlease note - you must be logged into the email address on the device you are using.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How do I add a flight or trip to my calendar?";
        ans = "Adding your flight or entire trip details to your calendar can be useful " +
                "to help you better plan, just follow these simple steps to do so:" +
                "\n1. Tap the flight or trip that you wish to add " +
                "\n2. Tap the share icon in the bottom left corner of the screen" +
                "\n3. Tap the calendar option" +
                "\n4. Grant permission to access your calendar " +
                "\n5. Select the Calendar you wish to add to" +
                "\n6. Your flight should appear in your specified Calendar";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How do I turn off notifications?\n";
        ans = "In the flightview app, you have the flexibility to manage notifications for specific flights. " +
                "You can quickly view whether a flight will have notifications if an orange icon is " +
                "displayed next to the flight. " +
                "To change notification setting:" +
                "\n1. Tap the flight you wish to change" +
                "\n2. Select the Info tab" +
                "\n3. Toggle the notification button";
                mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How do I enable push notification?";
        ans = "You can access these via your device settings and can vary slightly depending on which OS version your device is." +
                "\nMethod 1" +
                "\n1. Go to your phone settings menu" +
                "\n2. Locate the notification menu" +
                "\n2. Scroll down and locate the flightview app" +
                "\n3. Toggle on permissions" +
                "\n";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How to logout of my account?";
        // The answer starts directly with step 1, with no introductory sentence before the steps.
        ans = "1. Tap Options on bottom navigation bar" +
                "\n2. Tap My Settings > Profile" +
                "\n3. Click Logout" +
                                    "\nPlease note: your current flight and trips will remain on your device, " +
                "but any new flights and trips will no longer be saved to your flightview account.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "How to change background colour?";
        ans = "There are 2 themes to choose from, light and dark and can be accessed via settings:" +
                "\n1. Tap Options on bottom navigation bar" +
                "\n2. Tap Settings" +
                "\n3. Toggle Dark Mode";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));
    }

    /**
     * Itinerary tips: five groups. Unlike the other sets, several answers mix HTML anchor and <br>
     * tags with \n, so whether they show as links or as literal markup depends on how the adapter
     * fills its text view.
     */
    private void loadItinTips() {
        // Group 1 - Forwarding Itineraries to flightview
        String quest = "Forwarding Itineraries to flightview";

        // Both a \n and a <br> sit between paragraphs, so the break shows either way the adapter
        // renders the text.
        String ans = "After you create a flightview Account, you can forward your itinerary "+
                "emails to <a href=\"mailto:trips@travelstatus.example\">trips@travelstatus.example</a> "+
                "and view them as trips on travelstatus.example as well as "+
                "in flightview mobile apps for iPhone and Android.\n"+
                "<br>\n"+
                "<br>When you book a trip and receive a confirmation itinerary email from your "+
                "travel provider or booking site, forward the email to "+
                "<a href=\"mailto:trips@travelstatus.example\">trips@travelstatus.example</a>.  The email "+
                "account that you forward it from must be included in your flightview profile, "+
                "either as the primary email address or an alternative email address. "+
                "After you forward the itinerary email, you will receive a confirmation "+
                "response from flightview that your itinerary was processed successfully, "+
                "at which time you can log into your flightview app or travelstatus.example and "+
                "see it as a new trip in your My Trips page.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 2 - Supported Travel Providers and Booking Sites
        quest = "Supported Travel Providers and Booking Sites";
        // Here the link text itself ends the answer, with no closing sentence after the anchor.
        ans = "flightview automatically uploads itineraries to trips from a number of travel "+
                "providers and booking sites.  The complete list is provided here:  " +
                "<a href=\"https://www.travelstatus.example/user/itinerary/Supported_Providers.aspx\">" +
                "Supported Travel Providers." +
                "</a>";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 3 - Reasons an Itinerary Did Not Get Uploaded to flightview
        quest = "Reasons an Itinerary Did Not Get Uploaded to flightview";
        // The four numbered reasons are each preceded by <br> as well as a \n ending the previous
        // line.
        ans = "There are a few possible reasons the itinerary you forwarded to "+
                "<a href=\"mailto:trips@travelstatus.example\">trips@travelstatus.example</a> did "+
                "not get uploaded as a trip to your My Trips list.\n"+
                "<br>1.  You forwarded it from an email account that is not in your flightview "+
                        "profile.  Please make sure the email address from which you sent your "+
                        "itinerary is either the primary email or an alternate email address in "+
                        "your profile.  After you open the flightview app, tap 'Options' and then "+
                        "'Settings'.  Once you're logged in, tap the 'My Profile' link to see "+
                        "the list if emails associated with your profile.\n"+
                "<br>2.  Your itinerary is from a booking site that flightview does not support.  Please review this list of "+
                "<a href=\"https://www.travelstatus.example/user/itinerary/Supported_Providers.aspx\">" +
                "Supported Travel Providers" +
                "</a>.\n"+
                "<br>3.  Your itinerary email was not formatted as expected so it could not be processed.  Please check the format to make sure it is sensible.\n"+
                "<br>4.  The flights in the itinerary email were not defined completely enough.  "+
                        "Please check the content of your itinerary email for completeness.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 4 - Viewing Trip Details & Booking Information
        quest = "Viewing Trip Details & Booking Information";
        ans = "After you forward an itinerary email to <a href=\"mailto:trips@travelstatus.example\">trips@travelstatus.example</a> and it "+
                "is automatically uploaded to your My Trips list, log into flightview and "+
                "tap the 'Trips' button.  Your new trip should be in your My Trips list, with "+
                "a title based on the destination of the first flight in the trip.  Select this "+
                "trip and navigate to the Trip Details page.  This page shows all the flights that "+
                "were in your itinerary, listed by departure date. Their scheduled times are "+
                "listed as well as their status.  Also, you may tap on any flight in the trip "+
                "and navigate to the Flight Details page.  From there, tap on the 'Info' tab "+
                "to view Booking Information from your itinerary, including Confirmation #, "+
                "Booking Site, Booking Site URL, and Record Locator (only those which were in "+
                "your itinerary email will appear here).";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 5 - Booking Information:  "Confirmation #" vs "Record Locator"
        quest = "Booking Information:  \"Confirmation #\" vs \"Record Locator\"";
        // The doubled spaces and escaped quotes in these strings are part of the text exactly as
        // written.
        ans = "On the Flight Details page, 'Info' tab, your Booking Information may "+
                "include both a 'Confirmation #' and a 'Record Locator'.  "+
                "The Confirmation # is the unique reservation number associated with the "+
                "travel provider or booking site with whom you made your travel "+
                "reservations.  The Record Locator is the unique reservation number "+
                "associated with the Global Distribution System (GDS) where your reservation was executed.  Some GDS's include Sabre, Travelport, and "+
                "Amadeus.  There may be cases where these values are not available.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));
    }

    /**
     * Status terms: 21 groups, each a status label with a one-sentence definition. loadView always
     * follows this method with loadFAAValues, so these occupy group indexes 0 to 20.
     */
    private void loadStatusValues() {
        // Group 1 - Scheduled
        String quest = "Scheduled";
        String ans = "Departure/arrival times according to airline\u2019s schedule.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 2 - Estimated
        quest = "Estimated";
        ans = "Estimated departure/arrival times.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 3 - Delayed
        quest = "Delayed";
        // The 15-minute threshold here matches the Normal level in loadFAAValues, whose delays are
        // 15 minutes or less.
        ans = "Flight delayed by more than 15 minutes after scheduled departure time.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 4 - Departed
        quest = "Departed";
        ans = "Flight has left the departure gates (may not be airborne).";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 5 - Left Gate
        quest = "Left Gate";
        ans = "Confirmed time flight left the departure gates.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 6 - Takeoff
        quest = "Takeoff";
        ans = "Confirmed time flight left the runway.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 7 - In Air
        quest = "In Air";
        ans = "Flightview has received confirmation the flight is airborne.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 8 - Expected
        quest = "Expected";
        ans = "Flight expected to arrive shortly at destination airport.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 9 - Landed
        quest = "Landed";
        ans = "Flight has landed. The landing time is actual touch down time.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 10 - Arrived
        quest = "Arrived";
        ans = "Flight has arrived at its destination gate.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 11 - At Gate
        quest = "At Gate";
        ans = "Confirmed time arrived at destination gate.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 12 - Past Flight
        quest = "Past Flight";
        ans = "Historical Flight data.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 13 - Cancelled
        quest = "Cancelled";
        ans = "Flight has been cancelled.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 14 - Diverted
        quest = "Diverted";
        ans = "Flight diverted to a different destination airport.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 15 - Recovery
        quest = "Recovery";
        ans = "Flight rerouted to original destination.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 16 - Status
        quest = "Status";
        ans = "Current status of flight.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 17 - Remaining
        quest = "Remaining";
        ans = "Remaining time till flight arrival.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 18 - Sched Duration
        quest = "Sched Duration";
        ans = "Planned flight time based on airline\u2019s schedule.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 19 - Term-Gate
        quest = "Term-Gate";
        ans = "Terminal and Gate information";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 20 - Baggage
        quest = "Baggage";
        ans = "Baggage Claim number (where available)";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 21 - No Takeoff Info or No Recent Info
        quest = "No Takeoff Info or No Recent Info";
        ans = "Status unavailable, flight may be delayed or cancelled, contact airline for more information.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));
    }

    /**
     * FAQ: 15 groups. This set is shown for TYPE_FAQ and for every mType value that loadView does
     * not otherwise match.
     */
    private void loadFAQ() {
        String quest = "Why is there no gate assignment for my flight?";
        // The \n\n pairs split the answer into separate paragraphs within one child row.
        String ans = "The information displayed in flightview is aggregated from a number of sources " +
                "including the FAA, airlines, airports, flight schedule providers. " +
                "\n\nIf there is no gate information displayed, more often than not, it will be down to the fact this " +
                "information is not available to us. If you take a frequent flight that normally has the gate number but " +
                "no longer does so, please get in touch with support and we'll look into it.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Why is my flight status \"Departed\" but hasn't taken off yet?";
        // This escape is a UTF-16 surrogate pair. Java strings store characters above U+FFFF as
        // two chars, so the pair shows as one character.
        ans = "This can be a confusing one, so bear with us. \ud83d\ude05" +
                "\n\nFlights are marked \"Departed\" when we've received confirmation an aircraft has " +
                "pushed back from the gate." +
                "\n\nWhen a flight is marked \"In Air\", we've received confirmation that the flight is in the air." +
                "\n\nTo complicate things further, some flights will only have a \"Departed\" status " +
                "and we may never receive confirmation that it is \"in Air\". We don't have control " +
                "over this and we are reliant on the information receive from our providers." +
                "\n\nPlease view our Flight Status and Terms Explained section for more definitions." +
                "\n\n";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "The app says my flight has been \"Diverted\" or \"Recovery\" What do these terms mean exactly?";
        ans = "Flights are marked \"Diverted\" when the scheduled arrival destination has changed, this can be due to a " +
                "number of factors but is typlically, temporary. " +
                "\n\nThe \"Recovery\" status if when the flight has been re-routed back to the original arrival destination." +
                "\n\nPlease view our Flight Status and Terms Explained section for more definitions.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "What do the green, red and grey airplane images next to each flight mean?";
        // Each of the three lines ends with its own surrogate pair, and \n\n separates the lines.
        ans = "Green Airplane - Normal flight schedule expected \ud83d\ude03" +
                "\n\nRed Airplane - Changes to expected flight schedule, such as delays or cancellations \ud83d\ude41" +
                "\n\nGrey Airplane - This is a past flight or no details are available for this flight. \ud83e\uddd0";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "What does the pencil image next to the flights mean?";
        ans = "The pencil image means you have added notes for this flight." +
                "\n\nYou can access these notes by tapping the flight and then selecting the Info tab";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Why is my flight's status not \"In Air\" yet it was supposed to take off already?";
        ans = "Depending on the flight, our data sources will not always provide confirmation " +
                "that the flight is \"in Air\"and only a \"Departed\" status is available. " +
                "\n\nPlease view our Flight Status and Terms Explained section for more definitions." +
                "\n";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Can this app run on an iPad/Tablet?";
        ans = "Yes, you can download the app onto your iPad or Tablet device, though at this time " +
                "it is not currently optimized for tablet devices.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Can I can share my saved flights with a FlightView app on another mobile device?";
        ans = "You can use the share function that is availability with each trip and flight." +
                "\n\nBut an easy way to achieve this is to sign up for an account on your first device and log into your second device with the same account. " +
                "Your trips, flights and details with now be present on your second device.\n";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Why isn't the airport associated with my flight listed in this app?";
        ans = "Due to the ever changing nature of airports around the world, we may not always have your airport in our list. " +
                "If you know the 3-letter code of the airport you're looking for, you can still make a search." +
                "\n\nIf you believe we are missing any airports in error, feel free to contact us through support and we'll do " +
                "our best to update it at regular intervals.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Is there a way to turn off notifications?";
        ans = "In the flightview app, we provide the flexibility to turn off notifications for specific flights. " +
                "\nYou can quickly view whether a flight will have notifications if an orange icon is " +
                "displayed next to the flight. " +
                "To change notificartion setting:" +
                "\n1. Tap the flight you wish to change" +
                "\n2. Select the Info tab" +
                "\n3. Toggle the notification button";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "What are the benefits of signing up to a flightview account?";
        ans = "Here are just some of the benefits:" +
                "\n1. Keep your flights and trips safe, whether you damage your device, upgrade or have multiple devices. " +
                "\n2. Log into phone, tablet and travelstatus.example website and access all the same details." +
                "\n3. Take all the hard work out of trip management. Forward your flight itinerary emails to trips@travelstatus.example, " +
                "your flight details will automatically appear in your My Trips section.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "Is my flightview app and travelstatus.example username and password the same?";
        // The answer ends with one more surrogate-pair character.
        ans = "Yes, you can log into flightview mobile apps and website with the same " +
                "username login and password. \ud83d\udc4d";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "What is the alternate email address section in the my flightview profile?";
        ans = "Forwarded flight itinerary emails are processed, then linked to your travelstatus.example " +
                "account via your email address." +
                "\n\nIf you have a flight sent from a different email address, say from a work email address, " +
                "you need to add this email address to the alternate email address list. " +
                "This will allow us to associate this flight details to your account.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "What makes a trip appear in the Upcoming Trip section on my Home page?";
        // The answer gives a one-hour window after a flight completes for keeping it in the
        // Upcoming Trips section.
        ans = "The flight or trip nearest the current date will appear in your Upcoming Trips section, " +
                "current flights or trips will remain for an 1 hour after the flight has been completed." +
                "\n\nThere are scenarios where multiple trips can appear and this will down to you tracking " +
                "multiple flights or trips on the same day.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        quest = "I forwarded my itinerary email but it's not appearing in my Trips list.";
        ans = "There are a number of reasons why itinerary emails may not be appearing in the app:" +
                "\n1. You forwarded the email from an email address that is not registered with your flightview account, " +
                "you can review and edit these in my profile screen in the settings menu" +
                "\n2. The itinerary email format is not supported " +
                "\n3. Ensure that the email content you are forwarding is complete and not corrupted in any way" +
                "\n4. Our servers are currently down and it may take more time than usual for it to appear in your list.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));
    }

    /**
     * Airport delay levels: six groups appended after the 21 status terms. The first group has the
     * text "header" and an empty answer, so in the combined list it sits at index 21, between the
     * last status term and Normal.
     */
    private void loadFAAValues() {
        // Group 1 - header
        String quest = "header";
        String ans = "";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 2 - Normal
        quest = "Normal";
        // The delay bands are contiguous: Normal is 15 minutes or less, Minor Delays is 16 to 45
        // and Major Delays is more than 45. For example, a 30-minute taxi delay falls only under
        // Minor Delays.
        ans = "General Arrival/Departure delays are 15 minutes or less.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 3 - Minor Delays
        quest = "Minor Delays";
        ans = "Departures are experiencing taxi delays of 16 to 45 minutes and/or arrivals are " +
                "experiencing airborne holding delays of 16 to 45 minutes.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 4 - Advisory
        quest = "Advisory";
        // Unlike the three delay bands, Advisory is not defined by minutes.
        ans = "Traffic destined to this airport is being delayed at its departure point. " +
                "Check your departure airport to see if your flight may be affected.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 5 - Major Delays
        quest = "Major Delays";
        // This band starts just above the 45-minute upper bound of Minor Delays.
        ans = "Departures are experiencing taxi delays greater than 45 minutes and/or arrivals are " +
                "experiencing airborne holding delays greater than 45 minutes.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));

        // Group 6 - Closed
        quest = "Closed";
        // Closed is the last group, so in the status-terms set it sits at index 26.
        ans = "The airport is closed.";
        mQuestions.add(createQuestion(quest));
        mAnswers.add(createAnswer(ans));
    }

    /**
     * Returns the screen-name string resource for the current set. getString requires the fragment
     * to be attached to a context.
     */
    @Override
    public String getAnalyticsScreenName() {
        String screen = null;
        // Each case breaks, so exactly one resource is read. A value outside the four codes, such
        // as -1 from arguments without "type", matches no case and null is returned, while
        // loadView still shows the FAQ for that value.
        switch (mType) {
            case TYPE_TIPS:
                screen = getString(R.string.screen_help_flighttrackingtips);
                break;
            case TYPE_ITINTIPS:
                screen = getString(R.string.screen_help_itinmanagementtips);
                break;
            // This single name covers both the status and airport-delay groups that loadView loads
            // for this code.
            case TYPE_STATUSVALUESTERMS:
                screen = getString(R.string.screen_help_flightstatusterms);
                break;
            case TYPE_FAQ:
                screen = getString(R.string.screen_help_faq);
                break;
        }
        return screen;
    }
}
