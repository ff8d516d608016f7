package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newInstallOpensOnPointingAndOffersTheBtsList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
        assertEquals(6, flipper.getChildCount());
        assertEquals(R.id.pointview, flipper.getCurrentView().getId());
        assertEquals("Puntamento - EoloDroid", activity.getSupportActionBar().getTitle().toString());

        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("La lista delle bts e' vuota.\nVuoi scaricare la lista ora?",
                shadowOf(ask).getMessage().toString());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog noGps = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Non posso scaricare la lista delle bts senza posizione gps. Attiva il gps, "
                + "attendi il rilevamento della posizione e ritenta.", shadowOf(noGps).getMessage().toString());
    }
}
