/*
 * Drives the app end to end under Robolectric, with a local NtripCaster that needs no client
 * authorization standing in for the caster. run saves settings, registers a service the test
 * creates and presses Run, and sendEpoch feeds synthetic GNSS clocks and measurements through the
 * shadow LocationManager. Tests then read what a GET client receives, parsing RTCM 3 frames and
 * checking their CRC, or read rinex.txt under the app's external files directory. The builders
 * gps, glonass and beidou run before sendEpoch increments second, so they compute transmit times
 * for second + 1, the epoch about to be sent.
 */
package jocs.fr.gnss_tortcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.NtripCaster;

/** Run and Stop from the main screen: streaming to the caster stand-in and the RINEX file. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /**
     * GPS time in seconds at the start of the run: 2400 whole weeks plus 345600 s, four days into
     * the week; sendEpoch uses its negative in nanoseconds as the full bias.
     */
    private static final long WEEK_SECONDS = 2400L * 604800 + 345600;
    private static final float GPS_L1 = 1575.42e6f;
    /**
     * GLONASS G1 is 1602 MHz plus 0.5625 MHz per frequency channel number, here channel 1.
     */
    private static final float GLONASS_G1_FCN1 = 1602.5625e6f;
    private static final float BEIDOU_B1I = 1561.098e6f;
    /**
     * Signal travel time of every GPS measurement; times the speed of light it is about 21585057
     * m, the pseudorange the RINEX checks expect.
     */
    private static final double GPS_RANGE_SECONDS = 0.072;

    private final Application app = RuntimeEnvironment.getApplication();
    private NtripCaster caster;
    private MainActivity activity;
    private ServiceController<GnssForegroundService> service;
    /**
     * Seconds elapsed in the simulated run; sendEpoch increments it before building the clock, so
     * the first epoch is at 1 s.
     */
    private int second;
    /**
     * Added to every receiver clock time so that clock runs late; zero unless a test sets it.
     */
    private long clockOffsetNanos;

    @Before
    public void startCaster() throws Exception {
        // A null user:password lets GET clients in without authorization, while sources must send
        // the password secret.
        caster = new NtripCaster(0, "secret", null);
        new Thread(caster).start();
    }

    @After
    public void stopCaster() throws Exception {
        caster.close();
    }

    @Test
    public void runStreamsRtcmToCasterAndStopEnds() throws Exception {
        run("secret");
        // Run must have put the service in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Waits until the app reports bytes sent, so its source holds /PHONE before the client
        // asks; otherwise the caster would answer with a source table.
        sendUntilBytesFlow();

        try (Socket client = new Socket("127.0.0.1", caster.getPort())) {
            client.getOutputStream().write("GET /PHONE HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // The short read timeout lets readAvailable return after each epoch instead of
            // blocking.
            client.setSoTimeout(300);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            for (int i = 0; i < 4; i++) {
                sendEpoch(gps(5), glonass(3), beidou(11));
                readAvailable(client.getInputStream(), received);
            }
            String text = received.toString(StandardCharsets.ISO_8859_1);
            assertTrue(text, text.startsWith("ICY 200 OK\r\n"));
            // Drops the caster's reply line, leaving only the bytes the app sent.
            byte[] rtcm = Arrays.copyOfRange(received.toByteArray(), "ICY 200 OK\r\n".length(), received.size());
            Set<Integer> types = rtcmMessageTypes(rtcm);
            // 1077, 1087 and 1127 are the RTCM MSM7 messages for GPS, GLONASS and BeiDou.
            assertTrue(types.toString(), types.containsAll(Arrays.asList(1077, 1087, 1127)));

            // Stop closes the stream: the caster sees its source leave and ends the client's download
            stop();
            // The read loop ends at end of stream; if the stream never closes, the 5 s timeout
            // throws and fails the test.
            client.setSoTimeout(5000);
            while (client.getInputStream().read() != -1) {
            }
        }
    }

    @Test
    public void wrongCasterPasswordSendsNothingAndAppStaysUp() throws Exception {
        run("wrong");
        for (int i = 0; i < 10; i++) {
            sendEpoch(gps(5));
            Thread.sleep(50);
        }
        // The refused source leaves the counter at zero.
        assertEquals("0 bytes sent to the caster", text(R.id.textView));
        try (Socket client = new Socket("127.0.0.1", caster.getPort())) {
            client.getOutputStream().write("GET /PHONE HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] reply = client.getInputStream().readAllBytes();
            // No source holds /PHONE, so the caster answers with its source table and closes the
            // connection.
            assertTrue(new String(reply, StandardCharsets.US_ASCII).startsWith("SOURCETABLE 200 OK"));
        }
        stop();

        // the system restarts the sticky service, with no intent and no screen bound
        ServiceController<GnssForegroundService> restarted = Robolectric.buildService(GnssForegroundService.class).create();
        // onStartCommand with a null intent must not throw and must ask to be restarted; the epoch
        // after it reaches a service with no screen bound.
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
        sendEpoch(gps(5));
        restarted.unbind().destroy();
    }

    @Test
    public void runRecordsRinexAndSendFileMailsIt() throws Exception {
        run("secret");
        for (int i = 0; i < 3; i++) {
            sendEpoch(gps(5), glonass(3));
            // the screen leaves and binds again, as after a rotation and Run
            service.unbind().rebind();
        }
        stop();

        File rinex = new File(app.getExternalFilesDir(null), "rinex.txt");
        List<String> lines = Files.readAllLines(rinex.toPath());
        assertTrue(lines.get(0).contains("RINEX VERSION / TYPE"));
        // The header must declare eight GPS observation types, four for L1C and four for L5Q.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("G    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q ")));
        // Three epochs give exactly three epoch lines, despite the unbind and rebind after each.
        assertEquals(3, lines.stream().filter(l -> l.startsWith("> 2026 01 08")).count());
        String gps = lines.stream().filter(l -> l.startsWith("G05")).findFirst().get();
        // Characters 3 to 16 hold the first observation, C1C, which must be within 1 m of 0.072 s
        // times the speed of light.
        assertEquals(GPS_RANGE_SECONDS * 299792458.0, Double.parseDouble(gps.substring(3, 17)), 1.0);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("R03")));

        clickButton("Send RINEX");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("RINEX File", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attached file must be the RINEX file itself.
        assertEquals(Uri.fromFile(rinex), files.get(0));
    }

    @Test
    public void rejectedMeasurementsStayOutOfRinex() throws Exception {
        run("secret");
        GnssMeasurement noTow = gps(7);
        noTow.setState(GnssMeasurement.STATE_CODE_LOCK);
        GnssMeasurement uncertain = gps(9);
        uncertain.setReceivedSvTimeUncertaintyNanos(2000);
        // G07 lacks a decoded time of week, G09 has 2000 ns of time uncertainty against 10 ns for
        // the others, and svid 93 must also stay out, so only G05 and R03 may be written.
        sendEpoch(gps(5), noTow, uncertain, glonass(3), glonass(93));
        stop();

        String rinex = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "rinex.txt").toPath()));
        assertTrue(rinex.contains("\nG05") && rinex.contains("\nR03"));
        assertFalse(rinex.contains("\nG07") || rinex.contains("\nG09") || rinex.contains("\nR93"));
    }

    @Test
    public void rinexKeepsClockNanosAndMeasurementsWithoutFrequency() throws Exception {
        run("secret");
        // Every receiver time from here on is 1 ms later than the GPS time the measurements were
        // built for.
        clockOffsetNanos = 1_000_000;
        GnssMeasurement noFrequency = gps(7);
        // This measurement has no carrier frequency at all.
        noFrequency.resetCarrierFrequencyHz();
        sendEpoch(gps(5), noFrequency);
        sendEpoch(gps(5));
        stop();

        List<String> lines = Files.readAllLines(new File(app.getExternalFilesDir(null), "rinex.txt").toPath());
        List<String> gps = lines.stream().filter(l -> l.startsWith("G05")).collect(Collectors.toList());
        // One G05 record per epoch; the second one is the one checked against the 1 ms offset.
        assertEquals(2, gps.size());
        // the receiver clock runs 1 ms late, so the range is 1 ms longer
        assertEquals((GPS_RANGE_SECONDS + 0.001) * 299792458.0, Double.parseDouble(gps.get(1).substring(3, 17)), 1.0);
        // G07 must still be written although it has no carrier frequency.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("G07")));
    }

    @Test
    public void stopBelowAndroidOWhereNoServiceRuns() {
        app.getSharedPreferences("pref_gnss", Context.MODE_PRIVATE).edit()
                .putString("pref_server", "127.0.0.1:" + caster.getPort()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // unbindService then throws IllegalArgumentException, as Android does for a connection
        // that was never bound, so the test fails if Stop unbinds where Run bound nothing.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        activity = Robolectric.setupActivity(MainActivity.class);
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 25, below Android O; the finally block restores the real level so
        // later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            clickButton("Run");
            clickButton("Stop");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("Status : Off", text(R.id.status_text));
    }

    /** Saves the caster settings, grants location, opens the main screen and presses Run. */
    private void run(String password) {
        // commit writes synchronously, so MainActivity finds the caster settings when it opens.
        app.getSharedPreferences("pref_gnss", Context.MODE_PRIVATE).edit()
                .putString("pref_username", "phone").putString("pref_password", password)
                .putString("pref_server", "127.0.0.1:" + caster.getPort()).putString("pref_mountpoint", "PHONE")
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.setupActivity(MainActivity.class);

        // The host creates the service that Run starts and binds.
        Intent intent = new Intent(app, GnssForegroundService.class);
        service = Robolectric.buildService(GnssForegroundService.class, intent).create();
        // Robolectric does not create services on its own, so the binder from onBind is registered
        // to answer bindService for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GnssForegroundService.class), service.get().onBind(intent));
        clickButton("Run");
        // Delivers the start that Run asked for; idling then runs the main-thread work it posted
        // before the status is checked.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status : ON", text(R.id.status_text));
    }

    private void stop() {
        clickButton("Stop");
        // Unbinding and destroying ends the service as the system would once it is stopped and
        // unbound.
        service.unbind().destroy();
        assertEquals("Status : Off", text(R.id.status_text));
        assertEquals("Run", text(R.id.button_run));
    }

    private void sendUntilBytesFlow() throws InterruptedException {
        // At most 100 tries of 50 ms, about 5 s, before the assertion below fails.
        for (int i = 0; i < 100 && bytesSent() == 0; i++) {
            sendEpoch(gps(5), glonass(3));
            Thread.sleep(50);
        }
        assertTrue(text(R.id.textView), bytesSent() > 0);
    }

    private int bytesSent() {
        String line = text(R.id.textView);
        // Parses n from "n bytes sent to the caster"; any other status text counts as 0.
        return line.endsWith(" bytes sent to the caster") ? Integer.parseInt(line.split(" ")[0]) : 0;
    }

    /** One epoch a second later than the last, with the given measurements. */
    private void sendEpoch(GnssMeasurement... measurements) {
        second++;
        GnssClock clock = new GnssClock();
        // With FullBiasNanos at minus WEEK_SECONDS seconds and BiasNanos 0, GPS time is TimeNanos
        // - FullBiasNanos, so second 1 gives WEEK_SECONDS + 1 s, plus any clock offset.
        clock.setTimeNanos(second * 1_000_000_000L + clockOffsetNanos);
        clock.setFullBiasNanos(-WEEK_SECONDS * 1_000_000_000L);
        clock.setBiasNanos(0);
        // The discontinuity count is 0 on every epoch, so the clock never reports a break.
        clock.setHardwareClockDiscontinuityCount(0);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(clock).setMeasurements(Arrays.asList(measurements)).build());
        // Runs the measurement callbacks posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GnssMeasurement gps(int svid) {
        // second + 1 is the epoch sendEpoch is about to send; at second 0 this gives 345601 -
        // 0.072 = 345600.928 s into the week.
        double txSeconds = (WEEK_SECONDS + second + 1) % 604800 - GPS_RANGE_SECONDS;
        return measurement(svid, GnssStatus.CONSTELLATION_GPS, GnssMeasurement.STATE_TOW_DECODED, txSeconds, GPS_L1);
    }

    /**
     * Travel time 0.0695 s; since WEEK_SECONDS is a whole number of days, at second 0 the time of
     * day is 1 + 10800 - 18 - 0.0695 = 10782.9305 s.
     */
    private GnssMeasurement glonass(int svid) {
        // GLONASS time of day: UTC + 3 h, UTC being 18 s behind GPS time
        double txSeconds = (WEEK_SECONDS + second + 1) % 86400 + 10800 - 18 - 0.0695;
        return measurement(svid, GnssStatus.CONSTELLATION_GLONASS, GnssMeasurement.STATE_GLO_TOD_DECODED, txSeconds,
                GLONASS_G1_FCN1);
    }

    /**
     * Travel time 0.075 s; at second 0 the BeiDou time of week is 345601 - 14 - 0.075 = 345586.925
     * s.
     */
    private GnssMeasurement beidou(int svid) {
        // BeiDou time: 14 s behind GPS time
        double txSeconds = (WEEK_SECONDS + second + 1) % 604800 - 14 - 0.075;
        return measurement(svid, GnssStatus.CONSTELLATION_BEIDOU, GnssMeasurement.STATE_TOW_DECODED, txSeconds, BEIDOU_B1I);
    }

    private static GnssMeasurement measurement(int svid, int constellation, int state, double txSeconds, float frequency) {
        GnssMeasurement m = new GnssMeasurement();
        m.setSvid(svid);
        m.setTimeOffsetNanos(0);
        m.setConstellationType(constellation);
        m.setState(state);
        // Rounded to whole nanoseconds, the unit GnssMeasurement stores.
        m.setReceivedSvTimeNanos(Math.round(txSeconds * 1e9));
        // Small next to the 2000 ns that rejectedMeasurementsStayOutOfRinex expects to be dropped.
        m.setReceivedSvTimeUncertaintyNanos(10);
        m.setCn0DbHz(42.5);
        m.setPseudorangeRateMetersPerSecond(-120.5);
        m.setAccumulatedDeltaRangeState(GnssMeasurement.ADR_STATE_VALID);
        // Adding svid gives each satellite its own carrier-phase value.
        m.setAccumulatedDeltaRangeMeters(1234.5 + svid);
        m.setCarrierFrequencyHz(frequency);
        return m;
    }

    private void clickButton(String label) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches text containing the label, ignoring case; the first match is
        // clicked, and no match throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(((Button) views.get(0)).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void readAvailable(InputStream in, ByteArrayOutputStream into) throws Exception {
        byte[] buffer = new byte[4096];
        try {
            int n;
            // read returns -1 at end of stream, and a 300 ms pause ends in the timeout caught
            // below, so this collects what arrived before the pause.
            while ((n = in.read(buffer)) > 0) {
                into.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            // nothing more for now
        }
    }

    /** Message numbers of the RTCM 3 frames in data; each frame's CRC-24Q must hold. */
    private static Set<Integer> rtcmMessageTypes(byte[] data) {
        Set<Integer> types = new HashSet<>();
        int i = 0;
        // Each frame is a 3-byte header (0xD3 preamble, 6 reserved bits, 10-bit length), the
        // payload and a 3-byte CRC, hence the 6 extra bytes.
        while (i + 6 <= data.length) {
            assertEquals(0xD3, data[i] & 0xFF);
            int length = ((data[i + 1] & 0x03) << 8) | (data[i + 2] & 0xFF);
            // A frame cut off at the end of the captured bytes ends parsing without failing.
            if (i + length + 6 > data.length) {
                break;
            }
            int crc = ((data[i + length + 3] & 0xFF) << 16) | ((data[i + length + 4] & 0xFF) << 8) | (data[i + length + 5] & 0xFF);
            // The CRC covers the header and the payload, length + 3 bytes.
            assertEquals(crc24q(data, i, length + 3), crc);
            // The message number is the first 12 payload bits, byte 3 and the high nibble of byte
            // 4: bytes 0x43 0x50 give 0x435 = 1077.
            types.add(((data[i + 3] & 0xFF) << 4) | ((data[i + 4] & 0xFF) >> 4));
            i += length + 6;
        }
        return types;
    }

    private static int crc24q(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            // Each byte enters the top of the 24-bit register and is processed most significant
            // bit first.
            crc ^= (data[i] & 0xFF) << 16;
            for (int bit = 0; bit < 8; bit++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    // 0x1864CFB is the CRC-24Q polynomial with its x^24 term, so the XOR also
                    // clears the bit that overflowed.
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xFFFFFF;
    }
}
