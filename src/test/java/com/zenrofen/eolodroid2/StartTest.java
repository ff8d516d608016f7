/*
 * Checks a first launch. The ViewFlipper holds six screens, one per drawer section, and pointing
 * is shown. The app offers to download the empty BTS list. Accepting without a GPS fix ends in a
 * dialog asking to turn on GPS and retry.
 */
package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newInstallOpensOnPointingAndOffersTheBtsList() {
        MainActivity activity = Ui.start();

        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
        assertEquals(6, flipper.getChildCount());
        assertEquals(R.id.pointview, Ui.shown(activity));
        assertEquals("Puntamento - EoloDroid", activity.getSupportActionBar().getTitle().toString());
        assertEquals("La lista delle bts e' vuota.\nVuoi scaricare la lista ora?", Ui.dialogMessage());

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button before the next dialog is read.
        Ui.idle();
        assertEquals("Non posso scaricare la lista delle bts senza posizione gps. Attiva il gps, "
                + "attendi il rilevamento della posizione e ritenta.", Ui.dialogMessage());
    }
}
