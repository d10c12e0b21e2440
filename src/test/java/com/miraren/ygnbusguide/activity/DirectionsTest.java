/*
 * Drives the directions flow against the bundled data: GetDirectionActivity's three tabs, the
 * ChooseBusStopActivity picker it opens, and the screens its rows open. The helpers act as a user
 * would. trip starts the directions screen and calls choose for each end. choose taps a label,
 * starts the picker with the intent the app sent, searches for the stop, taps the first row and
 * hands the result back. The helpers share the directions field, so a start must come before tab,
 * choose or text.
 */
package com.miraren.ygnbusguide.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.Screens;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.DirectLine;
import com.miraren.ygnbusguide.util.FontUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /**
     * Set by the first test itself and by trip in the others; tab and choose read it.
     */
    private GetDirectionActivity directions;

    @Test
    public void tabsAskForStopsUntilBothAreChosenAndEndPickerLeavesOutStart() {
        // Until both stops are chosen, each of the three tabs shows only the prompt.
        directions = Screens.start(GetDirectionActivity.class);
        String ask = directions.getString(R.string.choose_bus_stops);
        for (int i = 0; i < 3; i++) {
            assertEquals(asList(ask), Screens.texts(tab(i)));
        }

        choose(R.id.tv_from_bus_stop, 9);
        assertEquals(stop(9), text(directions, R.id.tv_from_bus_stop));
        for (int i = 0; i < 3; i++) {
            assertEquals(asList(ask), Screens.texts(tab(i)));
        }

        // The end picker is asked to leave out stop 9, already chosen as the start.
        directions.findViewById(R.id.tv_to_bus_stop).performClick();
        Intent asked = shadowOf(directions).getNextStartedActivity();
        assertEquals(9, asked.getIntExtra(ChooseBusStopActivity.EXTRA_EXCLUDE_ID, 0));
        ChooseBusStopActivity picker = Screens.start(ChooseBusStopActivity.class, asked);
        List<String> offered = titles(list(picker));
        // 28 rows is the 29 stops of the default list minus the excluded stop.
        assertEquals(28, offered.size());
        assertFalse(offered.contains(stop(9)));
        // This search finds stop 9 in the full list, so 0 rows shows that the exclusion also holds
        // while searching.
        search(picker, FontUtil.forDisplay("ကမ္ဘာ"));
        assertEquals(0, list(picker).getAdapter().getItemCount());
    }

    @Test
    public void directTabListsLinesByStopCountAndRowOpensMap() {
        // Line 2 now runs 4 stops from 9 to 10, line 4 runs 3: the tab's sort has to swap the query's order.
        DatabaseAdapter db = new DatabaseAdapter(Screens.app());
        List<BusStop> longer = new ArrayList<>();
        for (int id : new int[]{2, 9, 17, 18, 19, 10, 11, 12}) {
            longer.add(db.getBusStopById(id));
        }
        db.insertBusStops(2, longer);
        trip(9, 10);
        RecyclerView direct = (RecyclerView) tab(0).findViewById(R.id.rv_direct_line);
        assertEquals(2, direct.getAdapter().getItemCount());
        assertEquals(asList(FontUtil.forDisplay("လိုင်း ၄"), "၃ bus stops"), Screens.texts(Screens.row(direct, 0)));
        assertEquals(asList(FontUtil.forDisplay("လိုင်း ၂"), "၄ bus stops"), Screens.texts(Screens.row(direct, 1)));
        // The no-direct-line message is hidden when rows exist.
        assertEquals(View.GONE, tab(0).findViewById(R.id.tv_no_direct_line).getVisibility());

        // Tapping row 0 sends a DirectLine for the same line and count that the row shows.
        Screens.row(direct, 0).performClick();
        Intent map = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(DirectMapActivity.class.getName(), map.getComponent().getClassName());
        DirectLine line = (DirectLine) map.getSerializableExtra(DirectMapActivity.EXTRA_DIRECT_LINE);
        assertEquals(4, line.getBusLine().getBusLineId());
        assertEquals(3, line.getNobs());
    }

    @Test
    public void twoTransitTabShowsChangeAndRowOpensTrip() throws Exception {
        // From stop 20 to stop 26 there is no direct line, so the direct tab shows only its
        // message.
        trip(20, 26);
        assertEquals(asList(directions.getString(R.string.no_direct_line)), Screens.texts(tab(0)));
        RecyclerView two = (RecyclerView) tab(1).findViewById(R.id.rv_transit_line);
        assertEquals(1, two.getAdapter().getItemCount());
        View row = Screens.row(two, 0);
        // The second-line part of the row is hidden on two-line trips.
        assertEquals(View.GONE, row.findViewById(R.id.rl_second_line).getVisibility());
        assertEquals(FontUtil.forDisplay("လိုင်း ၅"), text(row, R.id.tv_first_line_number));
        assertEquals(FontUtil.forDisplay("လိုင်း ၆"), text(row, R.id.tv_last_line_number));
        assertEquals("Change at " + stop(22), text(row, R.id.tv_transit_bus_stop));
        // The row names only the first change stop, 22, and its total, 4, equals the count for 22
        // on the trip screen.
        assertEquals("၄ bus stops", text(row, R.id.tv_total_bus_stops));

        row.performClick();
        Activity trip = Screens.startNext();
        assertTrue(trip instanceof TransitLineActivity);
        // The trip screen lists every change stop with its own count (22 gives 4, 24 gives 7); the
        // total of 4 equals the smaller of the two.
        assertEquals(asList(stop(20), FontUtil.forDisplay("လိုင်း ၅"), "Change at " + stop(22) + " (၄ bus stops)",
                "Change at " + stop(24) + " (၇ bus stops)", FontUtil.forDisplay("လိုင်း ၆"), stop(26),
                "၄ bus stops in all"), Screens.texts(trip.findViewById(android.R.id.content)));
    }

    @Test
    public void threeTransitTabLoadsInBackgroundAndRowOpensTripWithEachPairCounted() throws Exception {
        // From stop 7 to stop 19 there is no two-line trip, so the middle tab shows its message.
        trip(7, 19);
        assertEquals(asList(directions.getString(R.string.no_two_transit)), Screens.texts(tab(1)));
        final RecyclerView three = (RecyclerView) tab(2).findViewById(R.id.rv_transit_line);
        // The three-line tab fills later than the others, so the test drives the main looper until
        // rows appear.
        Screens.waitFor(() -> three.getAdapter().getItemCount() > 0);
        assertEquals(2, three.getAdapter().getItemCount());
        View row = Screens.row(three, 0);
        // A three-line row lists its three lines, then the first pair of change stops, then the
        // total.
        assertEquals(asList(FontUtil.forDisplay("လိုင်း ၉"), FontUtil.forDisplay("လိုင်း ၂"), FontUtil.forDisplay("လိုင်း ၄"),
                "Change at " + stop(11) + ", then at " + stop(9), "၄ bus stops"), Screens.texts(row));

        row.performClick();
        Activity trip = Screens.startNext();
        // The trip screen has one row per pair of change stops with its own count (11 then 9 gives
        // 6, 11 then 10 gives 4); the total of 4 equals the smaller count.
        assertEquals(asList(stop(7), FontUtil.forDisplay("လိုင်း ၉"), "Change at " + stop(11) + ", then at " + stop(9)
                + " (၆ bus stops)", "Change at " + stop(11) + ", then at " + stop(10) + " (၄ bus stops)",
                FontUtil.forDisplay("လိုင်း ၂"), FontUtil.forDisplay("လိုင်း ၄"), stop(19), "၄ bus stops in all"),
                Screens.texts(trip.findViewById(android.R.id.content)));
    }

    @Test
    public void pickerSearchesZawgyiTextAndClearRestoresDefaultList() {
        ChooseBusStopActivity picker = Screens.start(ChooseBusStopActivity.class);
        RecyclerView list = list(picker);
        List<String> all = titles(list);
        assertEquals(29, all.size());
        for (String title : all) {
            assertTrue(title, title.contains("က"));
        }

        // Search text goes through FontUtil.forDisplay, the same form in which the rows show
        // titles.
        search(picker, FontUtil.forDisplay("ကမ္ဘာ"));
        assertEquals(asList(stop(9)), titles(list));
        search(picker, FontUtil.forDisplay("လှည်း"));
        assertEquals(asList(stop(26)), titles(list));

        // Clearing empties the field and brings back all 29 titles in their first order.
        picker.findViewById(R.id.imv_search_clear).performClick();
        assertEquals("", text(picker, R.id.edt_search));
        assertEquals(all, titles(list));
    }

    @Test
    public void pickWithoutRequestCodeOpensTheStop() {
        // Started with no request code, as from a screen that waits for no result.
        ChooseBusStopActivity picker = Screens.start(ChooseBusStopActivity.class);
        // Searching stop 10's full title leaves it in row 0.
        search(picker, FontUtil.forDisplay(title(10)));
        Screens.row(list(picker), 0).performClick();

        // With no request code, picking a stop opens BusStopActivity for it and finishes the
        // picker instead of returning a result.
        Intent opened = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(BusStopActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(10, opened.getIntExtra(BusStopActivity.EXTRA_BUS_STOP_ID, 0));
        assertTrue(picker.isFinishing());
    }

    /** Chooses both stops through the picker. */
    private void trip(int from, int to) {
        // Each call starts a new directions screen and replaces the shared field.
        directions = Screens.start(GetDirectionActivity.class);
        choose(R.id.tv_from_bus_stop, from);
        choose(R.id.tv_to_bus_stop, to);
    }

    /** Taps the label, finds the stop in the picker it opens, taps its row and hands the result back. */
    private void choose(int label, int stopId) {
        directions.findViewById(label).performClick();
        Intent asked = shadowOf(directions).getNextStartedActivity();
        // The labels always start the picker with a request code, unlike the start in
        // pickWithoutRequestCodeOpensTheStop.
        assertTrue(asked.hasExtra(ChooseBusStopActivity.EXTRA_REQUEST_CODE));
        ChooseBusStopActivity picker = Screens.start(ChooseBusStopActivity.class, asked);
        // Takes row 0 after searching the full title, so the wanted stop must be the first match.
        search(picker, FontUtil.forDisplay(title(stopId)));
        Screens.row(list(picker), 0).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver the result by itself: receiveResult passes the picker's
        // code and intent to the directions screen, and idle runs what that posts.
        shadowOf(directions).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.idle();
    }

    private View tab(int position) {
        // Tabs are taken by their place in the fragment manager's list: 0 is direct, 1 is
        // two-line, 2 is three-line.
        return directions.getFragmentManager().getFragments().get(position).getView();
    }

    private static void search(Activity picker, String text) {
        ((EditText) picker.findViewById(R.id.edt_search)).setText(text);
        // idle runs the work that the text change posted to the main looper before any rows are
        // read.
        Screens.idle();
    }

    private static RecyclerView list(Activity picker) {
        return (RecyclerView) picker.findViewById(R.id.rv_bus_stop);
    }

    /**
     * Lays out each row in turn through Screens.row, since only laid-out rows have a holder to
     * read.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(Screens.row(list, i), R.id.tv_name));
        }
        return titles;
    }

    /**
     * Takes either an Activity or a View, so one helper reads both screen fields and row fields.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Reads titles from the database so the expected texts follow the bundled data.
     */
    private static String title(int id) {
        return new DatabaseAdapter(Screens.app()).getBusStopById(id).getTitle();
    }

    /**
     * Gives the title in the displayed form, the one the rows and trip screens show.
     */
    private static String stop(int id) {
        return FontUtil.forDisplay(title(id));
    }
}
