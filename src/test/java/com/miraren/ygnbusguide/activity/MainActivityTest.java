/*
 * Exercises the home screen in Robolectric: the line list and its colour filter, the navigation
 * drawer, the search speed dial with its call dialog, and the order in which the back key closes
 * things. Started activities are checked through the shadow application's queue of started
 * intents, read by next and target, except where Screens.startNext brings the screen up so that
 * its text can be inspected. Drawer and speed-dial changes take looper time, so settle and tap
 * advance it before asserting. One test installs a shadow so that an unpermitted call fails as it
 * would on a device.
 */
package com.miraren.ygnbusguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.Screens;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address the rate item must fall back to when no app can handle the store's own scheme.
     */
    private static final String WEB_STORE = "https://play.google.com/store/apps/details?id=com.miraren.ygnbusguide";

    @Test
    public void listShowsLinesBySerialWithTheirColoursAndTapOpensTheLine() throws Exception {
        MainActivity main = Screens.start(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_bus_line);
        DatabaseAdapter db = new DatabaseAdapter(Screens.app());
        // Line ids in the order the list shows them, which is by serial rather than by id.
        int[] ids = {2, 4, 1, 5, 3, 8, 7, 9, 6};

        assertEquals(titles(ids), shown(list));
        for (int i = 0; i < ids.length; i++) {
            // Each row's background is its line's stored colour after ColorUtil converts it to an
            // Android colour int.
            assertEquals(ColorUtil.convertToAndroidColorCode(db.getBusLineById(ids[i]).getLineColor()),
                    ((ColorDrawable) Screens.row(list, i).getBackground()).getColor());
        }
        Screens.row(list, 2).performClick();
        Activity line = Screens.startNext();
        assertEquals(BusLineActivity.class, line.getClass());
        assertEquals(titles(1).get(0), line.getTitle().toString());
    }

    @Test
    public void eachFilterOptionShowsOnlyItsColourAndRelabelsTheFilter() {
        MainActivity main = Screens.start(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_bus_line);
        TextView filter = (TextView) main.findViewById(R.id.tv_line_filter);
        int[][] options = {{R.id.tv_local_line, R.string.ft_local_line, 1},
                {R.id.tv_eastern_line, R.string.ft_eastern_line, 2, 9},
                {R.id.tv_western_line, R.string.ft_western_line, 7, 6},
                {R.id.tv_southern_line, R.string.ft_southern_line, 3},
                {R.id.tv_northern_line, R.string.ft_northern_line, 4},
                {R.id.tv_main_line, R.string.ft_main_line, 5, 8},
                {R.id.tv_all_line, R.string.ft_all_line, 2, 4, 1, 5, 3, 8, 7, 9, 6}};
        for (int[] option : options) {
            // The dialog is reopened for every option, and the all-lines option comes last, so the
            // loop ends with the full list showing again.
            filter.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(option[0]).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(main.getString(option[1]), filter.getText().toString());
            assertEquals(titles(Arrays.copyOfRange(option, 2, option.length)), shown(list));
        }
    }

    @Test
    public void drawerItemsStartWhatTheyNameAndCloseTheDrawer() throws Exception {
        MainActivity main = Screens.start(MainActivity.class);
        // INTERNET is granted before any of the drawer picks run.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.INTERNET);

        pick(main, R.id.nav_manage);
        assertEquals(UpdateActivity.class.getName(), target());
        pick(main, R.id.nav_rate);
        // checkActivities is off here, so the store-scheme intent counts as started even though no
        // app could handle it.
        assertEquals("market://details?id=com.miraren.ygnbusguide", next().getDataString());
        pick(main, R.id.nav_share);
        // Share starts an activity that is named by its class string.
        assertEquals("com.facebook.FacebookActivity", target());
        pick(main, R.id.nav_credit);
        assertShows(Screens.startNext(), CreditActivity.class, R.string.credit_info);
        pick(main, R.id.nav_about);
        assertShows(Screens.startNext(), AboutActivity.class, R.string.about_info);
    }

    @Test
    public void rateFallsBackToTheWebStoreWithoutAStoreApp() {
        MainActivity main = Screens.start(MainActivity.class);
        // With checkActivities on, starting an intent that nothing resolves fails; only the web
        // address gets a resolver, so the app has to fall back to it.
        shadowOf(Screens.app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(Screens.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE)), browser);

        pick(main, R.id.nav_rate);
        assertEquals(WEB_STORE, next().getDataString());
    }

    @Test
    public void speedDialGuideAndBusStopStartTheirScreens() {
        MainActivity main = Screens.start(MainActivity.class);
        View fab = main.findViewById(R.id.fab_search);

        // Opening the speed dial adds three labelled entries, and picking one removes them all
        // again.
        fab.performClick();
        assertEquals(Arrays.asList("Guide", "Bus stop", "Call"), Screens.texts(fab));
        tap(fab, "Guide");
        assertEquals(GetDirectionActivity.class.getName(), target());
        assertTrue(Screens.texts(fab).isEmpty());
        fab.performClick();
        tap(fab, "Bus stop");
        assertEquals(ChooseBusStopActivity.class.getName(), target());
    }

    @Test
    @Config(shadows = CallPermissionCheck.class)
    public void callDialogAsksForCallPhoneAndDialsOnlyWithTheGrant() {
        MainActivity main = Screens.start(MainActivity.class);
        View fab = main.findViewById(R.id.fab_search);
        fab.performClick();
        tap(fab, "Call");
        // The first started intent is the system permission prompt, and taking it here leaves only
        // the call for the later checks.
        next(); // the system's permission prompt
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows both numbers and asks for exactly one permission, CALL_PHONE.
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("1881", "2399881")));
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // Without the grant, the shadow's SecurityException means nothing is started, and the app
        // shows a toast instead.
        dialog.findViewById(R.id.btn_call1).performClick();
        assertNull(next());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Phone call permission needed"));

        // Once the permission is granted, the same button starts ACTION_CALL for the first number.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        dialog.findViewById(R.id.btn_call1).performClick();
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1881", call.getDataString());
    }

    @Test
    public void backClosesTheSpeedDialThenTheDrawerThenLeaves() {
        MainActivity main = Screens.start(MainActivity.class);
        View fab = main.findViewById(R.id.fab_search);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, and the speed dial is opened on top of it, so
        // back must close the speed dial first.
        drawer.openDrawer(GravityCompat.START, false);
        fab.performClick();

        // The first back closes only the speed dial, the second only the drawer, and only the
        // third finishes the activity.
        main.onBackPressed();
        settle(drawer);
        assertTrue(Screens.texts(fab).isEmpty());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Android throws SecurityException for ACTION_CALL without CALL_PHONE; Robolectric doesn't. */
    @Implements(Instrumentation.class)
    public static class CallPermissionCheck extends ShadowInstrumentation {
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            // Only ACTION_CALL intents are checked; every other start goes on to the normal
            // shadow.
            if (Intent.ACTION_CALL.equals(intent.getAction()) && who.checkSelfPermission(
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: needs CALL_PHONE");
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    /** Picks the item from the open drawer, which must then close. */
    private static void pick(MainActivity main, int itemId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the item can be picked
        // straight away.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private static Intent next() {
        // Pops the oldest intent not yet read, or null when no activity was started.
        return shadowOf(Screens.app()).getNextStartedActivity();
    }

    private static String target() {
        // Expects an intent to have been started; an empty queue here ends in a
        // NullPointerException.
        return next().getComponent().getClassName();
    }

    private static void tap(View fab, String label) {
        ArrayList<View> rows = new ArrayList<>();
        // Searches the speed dial's subtree for views carrying the label text and clicks the
        // first; idling then lets the posted result run.
        fab.findViewsWithText(rows, label, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        Screens.idle();
    }

    private static void assertShows(Activity screen, Class<?> cls, int textId) {
        assertEquals(cls, screen.getClass());
        // The screen's decor view must contain the given string somewhere among its texts.
        assertTrue(Screens.texts(screen.getWindow().getDecorView()).contains(screen.getString(textId)));
    }

    /** Ends the drawer's slide: Robolectric draws no frames by itself. */
    private static void settle(View drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing the root view runs the drawer's computeScroll, which is what steps its slide to
        // the end.
        drawer.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        Screens.idle();
    }

    private static List<String> shown(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only the first text of each row, the line title, is compared.
            titles.add(Screens.texts(Screens.row(list, i)).get(0));
        }
        return titles;
    }

    private static List<String> titles(int... ids) {
        DatabaseAdapter db = new DatabaseAdapter(Screens.app());
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            // forDisplay is applied so that the stored titles match the form the list renders.
            titles.add(FontUtil.forDisplay(db.getBusLineById(id).getTitle()));
        }
        return titles;
    }
}
