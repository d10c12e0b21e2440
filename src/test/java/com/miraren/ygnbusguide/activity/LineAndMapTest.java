package com.miraren.ygnbusguide.activity;

import static com.miraren.ygnbusguide.util.FontUtil.forDisplay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.Screens;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.database.DatabaseHelper;
import com.miraren.ygnbusguide.model.DirectLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineAndMapTest {

    @Test
    public void lineScreenShowsTheLineItsRoutesAndItsStops() throws Exception {
        AppCompatActivity line = lineFromHome();

        assertEquals(forDisplay("လိုင်း ၂"), line.getTitle().toString());
        assertEquals(forDisplay("ကျောက်တံတား - မြောက်ဥက္ကလာ"), line.getSupportActionBar().getSubtitle().toString());
        Object bar = ReflectionHelpers.getField(line.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(0xFFC44139, ((ColorDrawable) bar).getColor());
        TabLayout tabs = (TabLayout) line.findViewById(R.id.tl_route_stop_tabs);
        assertEquals("Routes", tabs.getTabAt(0).getText().toString());
        assertEquals("Bus stops", tabs.getTabAt(1).getText().toString());
        // Page 0 is the Routes tab and page 1 the Bus stops tab, and each page's rows are
        // flattened into one list of texts in row order.
        assertEquals(Arrays.asList(forDisplay("ပါရမီလမ်း"), forDisplay("ကမ္ဘာအေးဘုရားလမ်း")), names(page(line, 0)));
        assertEquals(Arrays.asList(forDisplay("ကျောက်တံတား"), forDisplay("ကမ္ဘာအေး"), forDisplay("ရန်ကင်း"),
                forDisplay("တောင်ဥက္ကလာ"), forDisplay("မြောက်ဥက္ကလာ")), names(page(line, 1)));
    }

    @Test
    public void routesTabHidesRetiredRoutesAndAnUnknownLineLeaves() {
        Activity line3 = open(BusLineActivity.class, BusLineActivity.EXTRA_BUS_LINE_ID, 3);
        assertEquals(Arrays.asList(forDisplay("ဦးဝိစာရလမ်း")), names(page(line3, 0)));

        assertTrue(open(BusLineActivity.class, BusLineActivity.EXTRA_BUS_LINE_ID, 99).isFinishing());
    }

    @Test
    public void stopRowOpensTheStopScreenWithItsLines() throws Exception {
        // Row 1 of the stops page is the line's second stop, the one whose title is asserted next.
        Screens.row(page(lineFromHome(), 1), 1).performClick();
        AppCompatActivity stop = (AppCompatActivity) Screens.startNext();

        assertEquals(forDisplay("ကမ္ဘာအေး"), stop.getTitle().toString());
        RecyclerView lines = (RecyclerView) stop.findViewById(R.id.rv_bus_line);
        // Two lines pass this stop, and each row takes its line's own colour as its background,
        // the same colour the line screen's bar uses.
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals(Arrays.asList(forDisplay("လိုင်း ၂"), forDisplay("ကျောက်တံတား - မြောက်ဥက္ကလာ")), Screens.texts(Screens.row(lines, 0)));
        assertEquals(forDisplay("လိုင်း ၄"), Screens.texts(Screens.row(lines, 1)).get(0));
        assertEquals(0xFFC44139, ((ColorDrawable) Screens.row(lines, 0).getBackground()).getColor());
        assertEquals(0xFF364299, ((ColorDrawable) Screens.row(lines, 1).getBackground()).getColor());
    }

    @Test
    public void lineMapDrawsTheRouteInItsSlotColourWithALegend() throws Exception {
        // The map is opened from the line screen's options menu, as a tap on the map item would
        // open it.
        AppCompatActivity map = viaMenu(lineFromHome(), R.id.action_menu_map);

        List<Polyline> lines = map(map).getPolylines();
        assertEquals(1, lines.size());
        assertEquals(0xFFA03352, lines.get(0).getColor());
        // Expected route points in drawing order, each compared to within 1e-4 degrees.
        double[][] points = {{16.7816, 96.1632}, {16.7904, 96.1777}, {16.7984, 96.1827},
                {16.8064, 96.1877}, {16.8154, 96.1947}};
        assertEquals(points.length, lines.get(0).getPoints().size());
        for (int i = 0; i < points.length; i++) {
            LatLng p = lines.get(0).getPoints().get(i);
            assertEquals(points[i][0], p.latitude, 1e-4);
            assertEquals(points[i][1], p.longitude, 1e-4);
        }
        // A single line gives a legend with one label.
        assertEquals(Arrays.asList(forDisplay("လိုင်း ၂")), Screens.texts(map.findViewById(R.id.ll_labels)));
    }

    @Test
    public void stopMapDrawsEveryLineThroughTheStopAndMarksTheStop() throws Exception {
        // stopMap opens stop 9's map through the stop screen's menu.
        GoogleMap map = map(stopMap());

        List<Polyline> lines = map.getPolylines();
        assertEquals(2, lines.size());
        // The first slot's colour is the same one the line map used; the second line gets the next
        // slot, and the point counts are those of each line's route data.
        assertEquals(0xFFA03352, lines.get(0).getColor());
        assertEquals(5, lines.get(0).getPoints().size());
        assertEquals(0xFF656992, lines.get(1).getColor());
        assertEquals(6, lines.get(1).getPoints().size());
        assertEquals(1, map.getMarkers().size());
        assertEquals(forDisplay("ကမ္ဘာအေး"), map.getMarkers().get(0).getTitle());
        assertEquals(16.79, map.getMarkers().get(0).getPosition().latitude, 1e-4);
    }

    @Test
    public void stopMapWithMoreLinesThanColoursStartsTheColoursAgain() throws Exception {
        // Writes go through a DatabaseHelper on the app's context, so the map opened afterwards
        // reads these rows.
        SQLiteDatabase sql = new DatabaseHelper(Screens.app()).getWritableDatabase();
        // Ids 10 to 19 add ten lines, each linked to stop 9 at serial 0 and given one route point
        // whose id, id * 100, cannot collide with another line's.
        for (int id = 10; id < 20; id++) {
            sql.execSQL("INSERT INTO bus_line VALUES (?, 'L', 'a - b', 3, ?, 1)", new Object[]{id, id});
            sql.execSQL("INSERT INTO line_stop_relationship (bus_line_id, bus_stop_id, serial_number,"
                    + " status) VALUES (?, 9, 0, 1)", new Object[]{id});
            sql.execSQL("INSERT INTO route_data VALUES (?, ?, 16.8, 96.1, 0, 1)", new Object[]{id * 100, id});
        }
        sql.close();
        AppCompatActivity stopMap = open(MapActivity.class, MapActivity.EXTRA_BUS_STOP_ID, 9);

        List<Polyline> lines = map(stopMap).getPolylines();
        // The two lines stop 9 already has plus the ten inserted ones make 12 polylines.
        assertEquals(12, lines.size());
        // Index 11 is drawn in index 0's colour, so the slot colours have started again from the
        // first.
        assertEquals(0xFFA03352, lines.get(11).getColor());
        ViewGroup labels = (ViewGroup) stopMap.findViewById(R.id.ll_labels);
        assertEquals(12, labels.getChildCount());
        // Each legend row's first child is its swatch, which carries the same slot colour as its
        // polyline.
        View swatch = ((ViewGroup) labels.getChildAt(11)).getChildAt(0);
        assertEquals(0xFFA03352, ((ColorDrawable) swatch.getBackground()).getColor());
    }

    @Test
    public void mapOptionsToggleStopMarkersAndTheLegend() throws Exception {
        AppCompatActivity stopMap = stopMap();
        GoogleMap map = map(stopMap);
        ViewGroup labels = (ViewGroup) stopMap.findViewById(R.id.ll_labels);
        MenuItem markers = item(stopMap, R.id.opt_markers);
        MenuItem legend = item(stopMap, R.id.opt_labels);

        // The first toggle adds a marker per route point, so 1 + 5 + 6 is the stop's own marker
        // plus the two routes' points; the second toggle takes them away again, leaving only the
        // stop marker.
        stopMap.onOptionsItemSelected(markers);
        assertEquals(1 + 5 + 6, map.getMarkers().size());
        stopMap.onOptionsItemSelected(markers);
        assertEquals(Arrays.asList(forDisplay("ကမ္ဘာအေး")), titles(map));

        // Toggling the legend empties the label row, and toggling it back rebuilds the labels in
        // line order.
        assertEquals(2, labels.getChildCount());
        stopMap.onOptionsItemSelected(legend);
        assertEquals(0, labels.getChildCount());
        stopMap.onOptionsItemSelected(legend);
        assertEquals(Arrays.asList(forDisplay("လိုင်း ၂"), forDisplay("လိုင်း ၄")), Screens.texts(labels));
    }

    @Test
    public void directMapDrawsTheLineItsEndsGuideAndCount() throws Exception {
        DatabaseAdapter db = new DatabaseAdapter(Screens.app());
        DirectLine direct = null;
        for (DirectLine d : db.getDirectBusLineForRoute(db.getBusStopById(9), db.getBusStopById(10))) {
            direct = d.getBusLine().getBusLineId() == 2 ? d : direct;
        }
        // The extra key is a literal string, so it must match exactly the key the activity reads.
        Intent intent = new Intent(Screens.app(), DirectMapActivity.class)
                .putExtra("DirectMapActivity.EXTRA_DIRECT_LINE", direct);
        AppCompatActivity screen = Screens.start(DirectMapActivity.class, intent);

        GoogleMap map = map(screen);
        assertEquals(1, map.getPolylines().size());
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        assertEquals(0xFFC44139, map.getPolylines().get(0).getColor());
        // The two markers are the ride's ends, boarding stop first.
        assertEquals(Arrays.asList(forDisplay("ကမ္ဘာအေး"), forDisplay("ရန်ကင်း")), titles(map));
        View labels = screen.findViewById(R.id.ll_labels);
        // The legend holds three texts: the line label, the guide sentence and the stop count.
        assertEquals(Arrays.asList(forDisplay("လိုင်း ၂"), "Take " + forDisplay("လိုင်း ၂") + " from " + forDisplay("ကမ္ဘာအေး")
                + " to " + forDisplay("ရန်ကင်း") + ".", "၁ bus stops in all"), Screens.texts(labels));

        MenuItem legend = item(screen, R.id.opt_labels);
        // Unlike the stop map, this legend toggle hides and shows the whole view rather than
        // emptying it.
        screen.onOptionsItemSelected(legend);
        assertEquals(View.GONE, labels.getVisibility());
        screen.onOptionsItemSelected(legend);
        assertEquals(View.VISIBLE, labels.getVisibility());
    }

    /** Line 2's screen as the home list's first row opens it. */
    private static AppCompatActivity lineFromHome() throws Exception {
        MainActivity main = Screens.start(MainActivity.class);
        Screens.row((RecyclerView) main.findViewById(R.id.rv_bus_line), 0).performClick();
        return (AppCompatActivity) Screens.startNext();
    }

    /** Stop 9's map, opened from stop 9's screen as a stop row's tap opens it. */
    private static AppCompatActivity stopMap() throws Exception {
        // The extra key is passed as a literal string, which must equal the key BusStopActivity
        // reads.
        return viaMenu(open(BusStopActivity.class, "BusStopActivity.EXTRA_BUS_STOP_ID", 9), R.id.action_menu_map);
    }

    private static AppCompatActivity open(Class<? extends AppCompatActivity> screen, String key, int id) {
        return Screens.start(screen, new Intent(Screens.app(), screen).putExtra(key, id));
    }

    private static AppCompatActivity viaMenu(AppCompatActivity screen, int id) throws Exception {
        // The menu item starts the next activity, and startNext returns it as a running screen.
        screen.onOptionsItemSelected(item(screen, id));
        return (AppCompatActivity) Screens.startNext();
    }

    private static MenuItem item(Activity screen, int id) {
        // A PopupMenu supplies an empty Menu into which the activity inflates its options, giving
        // a real MenuItem to pass to onOptionsItemSelected without an action bar.
        Menu menu = new PopupMenu(screen, screen.findViewById(android.R.id.content)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static RecyclerView page(Activity line, int position) {
        ViewPager pager = (ViewPager) line.findViewById(R.id.vp_direct_transit);
        // instantiateItem returns the page's fragment, whose root view is the RecyclerView.
        return (RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row can hold more than one text, and all of them are appended in row order.
            names.addAll(Screens.texts(Screens.row(list, i)));
        }
        return names;
    }

    private static GoogleMap map(AppCompatActivity screen) {
        // The map comes from the fragment registered under R.id.map in the screen's support
        // fragment manager.
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles are collected in the order the map returns its markers.
        for (int i = 0; i < map.getMarkers().size(); i++) {
            titles.add(map.getMarkers().get(i).getTitle());
        }
        return titles;
    }
}
