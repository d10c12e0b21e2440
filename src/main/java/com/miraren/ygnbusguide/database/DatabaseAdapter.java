/*
 * Stores bus network data in local SQLite tables and answers route-planning queries over it.
 * Writer methods replace all bus lines, or one line's rows, inside a transaction, and reader
 * methods map cursor rows onto model objects. Every public method takes its own connection from
 * the shared helper and closes it before returning, so no connection is held between calls. Most
 * queries rest on line-to-stop links and their per-line serial numbers, which give stop order on a
 * line, direct lines, and journeys with one or two changes of line. The stop count of a ride on
 * one line is the serial-number gap between boarding and alighting, with a wrap-around rule for
 * lines whose colour is BusLine.LineColor.BROWN.
 */
package com.miraren.ygnbusguide.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.DirectLine;
import com.miraren.ygnbusguide.model.Route;
import com.miraren.ygnbusguide.model.RouteData;
import com.miraren.ygnbusguide.model.ThreeTransitLine;
import com.miraren.ygnbusguide.model.TransitBusStop;
import com.miraren.ygnbusguide.model.TransitLine;
import com.miraren.ygnbusguide.model.TwoTransitLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for {@link SQLiteDatabase}
 */
public class DatabaseAdapter {

    /**
     * Source of the readable or writable database. Each method asks it for a connection and closes
     * that connection in its finally block, so callers need no open or close calls of their own.
     */
    private DatabaseHelper mDbHelper;

    /**
     * No database access happens here; each method obtains its connection only when it is called.
     */
    public DatabaseAdapter(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Insert or Replace of Bus Line Table
     * @param busLines List of {@link BusLine}
     */
    public void insertBusLines(List<BusLine> busLines) {
        // All writes run in one transaction. If any insert throws, endTransaction runs without
        // setTransactionSuccessful, so the delete is rolled back and the previous lines stay in
        // place.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            // Deleting previous Data from bus_line table
            db.delete("bus_line", null, null);

            // An empty list leaves the table empty after commit. With CONFLICT_REPLACE, an entry
            // that clashes on a unique key with an earlier one overwrites it, so the last
            // duplicate in the list wins.
            for (BusLine busLine : busLines) {
                ContentValues values = new ContentValues();
                values.put("bus_line_id", busLine.getBusLineId());
                values.put("title", busLine.getTitle());
                values.put("sub_title", busLine.getSubTitle());
                values.put("color", busLine.getLineColor());
                values.put("serial_number", busLine.getSerialNo());
                values.put("status", busLine.getStatus());

                db.insertWithOnConflict("bus_line", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Marks the transaction for commit. Without this call, the endTransaction in the
            // finally block would roll back the delete and every insert.
            db.setTransactionSuccessful();
        } finally {
            // endTransaction must come before close; it commits or rolls back depending on whether
            // setTransactionSuccessful was reached.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Get all Bus Lines
     * @return List of {@link BusLine}
     */
    public List<BusLine> getAllBusLines() {
        // Returns every bus line whatever its status, ordered by serial_number ascending. An empty
        // table gives an empty list, never null.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<BusLine> busLines = new ArrayList<>();

        try {
            Cursor cursor = db.query("bus_line", null, null, null, null, null,
                    "serial_number");
            // moveToFirst returns false on an empty result, so the do-while body never reads a row
            // that does not exist.
            if (cursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    // Only the id, title, subtitle and colour reach the model. serial_number is
                    // used only for sorting, and status is not read.
                    busLine.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    busLine.setSubTitle(cursor.getString(cursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(cursor.getInt(cursor.getColumnIndex("color")));

                    busLines.add(busLine);
                } while (cursor.moveToNext());
            }
            // The cursor is released inside the try, before the finally block closes the database
            // it reads from.
            cursor.close();
        } finally {
            db.close();
        }

        return busLines;
    }

    /**
     * Get {@link BusLine} by specific Color
     * @param color line color
     * @return List of {@link BusLine} in specific color
     */
    public List<BusLine> getBusLinesByColor(int color) {
        // Same row mapping as getAllBusLines, but limited to lines whose stored colour equals the
        // argument, which is bound as a selection argument. Results are still sorted by
        // serial_number.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<BusLine> busLines = new ArrayList<>();

        try {
            String selection = "color = ?";
            // Selection arguments are always passed as strings, so the int colour is converted
            // here.
            String[] args = new String[]{String.valueOf(color)};

            Cursor cursor = db.query("bus_line", null, selection, args, null, null,
                    "serial_number");
            if (cursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    busLine.setSubTitle(cursor.getString(cursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(cursor.getInt(cursor.getColumnIndex("color")));

                    busLines.add(busLine);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.close();
        }

        return busLines;
    }

    /**
     * Get {@link BusLine} by Bus Stop Id
     * @param busStopId Bus Stop Id
     * @return List of {@link BusLine}
     */
    public List<BusLine> getBusLinesByStopId(int busStopId) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<BusLine> busLines = new ArrayList<>();

        try {
            // The subquery lists every line that has a link to the stop, whatever that link's
            // status. Because IN tests each bus_line row once, a line linked to the stop twice
            // still appears once.
            String selection = "bus_line_id IN (SELECT DISTINCT bus_line_id FROM line_stop_relationship WHERE bus_stop_id = ?)";
            String[] args = new String[]{String.valueOf(busStopId)};

            Cursor cursor = db.query("bus_line", null, selection, args, null, null,
                    "serial_number");
            if (cursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    busLine.setSubTitle(cursor.getString(cursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(cursor.getInt(cursor.getColumnIndex("color")));

                    busLines.add(busLine);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.close();
        }

        return busLines;
    }

    /**
     * Get {@link BusLine} by specific Line Id
     * @param busLineId {@link BusLine} Id
     * @return {@link BusLine}
     */
    public BusLine getBusLineById(int busLineId) {

        // Stays null when no row matches, so callers must handle a null result. If several rows
        // matched, only the first is mapped.
        BusLine busLine = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "bus_line_id = ?";
        String[] args = new String[]{String.valueOf(busLineId)};

        try {
            // No orderBy is given, because at most one row is mapped.
            Cursor cursor = db.query("bus_line", null, selection, args, null, null, null);
            if (cursor.moveToFirst()) {
                busLine = new BusLine();
                busLine.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                busLine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                busLine.setSubTitle(cursor.getString(cursor.getColumnIndex("sub_title")));
                busLine.setLineColor(cursor.getInt(cursor.getColumnIndex("color")));
            }
            cursor.close();
        } finally {
            db.close();
        }

        return busLine;
    }

    /**
     * Insert or Replace Route Table by specific Bus Line
     * @param busLineId Bus Line ID
     * @param routes List of {@link Route}
     */
    public void insertRoutes(int busLineId, List<Route> routes) {

        // The per-line delete and the inserts form one unit; a failure part way restores the
        // line's previous routes.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();

        try {

            // Deleting previous Data from route table
            String[] args = new String[]{String.valueOf(busLineId)};
            // Rows are deleted by the busLineId argument but written with each Route's own
            // getBusLineId. The replacement is therefore complete only when every route in the
            // list carries that same line id.
            db.delete("route", "bus_line_id = ?", args);

            for (Route route : routes) {
                ContentValues values = new ContentValues();
                values.put("route_id", route.getRouteId());
                values.put("bus_line_id", route.getBusLineId());
                values.put("title", route.getTitle());
                values.put("serial_number", route.getSerialNo());
                values.put("status", route.getStatus());

                // Conflicting rows are replaced rather than rejected. Reinserting an existing
                // route_id overwrites that row, even when it belongs to another line.
                db.insertWithOnConflict("route", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Get List of {@link Route} by Bus Line ID
     * @param busLineId Bus Line ID
     * @return List of {@link Route}
     */
    public List<Route> getRoutesByLineId(int busLineId) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<Route> routes = new ArrayList<>();

        // Only active routes (status 1) are returned, ordered by serial_number. Serial number and
        // status are not copied onto the Route objects.
        String selection = "bus_line_id = ? AND status = 1";
        String[] args = new String[]{String.valueOf(busLineId)};

        try {
            Cursor cursor = db.query("route", null, selection, args, null, null,
                    "serial_number");
            if (cursor.moveToFirst()) {
                do {
                    Route route = new Route();
                    route.setRouteId(cursor.getInt(cursor.getColumnIndex("route_id")));
                    route.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                    route.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                    routes.add(route);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } finally {
            db.close();
        }

        return routes;
    }


    /**  Bus stops  **/

    public void insertBusStops(int busLineId, List<BusStop> busStops) {
        // One transaction covers the link delete, the purge of unlinked stops and all inserts, so
        // a failure restores both tables together.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            // Deleting previous data of relationship table
            String[] args = new String[]{String.valueOf(busLineId)};
            // Dropping this line's links first matters for the next statement. Stops that only
            // this line used become unlinked and are purged, while stops linked to other lines
            // survive.
            db.delete("line_stop_relationship", "bus_line_id = ?", args);

            // Deleting previous data of stops which are not associated with line stop relationship table
            String DELETE_BUS_STOP = "DELETE FROM bus_stop WHERE bus_stop_id IN (" +
                        "SELECT bus_stop_id FROM (" +
                            "SELECT bus_stop.*, line_stop_relationship.line_stop_relationship_id AS relationship_id" +
                                " FROM bus_stop LEFT JOIN line_stop_relationship" +
                                " ON line_stop_relationship.bus_stop_id = bus_stop.bus_stop_id" +
                    ") WHERE relationship_id IS NULL" +
                    ");";
            db.execSQL(DELETE_BUS_STOP);

            // The list index, not a model field, becomes the link's serial_number, so stops on the
            // line are numbered 0, 1, 2 and so on in list order. The stop-count queries measure
            // gaps between these numbers.
            for (int i = 0; i < busStops.size(); i++) {
                BusStop busStop = busStops.get(i);

                // Inserting bus stop
                ContentValues stopValues = new ContentValues();
                stopValues.put("bus_stop_id", busStop.getBusStopId());
                stopValues.put("parent_id", busStop.getParentId());
                stopValues.put("title", busStop.getTitle());
                stopValues.put("latitude", busStop.getLatitude());
                stopValues.put("longitude", busStop.getLongitude());
                stopValues.put("status", busStop.getStatus());

                // On a key clash the existing stop row is replaced. The most recent load of any
                // line that lists the stop therefore decides its title, position and status.
                db.insertWithOnConflict("bus_stop", null, stopValues,
                        SQLiteDatabase.CONFLICT_REPLACE);

                // Inserting bus stop line relationship
                ContentValues relValues = new ContentValues();
                relValues.put("bus_line_id", busLineId);
                relValues.put("bus_stop_id", busStop.getBusStopId());
                relValues.put("serial_number", i);
                // New links are always active (status 1), whatever the stop's own status. A stop
                // listed twice on the line gets two links with different serial numbers.
                relValues.put("status", 1);

                // This is a plain insert: when a constraint fails, SQLiteDatabase.insert returns
                // -1 instead of throwing, so that link is skipped and the transaction still
                // commits.
                db.insert("line_stop_relationship", null, relValues);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Get Bus Stops of a Bus Line
     * @param busLineId Bus Line Id
     * @param isOrderByName Order By Bus Stop Name
     * @return List of {@link BusStop}
     */
    public List<BusStop> getBusStopsByLineId(int busLineId, boolean isOrderByName) {
        // Returns the active stops of one line in either of two orders. A stop linked twice to the
        // line appears twice in line order but only once in name order, because IN tests each
        // bus_stop row once.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<BusStop> busStops = new ArrayList<>();

        String table;
        String orderBy;
        String selection;
        String[] args;

        // When ordering by name, the relationship serial order is lost. Both forms filter both
        // statuses; the joined form keeps line order.
        if (isOrderByName) {
            table = "bus_stop";
            orderBy = "title";
            // Both statuses are checked here too: the stop row's status outside the subquery and
            // the link's status inside it.
            selection = "status = 1 AND bus_stop_id IN (SELECT bus_stop_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_line_id = ?)";
            args = new String[]{String.valueOf(busLineId)};
        } else {
            // With a null projection, the joined form returns the columns of both tables, so
            // bus_stop_id and status each exist twice. The join condition makes the two ids equal
            // and the filters make both statuses 1, so whichever column getColumnIndex picks gives
            // the same value.
            table = "bus_stop, line_stop_relationship";
            orderBy = "line_stop_relationship.serial_number";
            selection = "line_stop_relationship.bus_line_id = ? AND " +
                    "bus_stop.bus_stop_id = line_stop_relationship.bus_stop_id AND " +
                    "bus_stop.status = 1 AND " +
                    "line_stop_relationship.status = 1";

            args = new String[]{String.valueOf(busLineId)};
        }

        try {
            // Both branches share this query call; only the table, selection and order differ.
            Cursor cursor = db.query(table, null,
                    selection, args, null, null, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    BusStop busStop = new BusStop();
                    busStop.setBusStopId(cursor.getInt(cursor.getColumnIndex("bus_stop_id")));
                    busStop.setParentId(cursor.getInt(cursor.getColumnIndex("parent_id")));
                    busStop.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    busStop.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
                    busStop.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
                    busStop.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                    busStops.add(busStop);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } finally {
            db.close();
        }

        return busStops;
    }

    /**
     * Search Bus Stop by Name
     * @param busStopName Bus Stop Name
     * @param excludeId Id of the Bus Stop to leave out
     * @return List of matching {@link BusStop}
     */
    public List<BusStop> searchBusStopByName(String busStopName, int excludeId) {
        // Matches any stop whose title contains the text, sorted by title, with no status filter.
        // Because the wildcards are added here, a % or _ inside the argument also acts as a
        // wildcard. An empty string matches every stop with a non-null title. SQLite's LIKE
        // ignores case only for ASCII letters.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<BusStop> busStops = new ArrayList<>();

        String selection = "title LIKE ? AND bus_stop_id <> ?";
        // The id is excluded with <>, so a stop with that id never appears, even when its title
        // matches.
        String[] args = new String[]{"%"+busStopName+"%", String.valueOf(excludeId)};
        try {
            Cursor cursor = db.query("bus_stop", null, selection, args,
                    null, null, "title");
            if (cursor.moveToFirst()) {
                do {
                    BusStop busStop = new BusStop();
                    busStop.setBusStopId(cursor.getInt(cursor.getColumnIndex("bus_stop_id")));
                    busStop.setParentId(cursor.getInt(cursor.getColumnIndex("parent_id")));
                    busStop.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    busStop.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
                    busStop.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
                    busStop.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                    busStops.add(busStop);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } finally {
            db.close();
        }

        return busStops;
    }

    /**
     *  Get Bus Stop by Bus Stop Id
     * @param busStopId Bus Stop Id
     * @return {@link BusStop}, or null if not found
     */
    public BusStop getBusStopById(int busStopId) {
        // Returns null when the id is unknown. There is no status filter, so an inactive stop is
        // still returned.
        BusStop busStop = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "bus_stop_id = ?";
        String[] args = new String[]{String.valueOf(busStopId)};

        try {
            // Only the first matching row is mapped.
            Cursor cursor = db.query("bus_stop", null, selection, args, null, null, null);
            if (cursor.moveToFirst()) {
                busStop = new BusStop();
                busStop.setBusStopId(cursor.getInt(cursor.getColumnIndex("bus_stop_id")));
                busStop.setParentId(cursor.getInt(cursor.getColumnIndex("parent_id")));
                busStop.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                busStop.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
                busStop.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
                busStop.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            }
            cursor.close();
        } finally {
            db.close();
        }

        return busStop;
    }

    /**
     * Insert route data by specific Line
     * @param busLineId Bus Line Id
     * @param routes List of {@link RouteData}
     */
    public void insertRouteData(int busLineId, List<RouteData> routes) {
        // Same pattern as insertRoutes: rows are removed by busLineId but written with each
        // RouteData's own line id. A failure rolls back to the previous points.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();

        try {

            // Deleting previous Data from route data table
            String[] args = new String[]{String.valueOf(busLineId)};
            db.delete("route_data", "bus_line_id = ?", args);

            for (RouteData route : routes) {
                ContentValues values = new ContentValues();
                // route_data_id comes from the model, so a point with an id already stored
                // replaces that row through CONFLICT_REPLACE.
                values.put("route_data_id", route.getRouteDataId());
                values.put("bus_line_id", route.getBusLineId());
                values.put("latitude", route.getLatitude());
                values.put("longitude", route.getLongitude());
                values.put("serial_number", route.getSerialNo());
                values.put("status", route.getStatus());

                db.insertWithOnConflict("route_data", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
    }


    /**
     * Get List of Route Data by Bus Line Id
     * @param busLineId Bus Line Id
     * @return List of {@link RouteData}
     */
    public List<RouteData> getRouteDataByLineId(int busLineId) {

        // Returns all points for the line in serial_number order, with no status filter. Neither
        // serial number nor status is copied onto the objects.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<RouteData> routes = new ArrayList<>();

        String selection = "bus_line_id = ?";
        String[] args = new String[]{String.valueOf(busLineId)};

        try {
            Cursor cursor = db.query("route_data", null, selection, args, null, null,
                    "serial_number");
            if (cursor.moveToFirst()) {
                do {
                    RouteData route = new RouteData();
                    route.setRouteDataId(cursor.getInt(cursor.getColumnIndex("route_data_id")));
                    route.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                    route.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
                    route.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));

                    routes.add(route);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.close();
        }

        return routes;
    }

    /**
     * Get Direct Bus Line for Route
     *  1. Get list of direct Bus Line by From Bus Stop Id and To Bus Stop Id
     *  2. Get No of Bus Stops from List of #1
     * @param fromBusStop Bus Stop
     * @param toBusStop Bus Stop
     * @return List of {@link DirectLine}
     */
    public List<DirectLine> getDirectBusLineForRoute(BusStop fromBusStop, BusStop toBusStop) {

        // Builds one DirectLine for each line serving both stops, each carrying the stop count of
        // the ride between them. No orderBy is given, so the order of the lines is whatever the
        // database returns.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<DirectLine> directLines = new ArrayList<>();

        // Diagnostic output, written at error level on every call.
        Log.e("Direct", "From - " +fromBusStop.getBusStopId() + fromBusStop.getTitle());
        Log.e("Direct", "To - " +toBusStop.getBusStopId() + toBusStop.getTitle());

        // A line qualifies only when both stop ids appear on it with status 1, so the per-line
        // count of distinct stops equals 2. If from and to are the same stop, the count is 1 and
        // no line is matched. A stop that a line lists twice is counted once.
        String selection = "bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                " WHERE status = 1 AND (bus_stop_id = ? OR bus_stop_id = ?)" +
                " GROUP BY bus_line_id HAVING COUNT(DISTINCT bus_stop_id) = 2)";
        // The origin id fills the first placeholder and the destination id the second; the match
        // itself does not depend on their order.
        String[] args = new String[]{String.valueOf(fromBusStop.getBusStopId()),
                String.valueOf(toBusStop.getBusStopId())};

        try {
            Cursor cursor = db.query("bus_line", null, selection, args, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    DirectLine directLine = new DirectLine();
                    directLine.setFromBusStop(fromBusStop);
                    directLine.setToBusStop(toBusStop);

                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(cursor.getInt(cursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    busLine.setSubTitle(cursor.getString(cursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(cursor.getInt(cursor.getColumnIndex("color")));
                    directLine.setBusLine(busLine);

                    // One aggregate row per call. d1 holds the boarding stop's serial numbers on
                    // this line, d2 the alighting stop's, and d3 every stop link of the line.
                    // count is the number of distinct stops on the line, ignoring link status;
                    // diff is the alighting serial minus the boarding serial. A stop linked twice
                    // gives several cross-join rows, and diff then comes from one of them.
                    String SELECT_BUS_SERIAL_NUMBER = "SELECT count(DISTINCT d3.bus_stop_id) AS count, " +
                            "(d2.serial_number - d1.serial_number) AS diff " +
                            "FROM " +
                            "(SELECT serial_number FROM line_stop_relationship" +
                            " WHERE bus_line_id = ? AND bus_stop_id = ?) d1 " +
                            "CROSS JOIN " +
                            "(SELECT serial_number FROM line_stop_relationship" +
                            " WHERE bus_line_id = ? AND bus_stop_id = ?) d2 " +
                            "CROSS JOIN " +
                            "(SELECT bus_stop_id FROM line_stop_relationship" +
                            " WHERE bus_line_id = ?) d3;";

                    // The arguments fill the five placeholders in order: line, boarding stop,
                    // line, alighting stop, line.
                    String[] fromArgs = new String[]{String.valueOf(busLine.getBusLineId()),
                            String.valueOf(fromBusStop.getBusStopId()),
                            String.valueOf(busLine.getBusLineId()),
                            String.valueOf(toBusStop.getBusStopId()),
                            String.valueOf(busLine.getBusLineId())
                    };
                    Cursor fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, fromArgs);
                    // An aggregate query without GROUP BY returns a row even when the joins match
                    // nothing, so this branch runs for every line.
                    if (fromCursor.moveToFirst()) {
                        int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                        // Color 1 lines wrap around when going backwards
                        if (diff < 0 && busLine.getLineColor() == BusLine.LineColor.BROWN) {
                            int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                            // Example: boarding serial 8, alighting serial 3, on a line with 20
                            // distinct stops, gives diff -5. A BROWN line then counts 20 + -5 = 15
                            // stops travelled onward round the loop, while any other colour counts
                            // |-5| = 5.
                            directLine.setNobs(count + diff);
                        } else {
                            // A forward ride, or any ride on a non-BROWN line, counts the plain
                            // gap: serial 3 to serial 8 is 5 stops.
                            directLine.setNobs(Math.abs(diff));
                        }
                    }

                    directLines.add(directLine);

                    fromCursor.close();
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.close();
        }

        return directLines;
    }


    /**
     * Finds journeys with one change of line: a first line through the origin, a different last
     * line through the destination, and every stop they share where the rider can change. Lines
     * serving both stops are removed from both sides. An empty list is returned as soon as either
     * side has no candidate. Each result holds its transfer stops, each carrying its own total
     * stop count.
     */
    public List<TransitLine> getTwoTransitLinesForRoute(BusStop fromBusStop, BusStop toBusStop) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        List<TransitLine> transitLines = new ArrayList<>();

        try {
            // First lines are those with an active link at the origin, minus any line whose active
            // links cover both origin and destination. The arguments are, in order: origin,
            // origin, destination.
            String selection = "bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_stop_id = ?" +
                    ") AND bus_line_id NOT IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND (bus_stop_id = ? OR bus_stop_id = ?" +
                    ") GROUP BY bus_line_id HAVING COUNT(DISTINCT bus_stop_id) = 2)";
            String[] args = new String[] {String.valueOf(fromBusStop.getBusStopId()),
                    String.valueOf(fromBusStop.getBusStopId()), String.valueOf(toBusStop.getBusStopId())};

            // First Bus Lines
            List<BusLine> firstBusLines = new ArrayList<>();

            Cursor firstCursor = db.query("bus_line", null, selection, args, null, null, null);
            Log.e("Two Transit", "first lines - " +firstCursor.getCount());
            if (firstCursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(firstCursor.getInt(firstCursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(firstCursor.getString(firstCursor.getColumnIndex("title")));
                    busLine.setSubTitle(firstCursor.getString(firstCursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(firstCursor.getInt(firstCursor.getColumnIndex("color")));

                    firstBusLines.add(busLine);
                } while (firstCursor.moveToNext());
            } else {
                firstCursor.close();
                // The empty case returns before any later query runs; the finally block still
                // closes the database.
                return transitLines;
            }
            firstCursor.close();


            String firstBusIds = "";
            for (int i = 0; i < firstBusLines.size(); i++) {
                firstBusIds = firstBusIds + firstBusLines.get(i).getBusLineId();
                if (i < firstBusLines.size()-1) {
                    firstBusIds = firstBusIds + ",";
                }
            }

            // Last Bus Lines
            List<BusLine> lastBusLines = new ArrayList<>();

            // Last lines must have an active link at the destination, must not be direct, and must
            // link to at least one stop that some first line serves actively. That last test
            // ignores the status of the last line's own link at the shared stop.
            String secondSelection = "bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_stop_id = ?" +
                    ") AND bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE bus_stop_id IN (" +
                    "SELECT bus_stop_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_line_id IN (" +
                    firstBusIds + ")" +
                    ")" +
                    ")" +
                    " AND bus_line_id NOT IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND (bus_stop_id = ? OR bus_stop_id = ?" +
                    ") GROUP BY bus_line_id HAVING COUNT(DISTINCT bus_stop_id) = 2)";

            // The arguments are, in order: destination, origin, destination.
            String[] secondArgs = new String[] {String.valueOf(toBusStop.getBusStopId()),
                    String.valueOf(fromBusStop.getBusStopId()), String.valueOf(toBusStop.getBusStopId())};

            Cursor lastCursor = db.query("bus_line", null, secondSelection, secondArgs, null, null, null);
            // The logged text appends the id list straight after the count.
            Log.e("Two Transit", "second lines - " +lastCursor.getCount()+firstBusIds);

            if (lastCursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(lastCursor.getInt(lastCursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(lastCursor.getString(lastCursor.getColumnIndex("title")));
                    busLine.setSubTitle(lastCursor.getString(lastCursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(lastCursor.getInt(lastCursor.getColumnIndex("color")));

                    lastBusLines.add(busLine);
                } while (lastCursor.moveToNext());
            } else {
                lastCursor.close();
                // No last line means no journey with one change of line, so the empty list is
                // returned.
                return transitLines;
            }
            lastCursor.close();

            // Two Lines transit should be have different two bus
            // Make sure Two Bus line have same Bus Stop

            String BUS_STOP_SELECTION = "bus_stop_id IN (SELECT bus_stop_id from line_stop_relationship" +
                    " where status = 1 AND (bus_line_id = ? OR bus_line_id = ?)" +
                    " GROUP BY bus_stop_id HAVING count(DISTINCT bus_line_id) = 2)";
            // Every first/last pair is tried. Cost grows with the pairs: one shared-stop query per
            // pair, plus two stop-count queries for each shared stop.
            for (BusLine firstBus : firstBusLines) {
                for (BusLine lastBus : lastBusLines) {
                    if (firstBus.getBusLineId() != lastBus.getBusLineId()) {
                        Log.e("TwoTransitLine", "First Bus Line - " + firstBus.getTitle());
                        Log.e("TwoTransitLine", "Last Bus Line - " + lastBus.getTitle());
                        String[] busStopArgs = new String[]{String.valueOf(firstBus.getBusLineId()),
                                String.valueOf(lastBus.getBusLineId())};
                        // Keeps the stops where both lines have an active link. Grouping by stop
                        // and requiring two distinct line ids drops stops served by only one of
                        // the two lines, even when that line lists them twice.
                        Cursor busStopCursor = db.query("bus_stop", null, BUS_STOP_SELECTION,
                                busStopArgs, null, null, null);
                        if (busStopCursor.moveToFirst()) {
                            List<TransitBusStop> busStops = new ArrayList<>();
                            do {
                                TransitBusStop transitBusStop = new TransitBusStop();
                                transitBusStop.setBusStopId(busStopCursor.getInt(busStopCursor.getColumnIndex("bus_stop_id")));
                                transitBusStop.setParentId(busStopCursor.getInt(busStopCursor.getColumnIndex("parent_id")));
                                transitBusStop.setTitle(busStopCursor.getString(busStopCursor.getColumnIndex("title")));
                                transitBusStop.setLatitude(busStopCursor.getFloat(busStopCursor.getColumnIndex("latitude")));
                                transitBusStop.setLongitude(busStopCursor.getFloat(busStopCursor.getColumnIndex("longitude")));
                                transitBusStop.setStatus(busStopCursor.getInt(busStopCursor.getColumnIndex("status")));

                                // The origin and destination are never offered as transfer points,
                                // even when both lines pass through one of them.
                                if (transitBusStop.getBusStopId() != fromBusStop.getBusStopId() &&
                                        transitBusStop.getBusStopId() != toBusStop.getBusStopId()) {
                                    Log.e("TwoTransitLine", "Bus Stop - " + transitBusStop.getTitle());
                                    // Total for this transfer stop: stops ridden on the first line
                                    // from the origin to here, plus stops on the last line from
                                    // here to the destination. Each leg uses the BROWN wrap rule.
                                    // Example: origin serial 2 and transfer serial 6 on the first
                                    // line give 4; transfer serial 10 and destination serial 4 on
                                    // a non-BROWN last line give 6; nobs is 10.
                                    int nobs = 0;
                                    String SELECT_BUS_SERIAL_NUMBER = "SELECT count(DISTINCT d3.bus_stop_id) AS count, " +
                                            "(d2.serial_number - d1.serial_number) AS diff " +
                                            "FROM " +
                                            "(SELECT serial_number FROM line_stop_relationship" +
                                            " WHERE bus_line_id = ? AND bus_stop_id = ?) d1 " +
                                            "CROSS JOIN " +
                                            "(SELECT serial_number FROM line_stop_relationship" +
                                            " WHERE bus_line_id = ? AND bus_stop_id = ?) d2 " +
                                            "CROSS JOIN " +
                                            "(SELECT bus_stop_id FROM line_stop_relationship" +
                                            " WHERE bus_line_id = ?) d3;";

                                    // Leg one on the first line: the origin is the boarding stop
                                    // and the transfer stop is the alighting stop.
                                    String[] fromArgs = new String[] {String.valueOf(firstBus.getBusLineId()),
                                            String.valueOf(fromBusStop.getBusStopId()),
                                            String.valueOf(firstBus.getBusLineId()),
                                            String.valueOf(transitBusStop.getBusStopId()),
                                            String.valueOf(firstBus.getBusLineId())
                                    };
                                    Cursor fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, fromArgs);
                                    if (fromCursor.moveToFirst()) {
                                        int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                                        if (diff < 0 && firstBus.getLineColor() == BusLine.LineColor.BROWN) {
                                            int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                                            nobs = nobs + count + diff;
                                        } else {
                                            nobs = nobs + Math.abs(diff);
                                        }
                                    }

                                    fromCursor.close();

                                    // Leg two on the last line: the transfer stop is the boarding
                                    // stop and the destination is the alighting stop.
                                    String[] toArgs = new String[] {String.valueOf(lastBus.getBusLineId()),
                                            String.valueOf(transitBusStop.getBusStopId()),
                                            String.valueOf(lastBus.getBusLineId()),
                                            String.valueOf(toBusStop.getBusStopId()),
                                            String.valueOf(lastBus.getBusLineId())
                                    };
                                    Cursor toCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, toArgs);
                                    if (toCursor.moveToFirst()) {
                                        int diff = toCursor.getInt(toCursor.getColumnIndex("diff"));
                                        if (diff < 0 && lastBus.getLineColor() == BusLine.LineColor.BROWN) {
                                            int count = toCursor.getInt(toCursor.getColumnIndex("count"));
                                            nobs = nobs + count + diff;
                                        } else {
                                            nobs = nobs + Math.abs(diff);
                                        }
                                    }

                                    toCursor.close();

                                    transitBusStop.setNobs(nobs);

                                    busStops.add(transitBusStop);
                                }
                            } while (busStopCursor.moveToNext());

                            // A pair yields a result only when at least one shared stop other than
                            // the two endpoints remains. Type 1 marks a journey on two lines.
                            if (busStops.size() > 0) {
                                TwoTransitLine transit = new TwoTransitLine();
                                transit.setFromBusStop(fromBusStop);
                                transit.setToBusStop(toBusStop);
                                transit.setTransitBusStops(busStops);
                                transit.setFirstBusLine(firstBus);
                                transit.setLastBusLine(lastBus);
                                transit.setType(1);

                                transitLines.add(transit);

                            }
                        }
                        // The shared-stop cursor is closed on both paths, whether or not it had
                        // rows.
                        busStopCursor.close();
                    }
                }
            }

        } finally {
            db.close();
        }

        return transitLines;
    }

    /**
     * Finds journeys with two changes: a first line from the origin, a middle line, and a last
     * line to the destination. Last lines may share no stop with any first line, so journeys
     * needing only one change are not repeated here. For each first/last pair it finds middle
     * lines, the stops where a rider can change onto and off them, and the smallest total stop
     * count over those stop pairs. At most five journeys are returned.
     */
    public List<TransitLine> getThreeTransitLinesForRoute(BusStop fromBusStop, BusStop toBusStop) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<TransitLine> transitLines = new ArrayList<>();

        try {
            String selection = "bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_stop_id = ?" +
                    ") AND bus_line_id NOT IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND (bus_stop_id = ? OR bus_stop_id = ?" +
                    ") GROUP BY bus_line_id HAVING COUNT(DISTINCT bus_stop_id) = 2)";
            // Same first-line rule as the one-change search; the arguments are, in order: origin,
            // origin, destination.
            String[] args = new String[] {String.valueOf(fromBusStop.getBusStopId()),
                    String.valueOf(fromBusStop.getBusStopId()),
                    String.valueOf(toBusStop.getBusStopId())};

            // First Bus Lines

            List<BusLine> firstBusLines = new ArrayList<>();
            Cursor firstCursor = db.query("bus_line", null, selection, args, null, null, null);
            if (firstCursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(firstCursor.getInt(firstCursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(firstCursor.getString(firstCursor.getColumnIndex("title")));
                    busLine.setSubTitle(firstCursor.getString(firstCursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(firstCursor.getInt(firstCursor.getColumnIndex("color")));

                    firstBusLines.add(busLine);
                } while (firstCursor.moveToNext());
            } else {
                firstCursor.close();
                return transitLines;
            }

            firstCursor.close();

            // Comma-joined first line ids for the literal IN list, for example "4,9,12". The list
            // is never empty, since the empty case has already returned.
            String firstBusIds = "";
            for (int i = 0; i < firstBusLines.size(); i++) {
                firstBusIds = firstBusIds + firstBusLines.get(i).getBusLineId();
                if (i < firstBusLines.size()-1) {
                    firstBusIds = firstBusIds + ",";
                }
            }

            // Last Bus Line
            List<BusLine> lastLines = new ArrayList<>();

            // Last lines must have an active link at the destination, must not be direct, and must
            // have no link at all, of any status, to a stop that any first line serves actively.
            String lastLineSelection = "bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_stop_id = ?" +
                    ") AND bus_line_id NOT IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE bus_stop_id IN (" +
                    "SELECT bus_stop_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND bus_line_id IN (" +
                    firstBusIds + ")" +
                    ")" +
                    ") AND bus_line_id NOT IN (SELECT bus_line_id FROM line_stop_relationship" +
                    " WHERE status = 1 AND (bus_stop_id = ? OR bus_stop_id = ?" +
                    ") GROUP BY bus_line_id HAVING COUNT(DISTINCT bus_stop_id) = 2)";
            // The arguments are, in order: destination, origin, destination.
            String[] lastArgs = new String[] {String.valueOf(toBusStop.getBusStopId()),
                    String.valueOf(fromBusStop.getBusStopId()),
                    String.valueOf(toBusStop.getBusStopId())};

            Cursor lastCursor = db.query("bus_line", null, lastLineSelection, lastArgs, null,
                    null, null);
            if (lastCursor.moveToFirst()) {
                do {
                    BusLine busLine = new BusLine();
                    busLine.setBusLineId(lastCursor.getInt(lastCursor.getColumnIndex("bus_line_id")));
                    busLine.setTitle(lastCursor.getString(lastCursor.getColumnIndex("title")));
                    busLine.setSubTitle(lastCursor.getString(lastCursor.getColumnIndex("sub_title")));
                    busLine.setLineColor(lastCursor.getInt(lastCursor.getColumnIndex("color")));

                    lastLines.add(busLine);
                } while (lastCursor.moveToNext());
            } else {
                lastCursor.close();
                // With no last line there is nothing to bridge, so the empty list is returned.
                return transitLines;
            }

            lastCursor.close();

            // A second bus line must share a stop with both the first and the last bus line

            for (BusLine firstBus : firstBusLines) {
                for (BusLine lastBus : lastLines) {

                    // Rebuilt for every first/last pair, so middle lines from one pair never carry
                    // into the next.
                    List<BusLine> secondBusLines = new ArrayList<>();

                    // Middle lines must link to a stop actively served by the first line and to a
                    // stop actively served by the last line. They must also have no active link at
                    // the origin or the destination.
                    String secondLineSelection = "bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                            " WHERE bus_stop_id IN (" +
                            "SELECT bus_stop_id FROM line_stop_relationship" +
                            " WHERE status = 1 AND bus_line_id = ?" +
                            ")" +
                            ") AND bus_line_id IN (SELECT bus_line_id FROM line_stop_relationship" +
                            " WHERE bus_stop_id IN (" +
                            "SELECT bus_stop_id FROM line_stop_relationship" +
                            " WHERE status = 1 AND bus_line_id = ?" +
                            ")" +
                            ")" +
                            " AND bus_line_id NOT IN (SELECT bus_line_id FROM line_stop_relationship" +
                            " WHERE status = 1 AND (bus_stop_id = ? OR bus_stop_id = ?" +
                            ")" + ")";

                    // The arguments are, in order: first line, last line, origin, destination.
                    String[] secondLineArgs = new String[] {String.valueOf(firstBus.getBusLineId()),
                            String.valueOf(lastBus.getBusLineId()),
                            String.valueOf(fromBusStop.getBusStopId()),
                            String.valueOf(toBusStop.getBusStopId())};

                    Cursor secondCursor = db.query("bus_line", null, secondLineSelection, secondLineArgs,
                            null, null, null);
                    if (secondCursor.moveToFirst()) {
                        do {
                            BusLine busLine = new BusLine();
                            busLine.setBusLineId(secondCursor.getInt(secondCursor.getColumnIndex("bus_line_id")));
                            busLine.setTitle(secondCursor.getString(secondCursor.getColumnIndex("title")));
                            busLine.setSubTitle(secondCursor.getString(secondCursor.getColumnIndex("sub_title")));
                            busLine.setLineColor(secondCursor.getInt(secondCursor.getColumnIndex("color")));

                            // The duplicate check compares lines with BusLine's equals.
                            if (!secondBusLines.contains(busLine)) {
                                secondBusLines.add(busLine);
                            }

                        } while (secondCursor.moveToNext());
                    }

                    secondCursor.close();

                    for (BusLine secondBus : secondBusLines) {
                        Log.e("ThreeTransitLine", "First Bus Line - " + firstBus.getTitle());
                        Log.e("ThreeTransitLine", "Second Bus Line - " + secondBus.getTitle());
                        Log.e("ThreeTransitLine", "Last Bus Line - " + lastBus.getTitle());


                        // Caps the result at five journeys. break leaves only this middle-line
                        // loop, so later first/last pairs still run their middle-line query, then
                        // break at once; the list never grows past five.
                        if (transitLines.size() == 5) {
                            break;
                        }
                        // First change point: stops that the first and middle lines both serve
                        // actively.
                        String BUS_STOP_SELECTION = "bus_stop_id IN (SELECT bus_stop_id from line_stop_relationship" +
                                " where status = 1 AND (bus_line_id = ? OR bus_line_id = ?)" +
                                " GROUP BY bus_stop_id HAVING count(DISTINCT bus_line_id) = 2)";

                        String[] firstBusLineArgs = new String[] {String.valueOf(firstBus.getBusLineId()),
                                String.valueOf(secondBus.getBusLineId())};
                        Cursor firstWayBusStopCursor = db.query("bus_stop", null, BUS_STOP_SELECTION,
                                firstBusLineArgs, null, null, null);

                        // Second change point: stops that the middle and last lines both serve
                        // actively, minus any first-change stop, so the two changes always happen
                        // at different stops. The arguments are, in order: middle, last, first,
                        // middle.
                        String SELECTION = "bus_stop_id IN (SELECT bus_stop_id from line_stop_relationship" +
                                " WHERE status = 1 AND (bus_line_id = ? OR bus_line_id = ?)" +
                                " GROUP BY bus_stop_id HAVING count(DISTINCT bus_line_id) = 2)" +
                                " AND bus_stop_id NOT IN (SELECT bus_stop_id FROM line_stop_relationship" +
                                " WHERE bus_stop_id IN (" +
                                "SELECT bus_stop_id from line_stop_relationship" +
                                " where status = 1 AND (bus_line_id = ? OR bus_line_id = ?)" +
                                " GROUP BY bus_stop_id HAVING count(DISTINCT bus_line_id) = 2)" +
                                ")";
                        String[] secondWayBusStopLineArgs = new String[] {String.valueOf(secondBus.getBusLineId()),
                                String.valueOf(lastBus.getBusLineId()),
                        String.valueOf(firstBus.getBusLineId()), String.valueOf(secondBus.getBusLineId())};
                        Cursor secondWayBusStopCursor = db.query("bus_stop", null, SELECTION,
                                secondWayBusStopLineArgs, null, null, null);

                        // Both cursors are opened before this check, so both are closed on the
                        // skip path as well.
                        if (firstWayBusStopCursor.getCount() == 0 || secondWayBusStopCursor.getCount() == 0) {
                            // Skip if there is no Bus Stop between Two Buses
                            firstWayBusStopCursor.close();
                            secondWayBusStopCursor.close();

                            continue;
                        }

                        List<TransitBusStop> firstWayBusStop = new ArrayList<>();
                        if (firstWayBusStopCursor.moveToFirst()) {
                            do {
                                TransitBusStop transitBusStop = new TransitBusStop();
                                transitBusStop.setBusStopId(firstWayBusStopCursor.getInt(firstWayBusStopCursor.getColumnIndex("bus_stop_id")));
                                transitBusStop.setParentId(firstWayBusStopCursor.getInt(firstWayBusStopCursor.getColumnIndex("parent_id")));
                                transitBusStop.setTitle(firstWayBusStopCursor.getString(firstWayBusStopCursor.getColumnIndex("title")));
                                transitBusStop.setLatitude(firstWayBusStopCursor.getFloat(firstWayBusStopCursor.getColumnIndex("latitude")));
                                transitBusStop.setLongitude(firstWayBusStopCursor.getFloat(firstWayBusStopCursor.getColumnIndex("longitude")));
                                transitBusStop.setStatus(firstWayBusStopCursor.getInt(firstWayBusStopCursor.getColumnIndex("status")));

                                // The endpoints are dropped as change points, even when the lines
                                // pass through them.
                                if (transitBusStop.getBusStopId() != fromBusStop.getBusStopId() &&
                                        transitBusStop.getBusStopId() != toBusStop.getBusStopId()) {
                                    Log.e("ThreeTransitLine", "Bus Stop - " + transitBusStop.getTitle());

                                    firstWayBusStop.add(transitBusStop);
                                }

                            } while (firstWayBusStopCursor.moveToNext());
                        }

                        firstWayBusStopCursor.close();

                        List<TransitBusStop> secondWayBusStop = new ArrayList<>();
                        if (secondWayBusStopCursor.moveToFirst()) {
                            do {
                                TransitBusStop transitBusStop = new TransitBusStop();
                                transitBusStop.setBusStopId(secondWayBusStopCursor.getInt(secondWayBusStopCursor.getColumnIndex("bus_stop_id")));
                                transitBusStop.setParentId(secondWayBusStopCursor.getInt(secondWayBusStopCursor.getColumnIndex("parent_id")));
                                transitBusStop.setTitle(secondWayBusStopCursor.getString(secondWayBusStopCursor.getColumnIndex("title")));
                                transitBusStop.setLatitude(secondWayBusStopCursor.getFloat(secondWayBusStopCursor.getColumnIndex("latitude")));
                                transitBusStop.setLongitude(secondWayBusStopCursor.getFloat(secondWayBusStopCursor.getColumnIndex("longitude")));
                                transitBusStop.setStatus(secondWayBusStopCursor.getInt(secondWayBusStopCursor.getColumnIndex("status")));

                                if (transitBusStop.getBusStopId() != fromBusStop.getBusStopId() &&
                                        transitBusStop.getBusStopId() != toBusStop.getBusStopId()) {
                                    Log.e("ThreeTransitLine", "Bus Stop - " + transitBusStop.getTitle());

                                    secondWayBusStop.add(transitBusStop);
                                }

                            } while (secondWayBusStopCursor.moveToNext());
                        }

                        secondWayBusStopCursor.close();

                        // Zero means no stop pair has been measured yet: any sum replaces it, and
                        // after that only a smaller sum does. Example: pair sums of 12, 9 and 15
                        // leave nobs at 9.
                        int nobs = 0;
                        // Get the smallest number of bus stops over all pairs of transit stops
                        if (firstWayBusStop.size() > 0 && secondWayBusStop.size() > 0) {
                            // Every first-change stop is tried against every second-change stop,
                            // with three stop-count queries per pair.
                            for (TransitBusStop firstBusStop : firstWayBusStop) {
                                for (TransitBusStop secondBusStop : secondWayBusStop) {

                                    int temp = 0;
                                    String SELECT_BUS_SERIAL_NUMBER = "SELECT count(DISTINCT d3.bus_stop_id) AS count, " +
                                            "(d2.serial_number - d1.serial_number) AS diff " +
                                            "FROM " +
                                            "(SELECT serial_number FROM line_stop_relationship" +
                                            " WHERE bus_line_id = ? AND bus_stop_id = ?) d1 " +
                                            "CROSS JOIN " +
                                            "(SELECT serial_number FROM line_stop_relationship" +
                                            " WHERE bus_line_id = ? AND bus_stop_id = ?) d2 " +
                                            "CROSS JOIN " +
                                            "(SELECT bus_stop_id FROM line_stop_relationship" +
                                            " WHERE bus_line_id = ?) d3;";

                                    // Leg one on the first line: from the origin to the
                                    // first-change stop.
                                    String[] fromArgs = new String[] {String.valueOf(firstBus.getBusLineId()),
                                            String.valueOf(fromBusStop.getBusStopId()),
                                            String.valueOf(firstBus.getBusLineId()),
                                            String.valueOf(firstBusStop.getBusStopId()),
                                            String.valueOf(firstBus.getBusLineId())
                                    };
                                    Cursor fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, fromArgs);
                                    if (fromCursor.moveToFirst()) {
                                        int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                                        if (diff < 0 && firstBus.getLineColor() == BusLine.LineColor.BROWN) {
                                            int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                                            temp = temp + count + diff;
                                        } else {
                                            temp = temp + Math.abs(diff);
                                        }
                                    }

                                    fromCursor.close();

                                    // Leg two on the middle line: from the first-change stop to
                                    // the second-change stop.
                                    String[] secondArgs = new String[] {String.valueOf(secondBus.getBusLineId()),
                                            String.valueOf(firstBusStop.getBusStopId()),
                                            String.valueOf(secondBus.getBusLineId()),
                                            String.valueOf(secondBusStop.getBusStopId()),
                                            String.valueOf(secondBus.getBusLineId())
                                    };
                                    fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, secondArgs);
                                    if (fromCursor.moveToFirst()) {
                                        int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                                        if (diff < 0 && secondBus.getLineColor() == BusLine.LineColor.BROWN) {
                                            int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                                            temp = temp + count + diff;
                                        } else {
                                            temp = temp + Math.abs(diff);
                                        }
                                    }

                                    fromCursor.close();

                                    // Leg three on the last line: from the second-change stop to
                                    // the destination.
                                    String[] toArgs = new String[] {String.valueOf(lastBus.getBusLineId()),
                                            String.valueOf(secondBusStop.getBusStopId()),
                                            String.valueOf(lastBus.getBusLineId()),
                                            String.valueOf(toBusStop.getBusStopId()),
                                            String.valueOf(lastBus.getBusLineId())
                                    };
                                    fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, toArgs);
                                    if (fromCursor.moveToFirst()) {
                                        int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                                        if (diff < 0 && lastBus.getLineColor() == BusLine.LineColor.BROWN) {
                                            int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                                            temp = temp + count + diff;
                                        } else {
                                            temp = temp + Math.abs(diff);
                                        }
                                    }

                                    fromCursor.close();
                                    if (nobs == 0 || temp < nobs) {
                                        nobs = temp;
                                    }
                                }
                            }

                            // The journey keeps every candidate change stop on both sides, not
                            // only the pair that gave the minimum nobs. Type 2 marks a journey on
                            // three lines.
                            ThreeTransitLine transit = new ThreeTransitLine();
                            transit.setFromBusStop(fromBusStop);
                            transit.setToBusStop(toBusStop);
                            transit.setFirstTransitStops(firstWayBusStop);
                            transit.setSecondTransitStops(secondWayBusStop);
                            transit.setFirstBusLine(firstBus);
                            transit.setSecondBusLine(secondBus);
                            transit.setLastBusLine(lastBus);
                            transit.setNobs(nobs);
                            transit.setType(2);

                            transitLines.add(transit);
                        }
                    }
                }
            }
        } finally {
            db.close();
        }

        return transitLines;
    }

    /**
     * Total stop count for one given journey on three lines: bus1 from the origin to firstTransit,
     * bus2 from firstTransit to secondTransit, and bus3 from secondTransit to the destination.
     * Each leg uses the serial-gap and BROWN wrap rule of the route searches. Example: legs of 3,
     * 5 and 2 stops give 10.
     */
    public int getThreeTransitTotalBusStops(BusLine bus1, BusLine bus2, BusLine bus3,
                                            BusStop fromBusStop, BusStop toBusStop, BusStop firstTransit,
                                            BusStop secondTransit) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        int totalBusStop = 0;

        try {
            String SELECT_BUS_SERIAL_NUMBER = "SELECT count(DISTINCT d3.bus_stop_id) AS count, " +
                    "(d2.serial_number - d1.serial_number) AS diff " +
                    "FROM " +
                    "(SELECT serial_number FROM line_stop_relationship" +
                    " WHERE bus_line_id = ? AND bus_stop_id = ?) d1 " +
                    "CROSS JOIN " +
                    "(SELECT serial_number FROM line_stop_relationship" +
                    " WHERE bus_line_id = ? AND bus_stop_id = ?) d2 " +
                    "CROSS JOIN " +
                    "(SELECT bus_stop_id FROM line_stop_relationship" +
                    " WHERE bus_line_id = ?) d3;";

            String[] fromArgs = new String[] {String.valueOf(bus1.getBusLineId()),
                    String.valueOf(fromBusStop.getBusStopId()),
                    String.valueOf(bus1.getBusLineId()),
                    String.valueOf(firstTransit.getBusStopId()),
                    String.valueOf(bus1.getBusLineId())
            };
            // The aggregate always yields one row, so each leg adds to the total.
            Cursor fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, fromArgs);
            if (fromCursor.moveToFirst()) {
                int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                // Example: on a BROWN bus1 with 20 stops, riding from serial 15 to serial 2 gives
                // diff -13, which adds 20 + -13 = 7 stops.
                if (diff < 0 && bus1.getLineColor() == BusLine.LineColor.BROWN) {
                    int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                    totalBusStop = totalBusStop + count + diff;
                } else {
                    totalBusStop = totalBusStop + Math.abs(diff);
                }
            }

            fromCursor.close();

            String[] secondArgs = new String[] {String.valueOf(bus2.getBusLineId()),
                    String.valueOf(firstTransit.getBusStopId()),
                    String.valueOf(bus2.getBusLineId()),
                    String.valueOf(secondTransit.getBusStopId()),
                    String.valueOf(bus2.getBusLineId())
            };
            // The cursor variable is reused for the second leg, after the first cursor has been
            // closed.
            fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, secondArgs);
            if (fromCursor.moveToFirst()) {
                int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                if (diff < 0 && bus2.getLineColor() == BusLine.LineColor.BROWN) {
                    int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                    totalBusStop = totalBusStop + count + diff;
                } else {
                    totalBusStop = totalBusStop + Math.abs(diff);
                }
            }

            fromCursor.close();

            String[] toArgs = new String[] {String.valueOf(bus3.getBusLineId()),
                    String.valueOf(secondTransit.getBusStopId()),
                    String.valueOf(bus3.getBusLineId()),
                    String.valueOf(toBusStop.getBusStopId()),
                    String.valueOf(bus3.getBusLineId())
            };
            // Third leg, closed after reading, like the other two.
            fromCursor = db.rawQuery(SELECT_BUS_SERIAL_NUMBER, toArgs);
            if (fromCursor.moveToFirst()) {
                int diff = fromCursor.getInt(fromCursor.getColumnIndex("diff"));
                if (diff < 0 && bus3.getLineColor() == BusLine.LineColor.BROWN) {
                    int count = fromCursor.getInt(fromCursor.getColumnIndex("count"));
                    totalBusStop = totalBusStop + count + diff;
                } else {
                    totalBusStop = totalBusStop + Math.abs(diff);
                }
            }

            fromCursor.close();
        } finally {
           db.close();
        }


        // Zero only when every leg measured zero; there is no separate marker for a leg whose
        // stops are missing.
        return totalBusStop;

    }
}
