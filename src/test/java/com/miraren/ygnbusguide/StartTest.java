/*
 * Checks that starting MainActivity alone creates the bundled database file. It also checks that
 * the bus line list then shows 9 lines, with the expected line title in the first row.
 */
package com.miraren.ygnbusguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.miraren.ygnbusguide.activity.MainActivity;
import com.miraren.ygnbusguide.util.FontUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesTheBundledDatabaseAndListsItsLines() {
        MainActivity main = Screens.start(MainActivity.class);

        // The file is checked right after start, so the start itself must have created it.
        assertTrue(Screens.app().getDatabasePath("ygnbusguide.db").exists());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_bus_line);
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(FontUtil.forDisplay("လိုင်း ၂"), Screens.texts(Screens.row(list, 0)).get(0));
    }
}
