package com.miraren.ygnbusguide.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miraren.ygnbusguide.Screens;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.DirectLine;
import com.miraren.ygnbusguide.model.Route;
import com.miraren.ygnbusguide.model.RouteData;
import com.miraren.ygnbusguide.model.TwoTransitLine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    private DatabaseAdapter db;

    @Before
    public void setUp() {
        db = new DatabaseAdapter(Screens.app());
    }

    @Test
    public void directSearchCountsStopsAndWrapsColourOneLines() {
        List<DirectLine> back = db.getDirectBusLineForRoute(stop(7), stop(2));
        assertEquals(1, back.size());
        assertEquals(1, back.get(0).getBusLine().getBusLineId());
        assertEquals(3, back.get(0).getNobs());
        assertEquals(5, db.getDirectBusLineForRoute(stop(2), stop(7)).get(0).getNobs());
    }

    @Test
    public void directSearchCountsAStopThatALineRepeatsOnce() throws Exception {
        db.insertBusLines(Arrays.asList(line(10, 0), line(12, 1)));
        db.insertBusStops(10, Arrays.asList(jsonStop(3), jsonStop(32), jsonStop(3)));
        db.insertBusStops(12, Arrays.asList(jsonStop(3), jsonStop(32), jsonStop(11), jsonStop(3)));
        assertEquals(Arrays.asList(12),
                ids(db.getDirectBusLineForRoute(stop(3), stop(11)), d -> d.getBusLine().getBusLineId()));
    }

    @Test
    public void twoTransitSearchCountsEachChangeStopAndSkipsDirectPairs() {
        // The cast fails with a ClassCastException if the search returns some other element type.
        // The first trip from 20 to 26 must report counts 4 and 7 for its change stops.
        TwoTransitLine trip = (TwoTransitLine) db.getTwoTransitLinesForRoute(stop(20), stop(26)).get(0);
        assertEquals(Arrays.asList(4, 7), ids(trip.getTransitBusStops(), s -> s.getNobs()));

        // Stops 9 to 10 must yield no two-change trip at all.
        assertTrue(db.getTwoTransitLinesForRoute(stop(9), stop(10)).isEmpty());
    }

    @Test
    public void insertedLinesRoutesAndPointsReadBackInOrder() throws Exception {
        // Lines go in as 11 then 10 and come back as 10, 11. Serials 0 and 2 and the ids sort the
        // same way, so this alone doesn't show which key orders them. Only the inserted ids are
        // expected back.
        db.insertBusLines(Arrays.asList(line(11, 2), line(10, 0)));
        List<BusLine> lines = db.getAllBusLines();
        assertEquals(Arrays.asList(10, 11), ids(lines, BusLine::getBusLineId));
        assertEquals("လိုင်း 10", lines.get(0).getTitle());
        assertEquals(3, lines.get(0).getLineColor());

        // Route 18 (status 0) is expected to be left out, and 17 (serial 0) to come before 16
        // (serial 1).
        db.insertRoutes(10, Arrays.asList(route(16, 1, 1), route(17, 0, 1), route(18, 2, 0)));
        assertEquals(Arrays.asList(17, 16), ids(db.getRoutesByLineId(10), Route::getRouteId));

        // Points go in as 47 (serial 1) then 46 (serial 0) and read back as 46, 47. The longitude
        // of 46 is 96.17 + 0 * 0.01 = 96.17.
        db.insertRouteData(10, Arrays.asList(point(47, 1), point(46, 0)));
        List<RouteData> points = db.getRouteDataByLineId(10);
        assertEquals(Arrays.asList(46, 47), ids(points, RouteData::getRouteDataId));
        assertEquals(96.17f, points.get(0).getLongitude(), 1e-4f);
    }

    @Test
    public void insertedStopsKeepListOrderAndReinsertDropsOrphans() throws Exception {
        db.insertBusLines(Arrays.asList(line(10, 0), line(1, 1)));
        // Stops read back in list order 3, 32, 11, not by id.
        db.insertBusStops(10, Arrays.asList(jsonStop(3), jsonStop(32), jsonStop(11)));
        assertEquals(Arrays.asList(3, 32, 11),
                ids(db.getBusStopsByLineId(10, false), BusStop::getBusStopId));
        assertEquals(2, db.getDirectBusLineForRoute(stop(3), stop(11)).get(0).getNobs());
        assertEquals("မှတ်တိုင် 32", stop(32).getTitle());
        assertEquals(16.79f, stop(32).getLatitude(), 1e-4f);
        assertEquals(Arrays.asList(10, 1), ids(db.getBusLinesByStopId(3), BusLine::getBusLineId));

        db.insertBusStops(10, Arrays.asList(jsonStop(11), jsonStop(3)));
        assertEquals(Arrays.asList(11, 3),
                ids(db.getBusStopsByLineId(10, false), BusStop::getBusStopId));
        assertNull(stop(32));
        assertNotNull(stop(3));
    }

    @Test
    public void createDataBaseLeavesAnExistingDatabaseAlone() throws Exception {
        db.insertBusLines(Arrays.asList(line(10, 0)));
        // If this copied the bundled database over the existing one, the list would no longer be
        // just [10].
        new DatabaseHelper(Screens.app()).createDataBase();
        assertEquals(Arrays.asList(10), ids(db.getAllBusLines(), BusLine::getBusLineId));
    }

    @Test
    public void searchByNameMatchesPartOfTitleAndLeavesOutExcludedStop() {
        // Stops 11 and 12 both contain the search text. An exclusion of 0 drops neither, and 11
        // drops only stop 11.
        assertEquals(Arrays.asList(11, 12),
                ids(db.searchBusStopByName("ဥက္ကလာ", 0), BusStop::getBusStopId));
        assertEquals(Arrays.asList(12),
                ids(db.searchBusStopByName("ဥက္ကလာ", 11), BusStop::getBusStopId));
    }

    /**
     * Gives null for a stop no longer stored, as the reinsert test relies on.
     */
    private BusStop stop(int id) {
        return db.getBusStopById(id);
    }

    /**
     * Maps each element through the given getter, keeping order, so lists compare with
     * assertEquals.
     */
    private static <T> List<Integer> ids(List<? extends T> list, Function<T, Integer> id) {
        List<Integer> ids = new ArrayList<>();
        for (T item : list) {
            ids.add(id.apply(item));
        }
        return ids;
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException on the
     * missing value, and a non-String key throws a ClassCastException.
     */
    private static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /**
     * Each line has status 1 and colour 3, with a title built from its id; the ordering tests vary
     * only the serial.
     */
    private static BusLine line(int id, int serial) throws Exception {
        return new BusLine(json("bus_line_id", id, "title", "လိုင်း " + id, "sub_title", "a - b",
                "color", 3, "serial_number", serial, "status", 1));
    }

    private static Route route(int id, int serial, int status) throws Exception {
        return new Route(json("route_id", id, "bus_line_id", 10, "title", "လမ်း " + id,
                "serial_number", serial, "status", status));
    }

    /**
     * Longitude rises 0.01 per serial step, so serial 0 gives 96.17 and serial 1 gives 96.18.
     */
    private static RouteData point(int id, int serial) throws Exception {
        return new RouteData(json("route_data_id", id, "bus_line_id", 10, "latitude", 16.79,
                "longitude", 96.17 + serial * 0.01, "serial_number", serial, "status", 1));
    }

    /**
     * Every stop shares one position and parent 0; only the id and the title built from it differ.
     */
    private static BusStop jsonStop(int id) throws Exception {
        return new BusStop(json("bus_stop_id", id, "parent_id", 0, "title", "မှတ်တိုင် " + id,
                "latitude", 16.79, "longitude", 96.176, "status", 1));
    }
}
