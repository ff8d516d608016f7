/*
 * Drives the app through the navigation drawer, the DataWave credentials screen, the About dialog
 * and the back button. After each step it checks which ViewFlipper child is shown and what the
 * action bar title says. Each test starts a fresh activity with Ui.start. The credentials test
 * starts a second activity to see that the saved values are loaded again.
 */
package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Drawer, credentials, About and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Checks the screen and its title together; the title is the section name followed by " -
     * EoloDroid".
     */
    private static void assertShows(MainActivity activity, int screen, String title) {
        assertEquals(screen, Ui.shown(activity));
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void drawerSectionsShowTheirScreens() {
        MainActivity activity = Ui.start();
        assertEquals(List.of("Puntamento", "Mappa", "Snr in tempo reale", "Crediti datawave", "Aggiornamento lista bts", "About"),
                Ui.rows((ListView) activity.findViewById(R.id.navigation_drawer)));

        Ui.pick(activity, 1);
        assertShows(activity, R.id.mapview, "Mappa - EoloDroid");
        // Without saved credentials, the real-time SNR section is refused with a dialog and the
        // map screen stays in place.
        Ui.pick(activity, 2);
        assertEquals("Per poter effettuare il controllo snr in tempo reale devi prima inserire le credenziali datawave.",
                Ui.dialogMessage());
        assertEquals(R.id.mapview, Ui.shown(activity));

        // Saving goes through section 3, so the credentials screen is what shows afterwards.
        Ui.saveCredentials(activity, "tecnico", "segreta");
        assertShows(activity, R.id.dwcreditsview, "Crediti datawave - EoloDroid");
        Ui.pick(activity, 2);
        assertShows(activity, R.id.snrview, "Snr in tempo reale - EoloDroid");
        Ui.pick(activity, 0);
        assertShows(activity, R.id.pointview, "Puntamento - EoloDroid");
    }

    @Test
    public void credentialsAreSavedAndShownAtTheNextStart() {
        MainActivity activity = Ui.start();
        // An empty password is rejected and nothing is stored, so dw_username still reads as the
        // empty default.
        Ui.saveCredentials(activity, "tecnico", "");
        assertEquals("Username e/o password vuote!", Ui.dialogMessage());
        assertEquals("", new SqliteHandler(activity).getOpt("dw_username"));

        Ui.saveCredentials(activity, "tecnico", "segreta");
        assertEquals("Credenziali salvate", ShadowToast.getTextOfLatestToast());

        // A new activity reads the stored pair back into the two fields.
        MainActivity again = Ui.start();
        assertEquals("tecnico", Ui.text(again, R.id.editDwU));
        assertEquals("segreta", Ui.text(again, R.id.editDwP));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = Ui.start();
        Ui.pick(activity, 5);
        // Position 5 is About, and only the first line of its message is fixed.
        assertTrue(Ui.dialogMessage().startsWith("EoloDroid 2 (v2.4.0)\n"));
    }

    @Test
    public void backReturnsToPointingThenLeavesOnASecondPress() {
        MainActivity activity = Ui.start();
        // Opens the BTS list from pointing; back must return to pointing instead of leaving the
        // app.
        Ui.click(activity, R.id.select_bts_button);
        activity.onBackPressed();
        assertShows(activity, R.id.pointview, "Puntamento - EoloDroid");

        Ui.type(activity, R.id.edit_lat_cli, "45.4642");
        Ui.type(activity, R.id.edit_lon_cli, "9.19");
        Ui.type(activity, R.id.edit_lat_bts, "45.5845");
        Ui.type(activity, R.id.edit_lon_bts, "9.2744");
        Ui.click(activity, R.id.button_calc_azimuth);
        Ui.click(activity, R.id.buttonTraceBts);
        activity.onBackPressed();
        assertShows(activity, R.id.pointview, "Puntamento - EoloDroid");

        // On the pointing screen, the first back press only warns with a toast.
        activity.onBackPressed();
        assertEquals("Premi indietro di nuovo per uscire", ShadowToast.getTextOfLatestToast().trim());
        // Advancing the main looper by two seconds lets the warning lapse. The next press then
        // warns again instead of exiting, and only the press after that finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
