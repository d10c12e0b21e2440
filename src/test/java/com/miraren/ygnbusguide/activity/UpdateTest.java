/*
 * Runs the update, data-insert and API-client code against a local BusGuideServer, or against a
 * small fake HTTP server, by pointing the JVM's HTTP proxy properties at whichever one should
 * answer. Each test resets the client singleton and starts a fresh server on a free port, and
 * tearDown stops both servers and clears the proxy properties. The client answers asynchronously,
 * so tests wait with Screens.waitFor, either for the update button to be enabled again or for a
 * toast or listener status, before they read the database through DatabaseAdapter.
 */
package com.miraren.ygnbusguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.Screens;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.util.BusGuideAPIClient;
import com.miraren.ygnbusguide.util.BusGuideAPIClient.OnRequestFinishedListener;
import com.miraren.ygnbusguide.util.FontUtil;
import com.pitt.library.fresh.FreshDownloadView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import busguide.server.BusGuideServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private BusGuideServer server;
    private HttpServer fake;
    private DatabaseAdapter db;

    @Before
    public void setUp() throws Exception {
        // The client singleton would keep the first test's Application and write to that database.
        Field instance = BusGuideAPIClient.class.getDeclaredField("instance");
        // The field is private, so access is opened before it is cleared to null.
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the server take any free port, which is read back with getPort.
        server = BusGuideServer.start(0);
        // Client requests go through the proxy, so they reach this server whatever host they name.
        proxy(server.getPort());
        db = new DatabaseAdapter(Screens.app());
    }

    @After
    public void tearDown() {
        server.stop();
        if (fake != null) {
            fake.stop(0);
        }
        // Clearing the properties keeps later tests from sending requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void updateNowDownloadsTheServerNetworkAndFinishes() throws Exception {
        UpdateActivity update = Screens.start(UpdateActivity.class);
        // Before any update, the label shows a fixed date text passed through forDisplay.
        assertEquals(update.getString(R.string.last_full_update,
                FontUtil.forDisplay("\u1042\u1040\u1041\u1047 \u1001\u102f\u1014\u103e\u1005\u103a\u104a \u1007\u1014\u103a\u1014\u101d\u102b\u101b\u102e\u101c \u1042\u1040 \u101b\u1000\u103a\u104a \u100a\u1014\u1031 \u1049 \u1014\u102c\u101b\u102e \u1044\u1040 \u1019\u102d\u1014\u1005\u103a")),
                text(update, R.id.tv_last_full_update));
        Button button = (Button) update.findViewById(R.id.btn_update_now);

        button.performClick();
        // The button is enabled again with the finish label only once every stage has finished.
        waitForText(button, R.string.finish);

        assertEquals(10, db.getAllBusLines().size());
        assertEquals(10, db.getAllBusLines().get(0).getBusLineId());
        assertEquals(1, db.getRoutesByLineId(10).size());
        assertEquals(Arrays.asList(3, 32, 11), stopIds(10));
        assertEquals(4, db.getRouteDataByLineId(10).size());
        assertTrue(((FreshDownloadView) update.findViewById(R.id.fdv_progress)).getProgress() > 0);
        // The saved update date is read back from preferences and must show on a freshly started
        // UpdateActivity.
        String date = PreferenceManager.getDefaultSharedPreferences(Screens.app()).getString("last_update", null);
        assertEquals(update.getString(R.string.last_full_update, FontUtil.forDisplay(date)),
                text(Screens.start(UpdateActivity.class), R.id.tv_last_full_update));

        // Once it carries the finish label, the same button closes the screen.
        button.performClick();
        assertTrue(update.isFinishing());
        RecyclerView list = (RecyclerView) Screens.start(MainActivity.class).findViewById(R.id.rv_bus_line);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(FontUtil.forDisplay("လိုင်း ၁၀"), Screens.texts(Screens.row(list, 0)).get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedUpdateShowsErrorOffersTryAgainAndResumesAtTheFailedStage() throws Exception {
        int port = server.getPort();
        // The port is kept so a server can be restarted on it later, and stopping this one makes
        // the first request fail.
        server.stop();
        UpdateActivity update = Screens.start(UpdateActivity.class);
        Button button = (Button) update.findViewById(R.id.btn_update_now);

        button.performClick();
        // Back is ignored while an update is running.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        waitForText(button, R.string.try_again);
        // After a failed first stage, the bundled 9 lines are still there.
        assertEquals(0xFFF44336, ringColour(update.findViewById(R.id.fdv_progress)));
        assertEquals(9, db.getAllBusLines().size());

        // Lines arrive (only line 10), then the routes request drops.
        fake("[{\"bus_line_id\":10,\"title\":\"x\",\"sub_title\":\"y\",\"color\":3,\"serial_number\":0,\"status\":1}]");
        button.performClick();
        waitForText(button, R.string.try_again);
        // The lines stage replaced the 9 lines with the single one from the fake, and the routes
        // stage then stored nothing.
        assertEquals(1, db.getAllBusLines().size());
        assertEquals(0, db.getRoutesByLineId(10).size());

        // The real server comes back on the same port, and the proxy is pointed at it again.
        server = BusGuideServer.start(port);
        proxy(port);
        button.performClick();
        // Progress is already 1 straight after the click, so the update resumes after the finished
        // lines stage instead of starting over.
        assertEquals(1, ((FreshDownloadView) update.findViewById(R.id.fdv_progress)).getProgress());
        waitForText(button, R.string.finish);
        assertEquals("x", db.getAllBusLines().get(0).getTitle()); // lines were not fetched again
        assertEquals(1, db.getRoutesByLineId(10).size());
        assertEquals(Arrays.asList(3, 32, 11), stopIds(10));
        assertEquals(4, db.getRouteDataByLineId(10).size());
        // The ring colour after finishing differs from the one after failing, and back now closes
        // the screen.
        assertEquals(0xFF4CAF50, ringColour(update.findViewById(R.id.fdv_progress)));
        update.onBackPressed();
        assertTrue(update.isFinishing());
    }

    @Test
    public void dataInsertSendsStopLinksToTheServer() throws Exception {
        DataInsertActivity form = Screens.start(DataInsertActivity.class);
        TextView stop = (TextView) form.findViewById(R.id.edt_bus_stop_id);
        TextView lines = (TextView) form.findViewById(R.id.edt_bus_line_ids);
        Button save = (Button) form.findViewById(R.id.btn_save);

        stop.setText("2");
        // Typing a stop id fills in that stop's name from the local database.
        assertEquals(db.getBusStopById(2).getTitle(), text(form, R.id.tv_bus_stop_name));

        // The empty entry between the commas makes the input invalid: it gives a format toast and
        // no dialog is shown.
        lines.setText("12,,40");
        save.performClick();
        assertEquals("Data format error", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // This request fails on the server, and the form keeps the stop id it was given.
        lines.setText("3,99");
        save.performClick();
        Screens.waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", stop.getText().toString());

        lines.setText("3,5");
        save.performClick();
        Screens.waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // On success all three fields are cleared, so their joined text is empty.
        assertEquals("", stop.getText() + "" + lines.getText() + text(form, R.id.tv_bus_stop_name));
        BusGuideAPIClient client = BusGuideAPIClient.getInstance(Screens.app());
        assertEquals(200, call(l -> client.getBusStopsByBusLine(3, l)));
        assertEquals(Arrays.asList(5, 13, 14, 15, 2), stopIds(3));
    }

    @Test
    public void clientReportsStatusBadBodyAndDroppedConnection() throws Exception {
        BusGuideAPIClient client = BusGuideAPIClient.getInstance(Screens.app());
        // The fake serves a body that is not JSON for the line list.
        fake("not json");

        assertEquals(BusGuideAPIClient.Status.UNKNOWN_RESPONSE_FORMAT, call(client::getAllBusLine));
        // A body that cannot be parsed leaves the stored lines untouched.
        assertEquals(9, db.getAllBusLines().size());
        // The fake drops the route-data request, and that is reported as a network error.
        assertEquals(BusGuideAPIClient.Status.NETWORK_ERROR, call(l -> client.getRouteDataByBusLine(1, l)));

        fake.stop(0);
        proxy(server.getPort());
        assertEquals(404, call(l -> client.getRoutesByBusLine(99, l)));
        assertEquals(2, db.getRoutesByLineId(1).size());
    }

    /** Serves the body to GetAllBusLine and drops every other request; becomes the proxy. */
    private void fake(String lines) throws Exception {
        // Bound to the loopback interface on a free port.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // Only a path ending in GetAllBusLine gets the body; other requests are closed before
            // any headers are sent, which the client sees as a dropped connection.
            if (exchange.getRequestURI().getPath().endsWith("/GetAllBusLine")) {
                byte[] body = lines.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        fake.start();
        // From here on, requests go to the fake instead of the real server.
        proxy(fake.getAddress().getPort());
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs one client request; returns 200 on success, else the status given to onError. */
    private static int call(Consumer<OnRequestFinishedListener> request) throws Exception {
        // A one-slot array lets the anonymous listener write the result, with 0 meaning no answer
        // has arrived yet.
        final int[] status = {0};
        request.accept(new OnRequestFinishedListener() {
            @Override
            public void onSuccess() {
                status[0] = 200;
            }

            @Override
            public void onError(int statusCode) {
                status[0] = statusCode;
            }
        });
        // Blocks until either callback has stored a status.
        Screens.waitFor(() -> status[0] != 0);
        return status[0];
    }

    private static void waitForText(Button button, int text) throws Exception {
        // The button stays disabled while work runs, so becoming enabled again marks the end of a
        // run.
        Screens.waitFor(button::isEnabled);
        assertEquals(button.getContext().getString(text), button.getText().toString());
    }

    /** The colour drawn at the top of the progress view's ring. */
    private static int ringColour(View progress) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(shot));
        // The sample is taken at the horizontal centre, one twelfth of the height down.
        return shot.getPixel(progress.getWidth() / 2, progress.getHeight() / 12);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<Integer> stopIds(int line) {
        List<Integer> ids = new ArrayList<>();
        // Stop ids are collected in the order the adapter returns them for the line.
        for (BusStop stop : db.getBusStopsByLineId(line, false)) {
            ids.add(stop.getBusStopId());
        }
        return ids;
    }
}
