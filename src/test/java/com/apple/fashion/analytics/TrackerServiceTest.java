/*
 * Checks which analytics events the app sends, in what order and with which fields, by reading the
 * list of events that the shared measurement object records. Each test remembers how many events
 * were already recorded in setUp, and sent() and names() look only at what came later. Tracking is
 * switched on either through the opt-in prompt's Ok button or by setting the tracking preference
 * before the library starts. One test switches it off through the settings list and then checks
 * that nothing further is sent, down to the app's close. The events are compared by their linkName
 * values, and single events by their events, products and contextData fields.
 */
package com.apple.fashion.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.apple.fashion.LibraryActivity;
import com.apple.fashion.R;
import com.apple.fashion.content.overlays.binding.OverlayActionTasks;
import com.apple.fashion.foliomodel.OpenLinkAction;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.settings.SettingsActivity;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's analytics events reach the analytics library (its stand-in), none while analytics is off. */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

    /**
     * Returned by sharedInstance for the application, so each test gets the same object as the
     * app.
     */
    private ADMS_Measurement _sdk;
    /** The stand-in is shared by the tests of one run; only what came after this index is this test's. */
    private int _sentBefore;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        _sdk = ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication());
        // Taken before any activity starts, so the library's startup events count as this test's.
        _sentBefore = _sdk.getTrackedEvents().size();
    }

    /** First start: nothing goes out until the opt-in prompt is answered; after Ok the close and the next start do. */
    @Test
    public void optInPromptSwitchesTrackingOn() throws Exception {
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // The first start has no tracking preference yet, so setting up the library shows the
        // opt-in prompt.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(prompt);
        // While the prompt is unanswered, not even App Startup is sent.
        assertEquals("[]", names().toString());

        // Ok switches tracking on; the stop then sends App Close, and the new library's setup
        // sends App Startup, in that order.
        AppTestSupport.tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        library.pause().stop();
        Robolectric.buildActivity(LibraryActivity.class).setup();

        assertEquals("[App Close, App Startup]", names().toString());
        Map<String, Object> close = sent().get(0);
        // The event codes are compared as literal strings; "online" in the context data follows
        // from useWifi in setUp.
        assertEquals("event5", close.get("events"));
        Map<?, ?> context = (Map<?, ?>) close.get("contextData");
        assertEquals("fashion", context.get("publicationId"));
        assertEquals("32.4.0", context.get("viewerVersion"));
        assertEquals("androidStore", context.get("marketplace"));
        assertEquals("online", context.get("networkStatus"));
        assertEquals("event1", sent().get(1).get("events"));
    }

    /** A link overlay's click goes out as an overlay start and a URL click; its stop follows when the app closes. */
    @Test
    public void linkClickIsSentAndItsStopBeforeTheClose() throws Exception {
        // Tracking is on before the library starts, so its start sends App Startup and then App
        // Installation.
        optIn();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();

        // Run on the test thread, so its events are recorded before the next line.
        OverlayActionTasks.createTaskForAction(new OpenLinkAction(Uri.parse("http://example.com/spring"), false, false),
                null, "link-1", null, null).run();
        // Stopping the library sends the overlay's stop first and App Close after it.
        library.pause().stop();

        assertEquals("[App Startup, App Installation, Overlay Started, URL Clicks, Overlay Stopped, App Close]", names().toString());
        // Index 3 is URL Clicks and index 4 is Overlay Stopped in the list checked above.
        Map<?, ?> click = (Map<?, ?>) sent().get(3).get("contextData");
        assertEquals("http://example.com/spring", click.get("url"));
        assertEquals("link-1", click.get("overlayName"));
        assertEquals("event31", sent().get(3).get("events"));
        Map<?, ?> stop = (Map<?, ?>) sent().get(4).get("contextData");
        assertEquals("link-1", stop.get("overlayName"));
        assertEquals("event16", sent().get(4).get("events"));
    }

    /** Buying an issue reports the purchase start with its product. */
    @Test
    public void purchaseStartIsSentWithItsProduct() throws Exception {
        optIn();
        LibraryActivity activity = AppTestSupport.startLibrary();
        Folio folio = AppTestSupport.get(LibraryModel.class).getFolios().get("paid-folio");

        // runToEnd drives the purchase until it ends; only its start event is expected after the
        // two startup events.
        AppTestSupport.runToEnd(AppTestSupport.get(OperationFactory.class).createFolioPurchase(folio, activity));

        assertEquals("[App Startup, App Installation, Issue Purchase Started]", names().toString());
        Map<String, Object> start = sent().get(2);
        assertEquals("event6,purchase", start.get("events"));
        // The product string is "single;" followed by the issue's product id with the marketplace
        // suffix.
        assertEquals("single;com.apple.fashion.issue.2015_06.androidStore", start.get("products"));
        Map<?, ?> context = (Map<?, ?>) start.get("contextData");
        assertEquals("paid-folio", context.get("folioFulfillmentId"));
        assertEquals("fashion-2015-06", context.get("folioName"));
    }

    /** Unticking analytics in the settings stops everything that follows, down to the app's close. */
    @Test
    public void analyticsSwitchedOffInTheSettingsSendsNothing() throws Exception {
        optIn();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // Pause, start of the settings, then stop: the order used when one activity opens over
        // another.
        library.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The expected list at the end shows that this stop sends no App Close.
        library.stop();
        ListView list = settings.get().findViewById(android.R.id.list);
        // Item 0 is the analytics checkbox; clicking it turns the tracking preference from true to
        // false.
        shadowOf(list).performItemClick(0);
        assertEquals(Boolean.FALSE, AppTestSupport.get(PreferencesService.class).getBoolean(R.string.preference_tracking_key));

        OverlayActionTasks.createTaskForAction(new OpenLinkAction(Uri.parse("http://example.com/spring"), false, false),
                null, "link-1", null, null).run();
        // Closing the settings would send App Close, but tracking is off now, so nothing is sent.
        settings.pause().stop();

        assertEquals("[App Startup, App Installation]", names().toString());
    }

    /** Answers the opt-in as its prompt's Ok does. */
    private static void optIn() {
        // Must run before a library starts for that start's events to be sent.
        AppTestSupport.get(PreferencesService.class).setBoolean(R.string.preference_tracking_key, true);
    }

    private List<Map<String, Object>> sent() {
        List<Map<String, Object>> events = _sdk.getTrackedEvents();
        // A view over the shared list, starting at the count taken in setUp, so only this test's
        // events are included.
        return events.subList(_sentBefore, events.size());
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<Object>();
        for (Map<String, Object> event : sent()) {
            // An event without a linkName adds null, so it still takes its place in the compared
            // list.
            names.add(event.get("linkName"));
        }
        return names;
    }
}
