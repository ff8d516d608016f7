/*
 * Gives the tests one-line user actions on MainActivity under Robolectric. Each action that runs
 * app code ends with idle, which runs what is queued on the paused main looper, so callers can
 * read the result at once. Fields are read and written as TextViews by id. Maps are read as the
 * ListView that a map fragment's view is, with one row per marker or line. Dialogs are read
 * through the latest AlertDialog shadow.
 */
package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does with the app, for the tests. */
final class Ui {
    static MainActivity start() {
        // setupActivity takes the activity through create, start and resume.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a section in the navigation drawer (position 0 is section 1). */
    static void pick(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, position, 0);
        idle();
    }

    /** The id of the screen that the ViewFlipper shows. */
    static int shown(MainActivity activity) {
        return ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getCurrentView().getId();
    }

    /** Saves DataWave credentials in section 4 (Crediti datawave). */
    static void saveCredentials(MainActivity activity, String username, String password) {
        // Position 3 opens the credentials screen, which is left showing afterwards.
        pick(activity, 3);
        type(activity, R.id.editDwU, username);
        type(activity, R.id.editDwP, password);
        click(activity, R.id.buttonSaveDwaCredits);
    }

    static void fix(MainActivity activity, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The LocationManager shadow hands the fix to the listeners the activity registered, and
        // idle then runs the UI updates that follow.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static TextView view(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    static String text(MainActivity activity, int id) {
        return view(activity, id).getText().toString();
    }

    static void type(MainActivity activity, int id, String text) {
        // Sets the text directly, without key events.
        view(activity, id).setText(text);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A map of the maps stand-in: a list with a row a marker or line. */
    static ListView map(MainActivity activity, int id) {
        // The fragment with this id must exist, or getView is called on null.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(id).getView();
    }

    static List<String> rows(ListView map) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < map.getCount(); i++) {
            rows.add(map.getItemAtPosition(i).toString());
        }
        return rows;
    }

    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** Lets background work end and its results show, for at most 10 seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Background threads run for real while the main looper stays paused. After a first idle,
        // each loop checks the condition, sleeps 20 ms and idles again to deliver posted results,
        // failing once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
