/*
 * Checks SqliteHandler's options and BTS table on the Robolectric application context. Options
 * have defaults and keep one row per name however often they are set. The BTS table reads back
 * sorted by name, and addAllBts replaces its content. A lookup of an unknown name gives an empty
 * bts instead of null.
 */
package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local store's rules. */
@RunWith(RobolectricTestRunner.class)
public class SqliteHandlerTest {
    private final SqliteHandler db = new SqliteHandler(RuntimeEnvironment.getApplication());

    /**
     * Counts rows in the opzioni table directly, to prove that setting an option again updates its
     * row instead of inserting a new one.
     */
    private int optionRows(String name) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM opzioni WHERE nome=?", new String[]{name});
        int rows = c.getCount();
        c.close();
        return rows;
    }

    private List<String> all() {
        List<String> rows = new ArrayList<String>();
        for (bts b : db.getAllBts()) {
            rows.add(b.getName() + ";" + b.getLat() + ";" + b.getLon() + ";" + b.getTech());
        }
        return rows;
    }

    @Test
    public void options() {
        // Defaults for options never set: compass reads as true, and the username reads as empty
        // and as false.
        assertTrue(db.getBoolOpt("compass"));
        assertEquals("", db.getOpt("dw_username"));
        assertFalse(db.getBoolOpt("dw_username"));

        db.setOpt("compass", false);
        db.setOpt("compass", false);
        assertFalse(db.getBoolOpt("compass"));
        assertEquals(1, optionRows("compass"));

        db.setOpt("dw_password", "prima");
        // The apostrophe is stored and read back unchanged.
        db.setOpt("dw_password", "l'altra");
        assertEquals("l'altra", db.getOpt("dw_password"));
        assertEquals(1, optionRows("dw_password"));
    }

    @Test
    public void btsTable() {
        db.addBts(new bts("Vecchia", "LTE", 41.9f, 12.5f));
        List<bts> list = new ArrayList<bts>();
        list.add(new bts("Rho", "HiperLAN", 45.529f, 9.04f));
        list.add(new bts("Monza", "LTE", 45.5845f, 9.2744f));
        // Afterwards Vecchia is gone and the list comes back sorted by name.
        db.addAllBts(list);
        assertEquals(List.of("Monza;45.5845;9.2744;LTE", "Rho;45.529;9.04;HiperLAN"), all());

        bts rho = db.getBts("Rho");
        // A lookup by name fills in the name and coordinates but leaves the technology empty.
        assertEquals("Rho;45.529;9.04;", rho.getName() + ";" + rho.getLat() + ";" + rho.getLon() + ";" + rho.getTech());
        bts unknown = db.getBts("Nessuna");
        assertNull(unknown.getName());
        assertEquals(0f, unknown.getLat(), 0f);

        db.addBts(new bts("Lodi", "HiperLAN", 45.314f, 9.503f));
        assertEquals(3, db.getBtsCount());
        assertEquals("Lodi;45.314;9.503;HiperLAN", all().get(0));
        db.clearAllBts();
        assertEquals(0, db.getBtsCount());

        db.addBts(new bts("Vecchia", "LTE", 41.9f, 12.5f));
        // Even an empty list clears the table.
        db.addAllBts(new ArrayList<bts>());
        assertEquals(List.of(), all());
    }
}
