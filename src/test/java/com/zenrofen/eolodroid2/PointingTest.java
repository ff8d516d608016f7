/*
 * Checks the pointing screen: filling the client position from GPS, computing azimuth and distance
 * from four coordinates, choosing a stored BTS from its list or from the BTS map, and drawing the
 * trace with a marker every 500 m. Maps are read through Ui.map as ListView rows holding markers
 * and the line. Expected distances come from the haversine helper km. expectedKmMarkers turns a
 * distance into the marker titles that kmMarkers reads back, and kmMarkers checks each one against
 * the same formula. pointAtMonza sets up the shared case: two stored BTS, Monza picked and the
 * azimuth computed.
 */
package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pointing, trace and maps. */
@RunWith(RobolectricTestRunner.class)
public class PointingTest {
    /**
     * These are float constants, as in the stored bts, so expected texts and LatLng strings carry
     * the same float rounding as the stored values.
     */
    private static final float MONZA_LAT = 45.5845f, MONZA_LON = 9.2744f;

    /**
     * Formats with six decimals and a comma separator, the form the fields show; for example, 45.2
     * becomes "45,200000".
     */
    private static String italian(double value) {
        return String.format(Locale.ITALY, "%.6f", value);
    }

    /**
     * Haversine great-circle distance in km on a sphere of radius 6371 km; from (45.4642, 9.19) to
     * Monza it gives about 14.9 km.
     */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Stores Monza and Rho, picks Monza from the list and computes from the client's position. */
    private static MainActivity pointAtMonza(String cliLat, String cliLon) {
        MainActivity activity = Ui.start();
        SqliteHandler db = new SqliteHandler(activity);
        // Rho is stored first, but the list is ordered by name, so row 0 is Monza.
        db.addBts(new bts("Rho", "HiperLAN", 45.529f, 9.04f));
        db.addBts(new bts("Monza", "LTE", MONZA_LAT, MONZA_LON));
        Ui.click(activity, R.id.select_bts_button);
        ((ListView) activity.findViewById(R.id.bts_listview)).performItemClick(null, 0, 0);
        // Runs the main-looper work posted by the item click before the fields are typed.
        Ui.idle();
        Ui.type(activity, R.id.edit_lat_cli, cliLat);
        Ui.type(activity, R.id.edit_lon_cli, cliLon);
        Ui.click(activity, R.id.button_calc_azimuth);
        return activity;
    }

    /** The "k/2 Km" markers of the trace map, each checked to stand k/2 km from the given start. */
    private static List<String> kmMarkers(MainActivity activity, double fromLat, double fromLon) {
        // Only marker rows whose title ends in " Km" count, so the line and the client and BTS
        // markers are skipped. Each counted marker must lie within 0.01 km of its title's distance
        // from the start.
        List<String> markers = new ArrayList<String>();
        ListView map = Ui.map(activity, R.id.maptrace);
        for (int i = 0; i < map.getCount(); i++) {
            Object row = map.getItemAtPosition(i);
            if (row instanceof Marker && ((Marker) row).getTitle().endsWith(" Km")) {
                String k = ((Marker) row).getTitle().replace(" Km", "");
                LatLng p = ((Marker) row).getPosition();
                assertEquals(Double.parseDouble(k), km(fromLat, fromLon, p.latitude, p.longitude), 0.01);
                markers.add(k);
            }
        }
        return markers;
    }

    /** The "k/2 Km" markers for every 500 m strictly before the given distance. */
    private static List<String> expectedKmMarkers(double distance) {
        List<String> markers = new ArrayList<String>();
        // The test is strictly less-than, so 14.9 km gives 29 titles, "0.5" to "14.5", and none at
        // 15.0. String.valueOf(k / 2.0) yields "1.0" rather than "1", matching the titles.
        for (int k = 1; k * 0.5 < distance; k++) {
            markers.add(String.valueOf(k / 2.0));
        }
        return markers;
    }

    @Test
    public void gpsFixFillsTheClientPosition() {
        MainActivity activity = Ui.start();
        // Two fixes arrive in a row: the fields keep the later one, and the toast count shows the
        // detection is announced only once.
        Ui.fix(activity, 45.123456, 9.654321);
        Ui.fix(activity, 45.2, 9.7);

        assertEquals("45,200000", Ui.text(activity, R.id.edit_lat_cli));
        assertEquals("9,700000", Ui.text(activity, R.id.edit_lon_cli));
        ImageView indicator = (ImageView) activity.findViewById(R.id.gps_image_indicator);
        assertEquals(R.drawable.gps_green, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Posizione gps rilevata", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void azimuthAndDistanceFromTheFourCoordinates() {
        MainActivity activity = Ui.start();
        // The latitude uses a decimal comma and the other fields a dot, so both separators must be
        // accepted. With the BTS longitude still empty, the calculation is refused and the result
        // stays blank.
        Ui.type(activity, R.id.edit_lat_cli, "45,4642");
        Ui.type(activity, R.id.edit_lon_cli, "9.19");
        Ui.type(activity, R.id.edit_lat_bts, "45.3140");
        Ui.click(activity, R.id.button_calc_azimuth);
        assertEquals("Mi servono tutti i dati, non lasciare dei campi vuoti!", Ui.dialogMessage());
        assertEquals("", Ui.text(activity, R.id.resultTextView));

        Ui.type(activity, R.id.edit_lon_bts, "9.5030");
        Ui.click(activity, R.id.button_calc_azimuth);

        Matcher m = Pattern.compile("Azimuth: (.+)°\nDistanza: (.+) km").matcher(Ui.text(activity, R.id.resultTextView));
        assertTrue(m.matches());
        // The expected bearing is a flat-plane angle clockwise from north, brought into 0..360 by
        // adding 360 before the modulo. Here atan2(0.313, -0.1502) gives about 115.6 degrees.
        double azimuth = (Math.toDegrees(Math.atan2(9.5030 - 9.19, 45.3140 - 45.4642)) + 360) % 360;
        assertEquals(azimuth, Double.parseDouble(m.group(1)), 0.1);
        assertEquals(km(45.4642, 9.19, 45.3140, 9.5030), Double.parseDouble(m.group(2)), 0.001);
        assertTrue(activity.findViewById(R.id.buttonTraceBts).isShown());
    }

    @Test
    public void pickingAStoredBtsFillsPointing() {
        MainActivity activity = pointAtMonza("", "");
        assertEquals(List.of("Monza", "Rho"), Ui.rows((ListView) activity.findViewById(R.id.bts_listview)));

        assertEquals(R.id.pointview, Ui.shown(activity));
        assertEquals("Monza", Ui.text(activity, R.id.textNameBts));
        assertEquals(italian(MONZA_LAT), Ui.text(activity, R.id.edit_lat_bts));
        assertEquals(italian(MONZA_LON), Ui.text(activity, R.id.edit_lon_bts));
    }

    @Test
    public void traceDrawsTheLineAndAMarkerEvery500m() {
        MainActivity activity = pointAtMonza("45,4642", "9,19");
        Ui.click(activity, R.id.buttonTraceBts);

        assertEquals(R.id.traceview, Ui.shown(activity));
        assertEquals("Puntamento > bts Monza", activity.getSupportActionBar().getTitle().toString());
        List<String> rows = Ui.rows(Ui.map(activity, R.id.maptrace));
        LatLng client = new LatLng(45.4642f, 9.19f), monza = new LatLng(MONZA_LAT, MONZA_LON);
        // The line is the first map row, so it is added before any marker. Its client end is built
        // from float literals so its text matches the parsed field values.
        assertEquals("Linea [" + client + ", " + monza + "]", rows.get(0));
        assertTrue(rows.contains("Cliente > bts Monza " + client));
        assertTrue(rows.contains("Bts Monza " + monza));
        assertEquals(expectedKmMarkers(km(45.4642, 9.19, MONZA_LAT, MONZA_LON)), kmMarkers(activity, 45.4642, 9.19));

        // With a client this far away, the app skips the 500 m markers and says so in a toast.
        MainActivity far = pointAtMonza("45,07", "7,69");
        Ui.click(far, R.id.buttonTraceBts);
        assertEquals("Distanza troppo elevata. Non verranno calcolati i marker distanziatori.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), kmMarkers(far, 45.07, 7.69));
    }

    @Test
    public void longPressRetracesFromThePressedPoint() {
        MainActivity activity = pointAtMonza("45,4642", "9,19");
        Ui.click(activity, R.id.buttonTraceBts);
        ListView map = Ui.map(activity, R.id.maptrace);
        int row = 0;
        // Marker rows print their title first, so this finds the marker 1 km along the trace.
        while (!map.getItemAtPosition(row).toString().startsWith("1.0 Km ")) {
            row++;
        }
        LatLng pressed = ((Marker) map.getItemAtPosition(row)).getPosition();

        // A long press on a marker row reaches the map's long-click listener with that marker's
        // position, which starts a new trace from there.
        map.getOnItemLongClickListener().onItemLongClick(map, null, row, 0);
        Ui.idle();

        // The new start is rounded to float, so the expected line and client marker use the
        // pressed point's float values, and the markers are measured from that point.
        LatLng start = new LatLng((float) pressed.latitude, (float) pressed.longitude);
        assertEquals("Linea [" + start + ", " + new LatLng(MONZA_LAT, MONZA_LON) + "]", Ui.rows(map).get(0));
        assertTrue(Ui.rows(map).contains("Cliente > bts Monza " + start));
        assertEquals(expectedKmMarkers(km(start.latitude, start.longitude, MONZA_LAT, MONZA_LON)),
                kmMarkers(activity, start.latitude, start.longitude));
    }

    @Test
    public void btsMapListsTheStoredBtsAndFillsPointing() {
        MainActivity activity = Ui.start();
        SqliteHandler db = new SqliteHandler(activity);
        db.addBts(new bts("Rho", "HiperLAN", 45.529f, 9.04f));
        db.addBts(new bts("Monza", "LTE", MONZA_LAT, MONZA_LON));
        Ui.fix(activity, 45.4642, 9.19);
        Ui.pick(activity, 1);

        assertEquals(R.id.mapview, Ui.shown(activity));
        ListView map = Ui.map(activity, R.id.map);
        // BTS rows come first, sorted by name and showing their technology, then the client marker
        // at the GPS fix, whose LatLng keeps the double values.
        assertEquals(List.of("Monza (LTE) " + new LatLng(MONZA_LAT, MONZA_LON), "Rho (HiperLAN) " + new LatLng(45.529f, 9.04f),
                "Cliente " + new LatLng(45.4642, 9.19)), Ui.rows(map));

        // Tapping the client marker's info window changes nothing: the map stays and no BTS name
        // is filled in.
        map.performItemClick(null, 2, 0);
        Ui.idle();
        assertEquals(R.id.mapview, Ui.shown(activity));
        assertEquals("", Ui.text(activity, R.id.textNameBts));

        // Tapping Monza's marker switches to pointing with its name and coordinates filled in.
        map.performItemClick(null, 0, 0);
        Ui.idle();
        assertEquals(R.id.pointview, Ui.shown(activity));
        assertEquals("Monza", Ui.text(activity, R.id.textNameBts));
        assertEquals(italian(MONZA_LAT), Ui.text(activity, R.id.edit_lat_bts));
        assertEquals(italian(MONZA_LON), Ui.text(activity, R.id.edit_lon_bts));
    }
}
