/*
 * Exercises the jobs that download the BTS list and query the DataWave portal against a local HTTP
 * server running in a separate Java process. The server is launched once for the class on a free
 * port. Before each test, the system properties bts_filter_url and dw_url are pointed at it. Tests
 * trigger a job through the UI and then wait with Ui.waitUntil, because results come from
 * background work and are delivered through the main looper. startOnSnr saves credentials and
 * opens the real-time SNR section; the password it is given decides whether the portal accepts the
 * login.
 */
package com.zenrofen.eolodroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The jobs that call the BTS list server and the DataWave portal, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Twelve characters; the SNR check rejects the eleven-character RADIO.substring(1) as the
     * wrong length.
     */
    private static final String RADIO = "0A1B2C3D4E5F";
    private static final String UNPLUGGED_RADIO = "001122334455";

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's source file directly with the java launcher of the JVM running the
        // tests, sharing its output with the test console.
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StandInServer.java", String.valueOf(port)).inheritIO().start();
        // Tries a TCP connection every 100 ms for up to 30 s. If the process dies or the deadline
        // passes, class setup fails instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                assertTrue("server did not start", server.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server process after all tests of the class have run.
        server.destroy();
    }

    @Before
    public void pointAtServer() {
        System.setProperty("bts_filter_url", "http://127.0.0.1:" + port + "/api/eolodroid/v2/bts_filter.php");
        System.setProperty("dw_url", "http://127.0.0.1:" + port);
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the system pick a free port, which is released again when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static MainActivity startOnSnr(String password) {
        MainActivity activity = Ui.start();
        Ui.saveCredentials(activity, "tecnico", password);
        Ui.pick(activity, 2);
        return activity;
    }

    @Test
    public void updateReplacesTheListWithTheSitesNearTheFix() throws Exception {
        MainActivity activity = Ui.start();
        // This old site far from the fix must disappear, showing that the update replaces the
        // whole list instead of adding to it.
        new SqliteHandler(activity).addBts(new bts("Vecchia", "LTE", 41.9f, 12.5f));
        Ui.fix(activity, 45.4642, 9.19);

        Ui.pick(activity, 4);
        // Waits on the message prefix, since an earlier dialog stays the latest one until the job
        // ends.
        Ui.waitUntil(() -> Ui.dialogMessage().startsWith("Sono state"));

        assertEquals("Sono state aggiornate 7 BTS nel raggio di 50 km", Ui.dialogMessage());
        List<String> names = new ArrayList<String>();
        for (bts b : new SqliteHandler(activity).getAllBts()) {
            names.add(b.getName());
        }
        assertEquals(List.of("Lodi", "Milano-Nord", "Monza", "Pavia", "Rho", "Saronno", "Vimercate"), names);
    }

    @Test
    public void updateWithTheServerDownSaysSo() throws Exception {
        // A port just freed has no listener, so the download fails and the error dialog is
        // expected.
        System.setProperty("bts_filter_url", "http://127.0.0.1:" + freePort() + "/api/eolodroid/v2/bts_filter.php");
        MainActivity activity = Ui.start();
        Ui.fix(activity, 45.4642, 9.19);

        Ui.pick(activity, 4);
        Ui.waitUntil(() -> Ui.dialogMessage().startsWith("Impossibile"));

        assertEquals("Impossibile scaricare la lista delle bts.", Ui.dialogMessage());
    }

    @Test
    public void snrIsPolledUntilStopped() throws Exception {
        MainActivity activity = startOnSnr("segreta");
        Ui.type(activity, R.id.editMac, RADIO.substring(1));
        Ui.click(activity, R.id.buttonCheckMac);
        assertEquals("Inserisci un mac corretto (lunghezza errata).", Ui.dialogMessage());

        Ui.type(activity, R.id.editMac, RADIO);
        Ui.click(activity, R.id.buttonCheckMac);
        // While polling, the button reads "Ferma" and cell data cannot be requested.
        assertEquals("Ferma", Ui.text(activity, R.id.buttonCheckMac));
        assertFalse(activity.findViewById(R.id.buttonGetCellData).isEnabled());
        Ui.waitUntil(() -> Ui.text(activity, R.id.text_snr_down).endsWith(" 23 dB"));

        Ui.click(activity, R.id.buttonCheckMac);
        assertEquals("Controlla", Ui.text(activity, R.id.buttonCheckMac));
        assertTrue(activity.findViewById(R.id.buttonGetCellData).isEnabled());

        // A check queued behind another task is stopped by the second tap, not replaced.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(1);
        // A task blocked on the busy latch holds AsyncTask's serial executor, so the check started
        // by the first tap is queued and cannot run before the second tap. started.await makes
        // sure the blocker is already running before the taps.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            started.countDown();
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        started.await();
        try {
            Ui.click(activity, R.id.buttonCheckMac);
            Ui.click(activity, R.id.buttonCheckMac);
            assertEquals("Controlla", Ui.text(activity, R.id.buttonCheckMac));
        } finally {
            // Releasing the blocker in finally frees the serial executor even if an assertion
            // fails, so later tasks are not held up.
            busy.countDown();
        }
    }

    @Test
    public void snrReportsAnUnpluggedRadioAndWrongCredentials() throws Exception {
        MainActivity unplugged = startOnSnr("segreta");
        Ui.type(unplugged, R.id.editMac, UNPLUGGED_RADIO);
        Ui.click(unplugged, R.id.buttonCheckMac);
        // An unplugged radio ends the poll on its own and returns the button to "Controlla".
        Ui.waitUntil(() -> Ui.text(unplugged, R.id.text_snr_down).equals("Radio scollegata"));
        assertEquals("Controlla", Ui.text(unplugged, R.id.buttonCheckMac));

        MainActivity wrong = startOnSnr("sbagliata");
        Ui.type(wrong, R.id.editMac, RADIO);
        Ui.click(wrong, R.id.buttonCheckMac);
        Ui.waitUntil(() -> Ui.text(wrong, R.id.text_snr_down).equals("User-pass errate"));
        assertEquals("Controlla", Ui.text(wrong, R.id.buttonCheckMac));
    }

    @Test
    public void cellDataFillsItsFieldsOrReportsWrongCredentials() throws Exception {
        MainActivity activity = startOnSnr("segreta");
        Ui.type(activity, R.id.editMac, RADIO);
        Ui.click(activity, R.id.buttonGetCellData);
        // "---" is the field's text until the data arrives.
        Ui.waitUntil(() -> !Ui.text(activity, R.id.textDistanza).equals("---"));
        assertEquals("1964 m", Ui.text(activity, R.id.textDistanza));
        assertEquals("21 dB", Ui.text(activity, R.id.textSnrUp));
        assertEquals("Monza", Ui.text(activity, R.id.textCella));
        assertEquals("100Mbps Full Duplex", Ui.text(activity, R.id.textEth));

        MainActivity wrong = startOnSnr("sbagliata");
        Ui.type(wrong, R.id.editMac, RADIO);
        Ui.click(wrong, R.id.buttonGetCellData);
        Ui.waitUntil(() -> Ui.text(wrong, R.id.textDistanza).equals("User-pass errate"));
    }
}
