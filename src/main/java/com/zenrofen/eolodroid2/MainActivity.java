/*
 * Main screen of a tool that points a client radio at a base station (bts): it computes azimuth
 * and great-circle distance from two coordinate pairs, draws the link on a map, lists or downloads
 * stored stations, and polls a remote web service for live radio figures by MAC address. Drawer
 * selections create a PlaceholderFragment whose onAttach calls onSectionAttached, which flips a
 * single ViewFlipper between panels and rebuilds the action-bar title. GPS fixes from the
 * LocationListener fill the client fields and set locationFound, which gates the station download.
 * Three AsyncTask subclasses do all network work and report back through publishProgress, sharing
 * the db, DW_URL and the coordinate fields with the activity.
 */
package com.zenrofen.eolodroid2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;

/**
 * Single activity; every panel is a child of the ViewFlipper, so navigation only changes the
 * displayed child and never starts other activities.
 */
public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Local store for the station list and for saved options such as the remote-service
     * credentials; created before super.onCreate so it is ready for any callback that fires during
     * setup.
     */
    private SqliteHandler db;

    /**
     * Holds whichever dialog was built last; each popup helper overwrites it.
     */
    private AlertDialog alert;
    /**
     * Latest GPS fix, only meaningful while locationFound is true.
     */
    private Location location;
    /**
     * Distance in km from the last azimuth calculation or long-press retrace; traceMap reads it to
     * decide whether to draw the 500 m markers.
     */
    private Double distance;
    /**
     * Action code for the "Si" button of showChoosePopup; 1 means download the station list.
     */
    private int popupExecutionId;
    /**
     * Reset to false on every onResume and set true by the first fix, so a fix from an earlier
     * session never counts.
     */
    private boolean locationFound;
    /**
     * Count of back presses inside the two-second exit window.
     */
    private int backPress = 0;
    /**
     * Section to return to on back; 0 means back goes toward exiting the app.
     */
    private int backPressAction = 0;

    /**
     * Name of the station currently chosen, used in trace marker titles and in the trace title.
     */
    private String last_bts = "";
    /**
     * Endpoint for the filtered station list; a JVM system property of the same key overrides the
     * default.
     */
    private String BTS_FILTER_URL = System.getProperty("bts_filter_url", "http://203.0.113.76/api/eolodroid/v2/bts_filter.php");
    /**
     * Base address of the remote service polled for live radio data; also overridable by system
     * property.
     */
    private String DW_URL = System.getProperty("dw_url", "https://dw.eolo.it");

    private GoogleMap map;
    private GoogleMap mapTrace;
    private ViewFlipper viewFlipper;

    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Campi delle coordinate di cliente e bts.
     */
    private EditText cliLong, cliLat, btsLat, btsLong;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Running SNR poller, kept so the button, drawer changes and onPause can stop it.
     */
    private snrAsyncLoader loader;
    /**
     * Running one-shot radio-data request, kept so onPause can stop it.
     */
    private cellDataAsyncLoader cellLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        db = new SqliteHandler(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        viewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
        // The pointing panel is shown first.
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.pointview)));//Centro su view 1

        // An empty station table prompts for a download; the download itself still needs a GPS fix
        // at the moment the user confirms.
        if (db.getBtsCount() == 0) {
            showChoosePopup("La lista delle bts e' vuota.\nVuoi scaricare la lista ora?", 1);
        }

        Button button = (Button) findViewById(R.id.select_bts_button);
        // Opens the station list panel and sets backPressAction so back returns to the pointing
        // panel.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backPressAction = 1;

                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.btsselectorview)));

                updateBtsListView();
            }
        });

        Button buttonSaveDwaCredits = (Button) findViewById(R.id.buttonSaveDwaCredits);
        buttonSaveDwaCredits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edt;

                String u, p;

                edt = (EditText) findViewById(R.id.editDwU);
                u = edt.getText().toString();

                edt = (EditText) findViewById(R.id.editDwP);
                p = edt.getText().toString();

                // Credentials are saved only when both fields are filled; otherwise nothing in the
                // db changes.
                if (!u.isEmpty() && !p.isEmpty()) {
                    db.setOpt("dw_username", u);
                    db.setOpt("dw_password", p);

                    Toast.makeText(getApplicationContext(), "Credenziali salvate", Toast.LENGTH_SHORT).show();
                } else {
                    showConfirmPopup("Username e/o password vuote!");
                }
            }
        });

        // Previously saved credentials are copied back into the edit fields so the panel shows
        // what is stored.
        String dw_name = db.getOpt("dw_username");
        String dw_pass = db.getOpt("dw_password");

        if (!dw_name.isEmpty()) {
            EditText dw_u = (EditText) findViewById(R.id.editDwU);
            dw_u.setText(dw_name.toCharArray(), 0, dw_name.length());
        }

        if (!dw_pass.isEmpty()) {
            EditText dw_p = (EditText) findViewById(R.id.editDwP);
            dw_p.setText(dw_pass.toCharArray(), 0, dw_pass.length());
        }

        locationFound = false;

        cliLong = (EditText) findViewById(R.id.edit_lon_cli);
        cliLat = (EditText) findViewById(R.id.edit_lat_cli);

        btsLong = (EditText) findViewById(R.id.edit_lon_bts);
        btsLat = (EditText) findViewById(R.id.edit_lat_bts);

        Button buttonCalcAzimuth = (Button) findViewById(R.id.button_calc_azimuth);
        // Computes bearing and distance from the bts point to the client point and shows both,
        // then reveals the trace button.
        buttonCalcAzimuth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Double azimuthDegrees;
                String s1,s2,s3,s4;

                // Commas are turned into dots because the coordinate fields are filled with
                // Locale.ITALY formatting, which writes a decimal comma that Float.valueOf would
                // reject.
                s1=btsLat.getText().toString().replace(",", ".");
                s2=cliLat.getText().toString().replace(",", ".");
                s3=btsLong.getText().toString().replace(",", ".");
                s4=cliLong.getText().toString().replace(",", ".");

                if (s1.length()==0 || s2.length()==0 || s3.length()==0 || s4.length()==0) {
                    showAlertPopup("Mi servono tutti i dati, non lasciare dei campi vuoti!");
                } else {
                    Float lat1 = Float.valueOf(s1);//Bts lat
                    Float lat2 = Float.valueOf(s2);//Cli lat

                    Float long1 = Float.valueOf(s3);//Bts long
                    Float long2 = Float.valueOf(s4);//Cli long

                    // atan alone only yields -90..90 degrees, so the quadrant tests below shift it
                    // into 0..360. Example: bts 45.0/9.0, client 45.1/9.1 gives
                    // atan(-0.1/-0.1)=45, and since lat1<lat2 and long1<long2 it becomes 225.
                    azimuthDegrees = (Math.atan((long1 - long2) / (lat1 - lat2)) * 180 / Math.PI);

                    if (lat1 < lat2 && long1 < long2) {
                        azimuthDegrees += 180;
                    } else if (lat1 < lat2 && long1 > long2) {
                        azimuthDegrees += 180;
                    } else if (lat1 > lat2 && long1 > long2) {
                        //Cosi' com' e'...

                    } else {//quasi sicuramente vero: lat1 > lat2 && long1 < long2
                        // Reached when bts latitude is above and longitude below the client: atan
                        // is negative here, and adding 360 brings it into range, e.g. -45 becomes
                        // 315.
                        azimuthDegrees += 360;
                    }

                    //Calcolo delle distanze
                    lat1 = (float) ((lat1 * 6.283) / 360);
                    // Multiplying by 6.283/360 converts degrees to radians (6.283 being about 2
                    // times pi).
                    lat2 = (float) ((lat2 * 6.283) / 360);
                    long1 = (float) ((long1 * 6.283) / 360);
                    long2 = (float) ((long2 * 6.283) / 360);

                    // Spherical law of cosines with an Earth radius of 6371 km. Example: two
                    // points on the equator one degree of longitude apart give acos(cos 0.01745) =
                    // 0.01745 rad, about 111.2 km.
                    distance = 6371 * acos(sin(lat1) * sin(lat2) + cos(lat1) * cos(lat2) * cos(long1 - long2));

                    TextView resultTxtView = (TextView) findViewById(R.id.resultTextView);

                    // Rounding times 10 then dividing by 10 keeps one decimal for the azimuth
                    // (225.04 shows as 225.0); the times 1000 pattern keeps three for the
                    // distance.
                    resultTxtView.setText("Azimuth: " + (float) Math.round(azimuthDegrees * 10) / 10.0 + "°\nDistanza: " + (float) Math.round(distance * 1000) / 1000.0 + " km");

                    Button buttonTraceBts = (Button) findViewById(R.id.buttonTraceBts);
                    // The trace button only appears after a calculation, so traceMap normally
                    // finds distance already set.
                    buttonTraceBts.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnCheckSnr = (Button) findViewById(R.id.buttonCheckMac);
        // The same button both starts and stops polling: a running loader is asked to stop,
        // otherwise a new one starts.
        btnCheckSnr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean runAgain = true;

                if (loader != null) {
                    if (loader.isSnrCheckRunning()) {
                        // stopThread only raises a flag; the background loop notices it at its
                        // next pass, so the UI is reset here without waiting.
                        loader.stopThread();

                        Button btnCheckSnr = (Button) findViewById(R.id.buttonCheckMac);
                        btnCheckSnr.setText("Controlla");

                        Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
                        btnGetRadioData.setEnabled(true);

                        runAgain = false;
                    }
                }

                if (runAgain) {
                    EditText macAddressTextEdit = (EditText) findViewById(R.id.editMac);

                    // A MAC is accepted only as exactly 12 characters, i.e. hex digits without
                    // separators; no other format check is made.
                    if (macAddressTextEdit.getText().toString().length() != 12) {
                        showConfirmPopup("Inserisci un mac corretto (lunghezza errata).");
                    } else {
                        Button btnCheckSnr = (Button) findViewById(R.id.buttonCheckMac);
                        btnCheckSnr.setText("Ferma");

                        Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
                        // Radio-data requests are disabled while polling runs, so only one kind of
                        // request hits the service at a time.
                        btnGetRadioData.setEnabled(false);

                        // Credentials are read from the db at start time; changing them later does
                        // not affect a running poller.
                        loader = (snrAsyncLoader) new snrAsyncLoader().execute(macAddressTextEdit.getText().toString(), db.getOpt("dw_username"), db.getOpt("dw_password"));
                    }
                }
            }
        });

        Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
        btnGetRadioData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText macAddressTextEdit = (EditText) findViewById(R.id.editMac);

                if (macAddressTextEdit.getText().toString().length() != 12) {
                    showConfirmPopup("Inserisci un mac corretto (lunghezza errata).");
                } else {
                    // Each click starts a new one-shot request; the reference is replaced, so only
                    // the latest one is stopped by onPause.
                    cellLoader = (cellDataAsyncLoader) new cellDataAsyncLoader().execute(macAddressTextEdit.getText().toString(), db.getOpt("dw_username"), db.getOpt("dw_password"));
                }
            }
        });

        Button btnTraceBts = (Button) findViewById(R.id.buttonTraceBts);
        btnTraceBts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Draws the link from the client coordinates in the fields; false keeps the camera
                // centered on the client.
                traceMap(Float.parseFloat(cliLat.getText().toString().replace(',', '.')), Float.parseFloat(cliLong.getText().toString().replace(',', '.')), false);
            }
        });

        // Overview map of stored stations; hybrid mode shows satellite imagery with labels.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The client marker is titled "Cliente", so any other marker is a station and
                // selecting it fills the pointing panel.
                if (!marker.getTitle().equals("Cliente")) {
                    onSectionAttached(1);

                    TextView t = (TextView) findViewById(R.id.textNameBts);

                    // Station titles are "name (tech)" as built in onSectionAttached case 2, so
                    // backslashes are stripped and everything from the last "(" is cut. Example:
                    // "Alpha (X)" becomes "Alpha".
                    String name = marker.getTitle().replace("\\", "");
                    if (name.lastIndexOf('(') >= 0) {
                        name = name.substring(0, name.lastIndexOf('(')).trim();
                    }

                    t.setText(name);
                    last_bts = name;

                    // Written with Locale.ITALY so the decimal separator matches the GPS-filled
                    // client fields.
                    btsLat.setText(String.format(Locale.ITALY, "%.6f", marker.getPosition().latitude));
                    btsLong.setText(String.format(Locale.ITALY, "%.6f", marker.getPosition().longitude));
                }
            }
        });

        mapTrace = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maptrace)).getMap();
        mapTrace.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // A long press moves the client end of the trace to the pressed point and recomputes the
        // distance.
        mapTrace.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            public void onMapLongClick(LatLng l) {
                traceMap((float) l.latitude, (float) l.longitude, true);
            }
        });
    }

    /**
     * Shows the trace panel and draws client, bts and the line between them, plus a marker every
     * 500 m when the link is shorter than 50 km. longPressed says the client point came from a map
     * press rather than from the fields.
     */
    private void traceMap(float lat, float lon, boolean longPressed) {
        backPressAction = 1;

        int dc = viewFlipper.indexOfChild(findViewById(R.id.traceview));

        // The flipper is only switched when needed, so a retrace from the trace panel itself does
        // not restart its display.
        if (viewFlipper.getDisplayedChild() != dc) {
            viewFlipper.setDisplayedChild(dc);
        }

        // Clearing first removes the previous line and all spacing markers before redrawing.
        mapTrace.clear();

        LatLng client = new LatLng(lat, lon);
        // Reads the bts point back from the Italian-formatted fields, swapping the comma for a
        // dot.
        LatLng bts = new LatLng(Float.parseFloat(btsLat.getText().toString().replace(',', '.')), Float.parseFloat(btsLong.getText().toString().replace(',', '.')));

        // Geodesic drawing makes the line follow the Earth's curvature rather than a flat straight
        // line.
        mapTrace.addPolyline(new PolylineOptions().add(client, bts).width(3f).color(Color.RED).geodesic(true));

        if (longPressed) {
            // After a long press the current view is kept so the user does not lose their place.
            float zoom = mapTrace.getCameraPosition().zoom;
            LatLng l = mapTrace.getCameraPosition().target;

            mapTrace.moveCamera(CameraUpdateFactory.newLatLngZoom(l, zoom));

            //Ricalcolo della distanza...
            String s1, s3;

            s1 = btsLat.getText().toString().replace(",", ".");
            s3 = btsLong.getText().toString().replace(",", ".");

            Float lat1 = Float.valueOf(s1);//Bts lat
            Float long1 = Float.valueOf(s3);//Bts long

            Float lat2 = lat;
            Float long2 = lon;

            //Calcolo delle distanze

            lat1 = (float) ((lat1 * 6.283) / 360);
            lat2 = (float) ((lat2 * 6.283) / 360);
            long1 = (float) ((long1 * 6.283) / 360);
            long2 = (float) ((long2 * 6.283) / 360);

            // Same spherical law of cosines as the azimuth button, so the spacing markers below
            // match the newly pressed point.
            distance = 6371 * acos(sin(lat1) * sin(lat2) + cos(lat1) * cos(lat2) * cos(long1 - long2));
        } else {
            mapTrace.moveCamera(CameraUpdateFactory.newLatLngZoom(client, 13));
        }

        mapTrace.addMarker(new MarkerOptions().position(client).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)).title("Cliente > bts " + last_bts));
        mapTrace.addMarker(new MarkerOptions().position(bts).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title("Bts " + last_bts));

        mTitle = "Puntamento > bts " + last_bts;
        restoreActionBar();

        // Example: 2.3 km gives floor(4.6)=4 markers, each step is the coordinate difference
        // divided by 4.6, and the loop runs x=1..4, labelled 0.5, 1.0, 1.5 and 2.0 Km, walking
        // from the client toward the bts.
        if (distance < 50) {
            //Aggiungo i marker ogni 500 metri
            int numOfMarkers = (int) floor(distance * 2);

            if (numOfMarkers > 0) {
                float latSegment = (float) ((client.latitude - bts.latitude) / (distance * 2));
                float lonSegment = (float) ((client.longitude - bts.longitude) / (distance * 2));

                // The bound uses the unrounded distance*2, so no marker is placed exactly on the
                // bts end.
                for (int x = 1; x < distance * 2; x++) {
                    LatLng tmp = new LatLng(client.latitude - (latSegment * x), client.longitude - (lonSegment * x));

                    mapTrace.addMarker(new MarkerOptions().position(tmp).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).title(String.valueOf((float) x / 2.0) + " Km").rotation(90).alpha(0.5f));
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Distanza troppo elevata. Non verranno calcolati i marker distanziatori.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes/No dialog; the chosen action is kept in popupExecutionId and only code 1 currently does
     * anything on "Si".
     */
    private void showChoosePopup(String msg, int opt) {
        this.popupExecutionId = opt;//Ricordo quale azione devo eseguire se l'utente conferma

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("EoloDroid");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.info);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Si", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (popupExecutionId == 1) {//Download nuova lista bts
                            updateBts();
                        }
                    }
                });

        builder.setNegativeButton("No", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alert = builder.create();
        alert.show();
    }

    /**
     * Downloads stations near the current GPS fix; it needs both a fix and an active network, and
     * shows an alert naming whichever is missing.
     */
    private void updateBts() {
        if (this.locationFound) {
            //Download lista bts dal server.

            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // The fix is sent as "lat,lon" in the where parameter, using Double.toString so
                // the decimal separator is always a dot.
                String p = Double.toString(this.location.getLatitude()) + "," + Double.toString(this.location.getLongitude());
                p = this.BTS_FILTER_URL + "?where=" + p;

                new btsDownloaderTask().execute(p);
            } else {
                showAlertPopup("Non posso scaricare la lista delle bts senza connessione a internet.");
            }
        } else {
            showAlertPopup("Non posso scaricare la lista delle bts senza posizione gps. Attiva il gps, attendi il rilevamento della posizione e ritenta.");
        }
    }

    /**
     * Drawer positions start at 0 while section numbers start at 1; the new fragment's onAttach
     * then calls onSectionAttached with that number.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Switches the panel for a section number and rebuilds the title as the section name, " - "
     * and the app name; 5 and 6 only trigger actions and leave the title as the app name.
     */
    public void onSectionAttached(int number) {
        backPressAction = 0;//Disattivo back press action

        mTitle = "";

        // Leaving the live SNR section stops polling so it does not keep running behind another
        // panel.
        if (number != 3) {//Se cambio finestra mentre la spunta e' attiva, ferma la spunta.
            if (loader != null) {
                if (loader.isSnrCheckRunning()) {
                    loader.stopThread();

                    Button btnCheckSnr = (Button) findViewById(R.id.buttonCheckMac);
                    btnCheckSnr.setText("Controlla");

                    Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
                    btnGetRadioData.setEnabled(true);
                }
            }
        }

        // The flipper can be null when a fragment attaches before onCreate has looked it up, so it
        // is fetched here and everything below is skipped if it is still missing.
        if (viewFlipper == null) {
            viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
        }

        if (viewFlipper != null) {
            switch (number) {
                case 1://Puntamento
                    mTitle = getString(R.string.title_section_puntamento) + " - ";

                    viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.pointview)));
                    break;
                case 2://Mappa

                    mTitle = getString(R.string.title_section_mappa) + " - ";

                    viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.mapview)));

                    // Markers are rebuilt from the db on each visit, so a fresh download shows up
                    // the next time the map is opened.
                    map.clear();

                    List<bts> l = db.getAllBts();

                    float avgLat = 0;
                    float avgLon = 0;

                    for (int i = 0; i < l.size(); i++) {
                        LatLng bts = new LatLng(l.get(i).getLat(), l.get(i).getLon());

                        avgLat += l.get(i).getLat();
                        avgLon += l.get(i).getLon();

                        map.addMarker(new MarkerOptions().position(bts).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(l.get(i).getName() + " (" + l.get(i).getTech() + ")"));
                    }

                    // With a fix the camera centers on the client at zoom 12; without one it falls
                    // back to the mean of all station coordinates at zoom 10, and stays unmoved if
                    // the list is empty.
                    if (this.locationFound) {
                        LatLng client = new LatLng(location.getLatitude(), location.getLongitude());
                        map.addMarker(new MarkerOptions().position(client).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)).title("Cliente"));
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(client, 12));
                    } else {
                        if (l.size() > 0) {
                            avgLat = avgLat / l.size();
                            avgLon = avgLon / l.size();

                            LatLng pos = new LatLng(avgLat, avgLon);

                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 10));
                        }
                    }
                    break;
                case 3://Snr in tempo reale

                    // The SNR panel needs saved credentials; without them only an alert is shown
                    // and the panel stays as it is.
                    if (!db.getOpt("dw_username").isEmpty() && !db.getOpt("dw_password").isEmpty()) {
                        mTitle = getString(R.string.title_section_snr) + " - ";

                        // When polling is already running the flipper is not switched to the SNR
                        // panel.
                        Boolean noClear = false;

                        if (loader != null) {
                            if (loader.isSnrCheckRunning()) {
                                noClear = true;
                            }
                        }

                        if (!noClear) {
                            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.snrview)));
                        }
                    } else {
                        showAlertPopup("Per poter effettuare il controllo snr in tempo reale devi prima inserire le credenziali datawave.");
                    }
                    break;
                case 4://Crediti datawave

                    mTitle = getString(R.string.title_section_dwcred) + " - ";

                    viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.dwcreditsview)));
                    break;
                case 5://Aggiornamento lista bts
                    updateBts();
                    break;
                case 6://About
                    showConfirmPopup("EoloDroid 2 (v2.4.0)\n\nEoloDroid 2 e' una riscrittura completa di EoloDroid per dispositivi basati su Android JB o superiore\n\nMarco Rossi <marco.rossi@example.com>");
                    break;
            }

            // Every path through the switch prepends a section label or leaves an empty string, so
            // the title always ends with the app name.
            mTitle = mTitle + getString(R.string.app_name);

            restoreActionBar();
        }
    }

    /**
     * Pushes mTitle to the support action bar when one exists.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause nulls both manager and listener, so they are rebuilt here on every resume.
        if (locationManager == null) {
            //Location manager
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationListener == null) {
            initLocationListener();
        }

        this.locationFound = false;

        // GPS updates with zero minimum time and distance deliver every fix; they stay active
        // until onPause removes them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // A resume always starts a fresh double-back-to-exit count.
        backPress = 0;
    }

    private void initLocationListener() {
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            // Each fix fills the client fields in Italian format and turns the GPS indicator
            // green; only the first fix after a resume shows the toast.
            public void onLocationChanged(Location newLocation) {
                // Called when a new location is found by the gps provider.
                location = newLocation;

                ImageView gpsIndicator = (ImageView) findViewById(R.id.gps_image_indicator);
                gpsIndicator.setImageResource(R.drawable.gps_green);

                TextView t = (TextView) findViewById(R.id.edit_lat_cli);
                t.setText(String.format(Locale.ITALY, "%.6f", location.getLatitude()));

                TextView t1 = (TextView) findViewById(R.id.edit_lon_cli);
                t1.setText(String.format(Locale.ITALY, "%.6f", location.getLongitude()));

                if (!locationFound) {
                    Toast.makeText(getApplicationContext(), "Posizione gps rilevata", Toast.LENGTH_SHORT).show();
                }

                locationFound = true;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * With a pending backPressAction, back returns to that section instead of leaving. Otherwise
     * two presses within two seconds exit: the first shows a toast and schedules the counter
     * reset, the second calls super.
     */
    @Override
    public void onBackPressed() {
        if (backPressAction > 0) {
            onSectionAttached(backPressAction);
        } else {
            this.backPress += 1;

            if (backPress > 1) {
                backPress = 0;

                super.onBackPressed();
                return;
            }

            Toast.makeText(getApplicationContext(), " Premi indietro di nuovo per uscire ", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPress = 0;
                }
            }, 2 * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping GPS updates here and nulling the references makes onResume register a new
        // listener each time.
        locationManager.removeUpdates(locationListener);

        locationManager = null;
        locationListener = null;

        // Background polling is stopped when the activity leaves the foreground and the buttons
        // are reset to the idle state.
        if (loader != null) {
            if (loader.isSnrCheckRunning()) {
                loader.stopThread();

                Button btnCheckSnr = (Button) findViewById(R.id.buttonCheckMac);
                btnCheckSnr.setText("Controlla");

                Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
                btnGetRadioData.setEnabled(true);
            }
        }

        if (cellLoader != null) {
            if (cellLoader.isRunning()) {
                cellLoader.stopThread();
            }
        }
    }

    /**
     * Fills the list panel with station names (backslashes removed) and wires a tap to load that
     * station into the pointing panel.
     */
    private void updateBtsListView() {
        List<bts> l = db.getAllBts();

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < l.size(); i++) {
            list.add(l.get(i).getName().replace("\\", ""));
        }

        ListView lv = (ListView) findViewById(R.id.bts_listview);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, final int position, long id) {
                backPressAction = 0;

                final String it = (String) adapter.getItemAtPosition(position);
                // Switching to section 1 resets backPressAction and shows the pointing panel
                // before its fields are filled.
                onSectionAttached(1);

                TextView t = (TextView) findViewById(R.id.textNameBts);

                // The name is looked up with single quotes escaped as \' before querying the db.
                bts b = db.getBts(it.replace("'", "\\'"));

                t.setText(it);
                last_bts = it;
                btsLat.setText(String.format(Locale.ITALY, "%.6f", b.getLat()));
                btsLong.setText(String.format(Locale.ITALY, "%.6f", b.getLon()));
            }
        });

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);

        lv.setAdapter(arrayAdapter);
    }

    /**
     * Info dialog with a single Ok button; used for results and validation messages.
     */
    private void showConfirmPopup(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("EoloDroid");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.info);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Ok", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alert = builder.create();
        alert.show();
    }

    /**
     * Same as showConfirmPopup but with the alert icon, used for blocking conditions such as
     * missing GPS or network.
     */
    private void showAlertPopup(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("EoloDroid");
        builder.setMessage(msg);
        builder.setIcon(R.drawable.alert);
        builder.setInverseBackgroundForced(true);

        builder.setPositiveButton("Ok", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alert = builder.create();
        alert.show();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle so it survives fragment
            // re-creation and is read back in onAttach.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    /**
     * Polls the remote SNR page for a MAC every 800 ms until stopped, the radio is reported
     * disconnected, or a network error ends the loop. Results reach the UI thread as progress
     * strings, some of them sentinel codes. Params are mac, username and password in that order.
     */
    private class snrAsyncLoader extends AsyncTask<String, String, String> {
        private Button btnCheckSnr;
        private TextView snrvalue;
        /**
         * Volatile because running is read on the UI thread and written on both threads; stopped
         * is written by the UI thread and read by the worker.
         */
        private volatile boolean running = false;
        private volatile boolean stopped = false;

        boolean isSnrCheckRunning() {
            return this.running;
        }

        void stopThread() {
            this.stopped = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // Also set in onPreExecute so isSnrCheckRunning is already true right after execute
            // returns.
            running = true;

            String mac = params[0];
            String username = params[1];
            String passw = params[2];

            HttpURLConnection con = null;

            try {
                int count = 0;

                URL url = new URL(DW_URL + "/Common/snmp.manager.asp?id=" + mac);

                while (true) {
                    // Cycles 0,1,2,3 to pick the position of a moving dot, so the user can see
                    // each new reading arrive even when the value is unchanged.
                    count = (count + 1) % 4;

                    // The stop flag is checked once per pass, so stopping can take up to the 800
                    // ms sleep plus one request.
                    if (stopped) {
                        if (con != null) {
                            con.disconnect();
                        }

                        markNotRunning();
                        break;
                    }


                    con = (HttpURLConnection) url.openConnection();

                    //add request header
                    con.setRequestMethod("GET");
                    con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");

                    // Login
                    String userpass = username + ":" + passw;
                    // HTTP Basic authentication: "user:pass" Base64-encoded without line breaks.
                    String header = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                    con.addRequestProperty("Authorization", header);

                    // Any status other than 401 is read as a body; a 401 publishes "Ex401", which
                    // makes onProgressUpdate stop the loop.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                        String line = null;
                        StringBuffer response = new StringBuffer();

                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        // "snr=NP" in the reply means no radio is connected; polling ends after
                        // publishing "ExNOTCONN".
                        if (response.indexOf("snr=NP") >= 0) {
                            publishProgress("ExNOTCONN");

                            markNotRunning();
                            reader.close();
                            con.disconnect();
                            break;
                        }

                        // The dot prefix is prepended to the raw "snr=..." body; onProgressUpdate
                        // later strips "snr=", e.g. " .   snr=12" shows as " .   12 dB".
                        switch (count) {
                            case 0:
                                response.insert(0, ".    ");
                                break;
                            case 1:
                                response.insert(0, " .   ");
                                break;
                            case 2:
                                response.insert(0, "  .  ");
                                break;
                            case 3:
                                response.insert(0, "   . ");
                                break;
                        }

                        reader.close();

                        publishProgress(response.toString());
                    } else {
                        publishProgress("Ex401");
                    }

                    Thread.sleep(800);

                    con.disconnect();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                publishProgress("ExIO");
            }

            if (con != null) {
                con.disconnect();
            }

            markNotRunning();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            markNotRunning();
            btnCheckSnr.setText("Controlla");

            Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
            btnGetRadioData.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Setting running here, on the UI thread, closes the gap before doInBackground starts.
            running = true;

            snrvalue = (TextView) findViewById(R.id.text_snr_down);
            btnCheckSnr = (Button) findViewById(R.id.buttonCheckMac);

            snrvalue.setText("---");
        }

        @Override
        protected void onProgressUpdate(String... result) {
            super.onProgressUpdate(result);

            // The sentinels are plain strings, so a reply body equal to one of them would be
            // treated as that sentinel.
            String snr = result[0];

            switch (snr) {
                case "Ex401":
                    stopThread();
                    snrvalue.setText("User-pass errate");
                    btnCheckSnr.setText("Controlla");

                    Button btnGetRadioData = (Button) findViewById(R.id.buttonGetCellData);
                    btnGetRadioData.setEnabled(true);
                    break;
                case "ExNOTCONN":
                    stopThread();
                    snrvalue.setText("Radio scollegata");
                    btnCheckSnr.setText("Controlla");

                    Button btnGetRadioData1 = (Button) findViewById(R.id.buttonGetCellData);
                    btnGetRadioData1.setEnabled(true);
                    break;
                // No stopThread here because an IO error has already ended the loop.
                case "ExIO":
                    snrvalue.setText("Errore di rete");
                    break;
                default:
                    snr = snr.replace("snr=", "");
                    snrvalue.setText(snr + " dB");
                    break;
            }
        }

        private void markNotRunning() {
            running = false;
        }
    }

    /**
     * One request for a MAC's radio snapshot page, scraping distance, uplink SNR, associated cell
     * and Ethernet status from its HTML table. Params are mac, username and password in that
     * order.
     */
    private class cellDataAsyncLoader extends AsyncTask<String, String, String> {
        private TextView snrUpValue;
        private TextView distValue;
        private TextView ethValue;
        private TextView cellName;

        private volatile boolean running = false;
        private volatile boolean stopped = false;

        void stopThread() {
            this.stopped = true;
        }

        boolean isRunning() {
            return this.running;
        }

        @Override
        protected String doInBackground(String... params) {
            running = true;

            String mac = params[0];
            String username = params[1];
            String passw = params[2];

            try {
                HttpURLConnection con = (HttpURLConnection) new URL(DW_URL + "/eolo/snapShot/check.snr.asp?mac=" + mac).openConnection();

                //add request header
                con.setRequestMethod("GET");
                con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");

                // Login
                String userpass = username + ":" + passw;
                String header = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                con.addRequestProperty("Authorization", header);

                if (con.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line;
                    StringBuffer response = new StringBuffer();

                    while ((line = reader.readLine()) != null) {
                        // The stop flag is checked per line while reading and again before
                        // parsing, so a stopped task publishes nothing.
                        if (stopped) {
                            reader.close();
                            con.disconnect();
                            this.markNotRunning();
                            return null;
                        }

                        response.append(line);
                    }

                    reader.close();

                    Pattern p;
                    Matcher m;

                    String distance = "---";
                    String snrUpLink = "---";
                    String cell = "---";
                    String eth = "---";

                    if (stopped) {
                        con.disconnect();
                        this.markNotRunning();
                        return null;
                    }

                    // Each pattern captures from a label cell up to the next closing cell tag; the
                    // capture then has tags stripped, is trimmed and loses every character that is
                    // not a word character, whitespace or hyphen, plus tabs. Example:
                    // "<td><b>-75</b>" becomes "-75".
                    p = Pattern.compile("<td>Distanza dalla BTS:</td>(.+?)</td>");
                    m = p.matcher(response.toString());

                    if (m.find()) {
                        distance = m.group(1);
                        distance = distance.replaceAll("\\<.*?\\>", "").trim().replaceAll("[^\\w\\s\\-]", "").replaceAll("[\\t]", "");
                    }

                    p = Pattern.compile("<td>SNR UpLink:</td>(.+?)</td>");
                    m = p.matcher(response.toString());

                    if (m.find()) {
                        snrUpLink = m.group(1);
                        snrUpLink = snrUpLink.replaceAll("\\<.*?\\>", "").trim().replaceAll("[^\\w\\s\\-]", "").replaceAll("[\\t]", "");
                    }

                    p = Pattern.compile("<td>Cella associata:</td>(.+?)</td>");
                    m = p.matcher(response.toString());

                    if (m.find()) {
                        cell = m.group(1);
                        cell = cell.replaceAll("\\<.*?\\>", "").trim().replaceAll("[^\\w\\s\\-]", "").replaceAll("[\\t]", "");
                    }

                    p = Pattern.compile("<td width=\"100\">Ethernet Status:</td>(.+?)</td>");
                    m = p.matcher(response.toString());

                    if (m.find()) {
                        eth = m.group(1);
                        eth = eth.replaceAll("\\<.*?\\>", "").trim().replaceAll("[^\\w\\s\\-]", "").replaceAll("[\\t]", "");
                    }

                    // Always four values on success; fields whose label was not found stay "---".
                    publishProgress(distance, snrUpLink, cell, eth);
                } else {
                    publishProgress("Ex401");
                }

                con.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // The network error also sends four values, so onProgressUpdate shows it in the
                // distance field like normal data.
                publishProgress("Errore di rete", "---", "---", "---");
            }

            this.markNotRunning();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            this.markNotRunning();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            snrUpValue = (TextView) findViewById(R.id.textSnrUp);
            cellName = (TextView) findViewById(R.id.textCella);
            ethValue = (TextView) findViewById(R.id.textEth);
            distValue = (TextView) findViewById(R.id.textDistanza);

            distValue.setText("---");
            snrUpValue.setText("---");
            cellName.setText("---");
            ethValue.setText("---");
        }

        @Override
        protected void onProgressUpdate(String... result) {
            super.onProgressUpdate(result);

            // Credenziali errate: arriva un solo valore
            if (result.length < 4) {
                distValue.setText("User-pass errate");
                return;
            }

            distValue.setText(result[0]);
            snrUpValue.setText(result[1]);
            cellName.setText(result[2]);
            ethValue.setText(result[3]);
        }

        private void markNotRunning() {
            running = false;
        }
    }

    /**
     * Downloads the nearby station list, replaces it in the db in the background and shows a
     * summary or error dialog.
     */
    private class btsDownloaderTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Returned unchanged when the download throws an IOException, so the user always gets
            // a message.
            String s = "Impossibile scaricare la lista delle bts.";

            try {
                s = downloadUrl(urls[0]);
            } catch (IOException e) {
                // resta il messaggio di errore predefinito
            }

            return s;
        }

        String readIt(InputStream stream) throws IOException {
            // Reads the whole body as UTF-8 in 50-character chunks until end of stream.
            Reader reader = new InputStreamReader(stream, "UTF-8");

            StringBuilder r = new StringBuilder();

            while (true) {
                char[] buffer = new char[50];
                int l = reader.read(buffer, 0, 50);

                if (l < 0) {
                    break;
                }

                r.append(buffer, 0, l);
            }

            return r.toString();
        }

        // Given a string representation of a URL, downloads the bts list
        // and stores it in the database.
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Starts the query
                conn.connect();

                conn.getResponseCode();

                is = conn.getInputStream();

                // The body is one station per line with fields separated by ";": name, latitude,
                // longitude and an optional fourth field passed as the second constructor argument
                // (empty when absent). Lines with fewer than three fields, such as a trailing
                // blank line, are skipped.
                String[] lines = readIt(is).split("\n");

                List<bts> l = new ArrayList<bts>();

                for (String s : lines) {
                    String[] temp = s.split(";");

                    if (temp.length > 3) {
                        bts b = new bts(temp[0], temp[3], Float.parseFloat(temp[1]), Float.parseFloat(temp[2]));
                        l.add(b);
                    } else if (temp.length > 2) {
                        bts b = new bts(temp[0], "", Float.parseFloat(temp[1]), Float.parseFloat(temp[2]));
                        l.add(b);
                    }
                }

                // db writes happen on the worker thread, before the result message reaches the UI
                // thread.
                db.addAllBts(l);

                return "Sono state aggiornate " + Integer.toString(l.size()) + " BTS nel raggio di 50 km";
            } finally {
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread and shows either the update count or the download error.
            showConfirmPopup(result);
        }
    }
}
