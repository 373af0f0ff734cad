/*
 * Runs a foreground service that collects raw GNSS measurements, turns each epoch into
 * pseudoranges and other observables, and hands them to native code. onCreate first calls the
 * native init with a caster string built from GpsConstants, then initEncode, and only then
 * registers the location listener and the GNSS callbacks through getGPSLocation. Each measurement
 * epoch is filtered, grouped by constellation and carrier frequency, and split into L1 and L5
 * arrays that encodeAll receives on the main thread. State shared across epochs is the latched
 * fullBiasNanos, the hardware discontinuity count, the duplicate-epoch markers and the static
 * L1_GPS and L5_GPS frequencies. Unbinding removes every callback, and rebinding registers them
 * again.
 */
package jocs.fr.gnss_tortcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import gnss.GpsConstants;
import gnss.Observable;
import gnss.ObservablesList;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static gnss.GpsConstants.LIGHTSPEED;
import static gnss.GpsConstants.SECONDS_NANO;
import static gnss.GpsConstants.WEEKSEC;

public class GnssForegroundService extends Service {
    /**
     * Tolerance in Hz: a reported carrier within 100 kHz of L1_GPS or L5_GPS counts as that band,
     * and the stored frequency is replaced by the reported one.
     */
    private static final float EPSILON = 100000f;
    /**
     * Compared with getReceivedSvTimeUncertaintyNanos, so the unit is nanoseconds.
     */
    private static final double MAX_TIME_UNCERTAINTY = 1000;
    /**
     * Interval passed to requestLocationUpdates, one GPS location update per second.
     */
    private static final long LOCATION_RATE_GPS_MS = TimeUnit.SECONDS.toMillis(1L);
    /**
     * Not final: the measurement callback overwrites it with the measured L1 carrier. It is later
     * used as the exact key that selects the L1 arrays. Being static, the value is shared by every
     * instance.
     */
    private static float L1_GPS = 1.57545E09F;
    private static float L5_GPS = 1.17645E09F;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Context context;
    File storageFileDir;
    private float previousFrequencyHz;
    private double previousTrSeconds;
    /**
     * -1 means no bias is latched. It is set from the first epoch that reports a full bias, and
     * reset by getGPSLocation or by a hardware clock discontinuity. Every measurement's receiver
     * time is built from this latched value rather than the epoch's own.
     */
    long fullBiasNanos = -1;
    /**
     * Compared with the clock's bias uncertainty in nanoseconds. The clock is shared by all
     * measurements of an event, so the check rejects either all of them or none.
     */
    private static final double MAX_BIAS_UNCERTAINTY = 10000;
    /**
     * False after a discontinuity until a measurement passes every check. That measurement
     * re-latches fullBiasNanos to its epoch's value.
     */
    boolean fullBiasOk = false;

    /**
     * Returned from onBind so a component in the same process gets this service instance and can
     * call setCallbacks.
     */
    public class LocalBinder extends Binder{
        GnssForegroundService getService(){
            return GnssForegroundService.this;
        }
    }

    public static boolean FULLBIAS_CONSTANT = true;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    static {

        // The static block loads the library before any instance exists, so init, initEncode and
        // encodeAll are resolvable when onCreate calls them.
        System.loadLibrary("main-lib");


    }


    public native void init(String uri);

    /**
     * Takes eight Observable arrays in a fixed order: the L1 lists for GPS, GLONASS, Galileo and
     * BeiDou, then the L5 lists in the same order. These are followed by the rounded receiver
     * time, the wall-clock seconds and a file flag. The call site ignores the returned int.
     */
    public native int encodeAll(Object[] gpsL1List, Object[] glonassL1List, Object[] galileoL1List, Object[] beidouL1List, Object[] gpsL5List, Object[] glonassL5List, Object[] galileoL5List, Object[] beidouL5List, double timeReceiver, double currentTimeRx, boolean encodeToFile);

    public native void initEncode();

    String[] casters;

    /**
     * Native set-up must precede getGPSLocation, because the first measurement epoch may already
     * post encodeAll.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        storageFileDir = getFilesDir();
        getAssets();
        casters = new String[3];
        init(GpsConstants.USERNAME_CASTER + ":" + GpsConstants.PASSWORD_CASTER + "@" + GpsConstants.SERVER_CASTER + "/" + GpsConstants.MOUNT_POINT_CASTER);
        initEncode();
        getGPSLocation();

    }
    /**
     * Kept in fields so onUnbind can unregister the same instances that getGPSLocation registered.
     */
    GnssMeasurementsEvent.Callback measurementCallback;
    GnssStatus.Callback statusCallback;
    /**
     * Starts at 0, so if the first epoch reports a nonzero discontinuity count, that epoch is
     * dropped and the count is recorded.
     */
    private int lastHardwareDiscontinuityClock;

    /**
     * Promotes the service to the foreground with notification id 1 showing the inputExtra text.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

            super.onStartCommand(intent, flags, startId);

            // A sticky restart by the system delivers no intent.
            String input = intent != null ? intent.getStringExtra("inputExtra") : null;
            // On Android O and later the channel must exist before the notification using
            // CHANNEL_ID is shown. Creating it again with the same id on each start is accepted by
            // the platform.
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Foreground Service")

                    .setContentText(input)

                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(1, notification);

        return START_STICKY;
    }

    /**
     * Registers, in order, GPS location updates, the measurement callback and the status callback.
     * fullBiasNanos is reset first so that a re-registration after onRebind latches a fresh bias.
     * If the permission check fails it returns early, registering nothing and leaving the callback
     * fields null.
     */
    public void getGPSLocation() {
        Log.d("GNSS", "Get GPS location");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        fullBiasNanos = -1;
        // Every location event is ignored here. The listener only gives requestLocationUpdates a
        // target for the one-second GPS updates.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {


            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {

            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {

            }
        };
        // Returns only when both permissions are missing; coarse permission alone lets
        // registration continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, LOCATION_RATE_GPS_MS,
                0, locationListener);
        measurementCallback = new GnssMeasurementsEvent.Callback() {
            @Override
            public void onStatusChanged(int status) {

                super.onStatusChanged(status);

            }

            @Override
            public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {

                Log.d("Event", "-------- sats " + event.getMeasurements().size());

                // Keyed by constellation type. Only the four constellations accepted by the filter
                // below are ever stored.
                SparseArray<ObservablesList> map = new SparseArray<>(4);

                super.onGnssMeasurementsReceived(event);


                GnssClock clock = event.getClock();

                    double timeReceiver;
                    long fullBiasNanosCurrent;
                    // Without a full bias the epoch is dropped before anything is encoded, and
                    // previousTrSeconds is left unchanged.
                    if (clock.hasFullBiasNanos()) {
                        fullBiasNanosCurrent = clock.getFullBiasNanos();
                    } else {
                        Log.d("GNSS", "No fullBiasNanos");
                        return;
                    }

                    // Latches the bias only when none is held. Later epochs keep the first value,
                    // so receiver time stays on one continuous base.
                    if (fullBiasNanos == -1) {
                        fullBiasNanos = fullBiasNanosCurrent;
                    }

                    Log.d("FULLBIAS", "fullbiasNanos " + fullBiasNanos);


                    int hardwareDiscontinuityCount = clock.getHardwareClockDiscontinuityCount();
                    // A changed count means the receiver clock restarted. The latched bias is
                    // dropped and this epoch is skipped, so the next epoch latches a new bias at
                    // the check above.
                    if (lastHardwareDiscontinuityClock != hardwareDiscontinuityCount) {
                        fullBiasNanos = -1;
                        fullBiasOk = false;
                        lastHardwareDiscontinuityClock = hardwareDiscontinuityCount;
                        Log.d("FULLBIAS", "hardware discontinuity count, fullbias " + fullBiasNanos);
                        return;
                    }

                    Log.d("GNSS", "FullBiasNanos dyna " + clock.getFullBiasNanos());
                    // get time receiver

                    // last rounded receiver time of this epoch
                    double lastTimeReceiverRound = -1;
                    // GPS transmit time used as reference for GLONASS, Galileo and BeiDou
                    double gpsTxSeconds = 0;

                    double elapsedRealtimeMs = SystemClock.elapsedRealtime();

                    double timeSinceEpochSec = System.currentTimeMillis() / 1000.;
                    // Used only for the duplicate-epoch check and for previousTrSeconds.
                    double timeNanosSeconds = clock.getTimeNanos() / SECONDS_NANO;
                    // Negating FullBiasNanos gives nanoseconds since GPS time zero. Dividing by
                    // SECONDS_NANO and WEEKSEC and flooring gives the week; for example, 2.5
                    // weeks' worth of seconds yields week 2. This uses the epoch's own bias, not
                    // the latched one.
                    int week = (int) Math.floor((clock.getFullBiasNanos() * -1.0) / SECONDS_NANO / WEEKSEC);
                    // The start of the week in nanoseconds.
                    double weekStartNanos = week * (WEEKSEC * SECONDS_NANO);

                    // Receiver time in nanoseconds since the start of the GPS week, using the
                    // latched bias. The week start is exact as a long, so the difference keeps
                    // every nanosecond.
                    double timeReceiverBase = clock.getTimeNanos() - fullBiasNanos - (long) weekStartNanos;


                    for (GnssMeasurement rawMeasurement : event.getMeasurements()) {
                        int constellType = rawMeasurement.getConstellationType();
                        // Accepts GPS, BeiDou and Galileo only with time of week decoded or known,
                        // and GLONASS only with time of day decoded. Every other constellation is
                        // rejected here.
                        if (!(((constellType == GnssStatus.CONSTELLATION_GPS || constellType == GnssStatus.CONSTELLATION_BEIDOU)
                                && ((rawMeasurement.getState() & GnssMeasurement.STATE_TOW_DECODED) != 0
                                || (rawMeasurement.getState() & GnssMeasurement.STATE_TOW_KNOWN) != 0))
                                || (constellType == GnssStatus.CONSTELLATION_GLONASS && (rawMeasurement.getState() & GnssMeasurement.STATE_GLO_TOD_DECODED) != 0)
                                || (constellType == GnssStatus.CONSTELLATION_GALILEO && ((rawMeasurement.getState() & GnssMeasurement.STATE_TOW_DECODED) != 0
                                || (rawMeasurement.getState() & GnssMeasurement.STATE_TOW_KNOWN) != 0)))) {
                            Log.d("GNSS", "rejected " + rawMeasurement.toString());
                            continue;
                        }
                        int state = rawMeasurement.getState();
                        double timeOffsetNs = rawMeasurement.getTimeOffsetNanos();
                        double biasUncertaintyNs = 0;
                        // When the clock reports no bias uncertainty, it stays 0 and the check
                        // below passes.
                        if (clock.hasBiasUncertaintyNanos()) {
                            biasUncertaintyNs = clock.getBiasUncertaintyNanos();
                        }

                        if (biasUncertaintyNs > MAX_BIAS_UNCERTAINTY) {
                            Log.d("Sat rejected ", "bias uncertainty too high");
                            continue;
                        }
                        double biasNs = 0.0;
                        if (clock.hasBiasNanos()) {
                            biasNs = clock.getBiasNanos();
                        }

                        // -1 marks an unreported frequency. GPS and Galileo replace it with
                        // L1_GPS, while GLONASS and BeiDou keep -1, so their observations are
                        // grouped under key -1.
                        float frequencyHz = -1;
                        if (rawMeasurement.hasCarrierFrequencyHz()) {
                            frequencyHz = rawMeasurement.getCarrierFrequencyHz();
                        }
                        // Stops the loop when the clock's whole second equals the previous epoch's
                        // and the frequency equals the last accepted measurement's. For example, a
                        // previous TimeNanos of 12.4 s stored 12, and 12.9 s now floors to 12 as
                        // well. Measurements gathered before the break are still encoded.
                        if (Math.floor(timeNanosSeconds) == previousTrSeconds
                                && timeNanosSeconds > 0 && previousFrequencyHz == frequencyHz) {
                            Log.d("GNSS", "BREAK");
                            break;
                        }
                        // Receiver time in nanoseconds within the week, corrected by this
                        // measurement's time offset and the clock's sub-nanosecond bias.
                        timeReceiver = timeReceiverBase - timeOffsetNs - biasNs;
                        double tRxSeconds = timeReceiver / SECONDS_NANO;

                        double tTxSeconds;
                        // The satellite's transmit time as reported by the platform, converted to
                        // seconds.
                        tTxSeconds = rawMeasurement.getReceivedSvTimeNanos() / SECONDS_NANO;
                        double correctedTow = -1;
                        double prSeconds;
                        double glonassOffsetSeconds = 0.0;

                        String constellationName = "unknown";
                        switch (constellType) {

                            case GnssStatus.CONSTELLATION_GPS:


                                // GPS pseudorange in seconds is plain receive time minus transmit
                                // time, since both are GPS time of week.
                                prSeconds = tRxSeconds - tTxSeconds;
                                if (frequencyHz == -1) {
                                    // an unreported carrier frequency is the L1 band
                                    frequencyHz = L1_GPS;
                                } else if (Math.abs(frequencyHz - L1_GPS) < EPSILON) {
                                    L1_GPS = frequencyHz;
                                } else if (Math.abs(frequencyHz - L5_GPS) < EPSILON) {
                                    L5_GPS = frequencyHz;
                                }
                                constellationName = "GPS";
                                gpsTxSeconds = tTxSeconds;
                                break;


                            case GnssStatus.CONSTELLATION_GLONASS:
                                // skip satellites identified only by frequency channel
                                if (rawMeasurement.getSvid() >= 93) {
                                    continue;
                                }

                                // needs a GPS reference time from this epoch
                                if (gpsTxSeconds == 0) {
                                    continue;
                                }

                                // Rounding the GPS-to-GLONASS offset to whole seconds keeps the
                                // time-scale difference and drops the signal delay. For example,
                                // gpsTx 345618.072 and GLONASS tTx 75600.075 give 270017.997,
                                // which rounds to 270018, so the adjusted transmit time is
                                // 345618.075.
                                glonassOffsetSeconds = gpsTxSeconds - tTxSeconds;

                                prSeconds = tRxSeconds - (Math.round(glonassOffsetSeconds) + tTxSeconds);

                                constellationName = "GLONASS";

                                break;

                            case GnssStatus.CONSTELLATION_GALILEO:
                                if (gpsTxSeconds == 0) {
                                    continue;
                                }
                                // Galileo uses the same subtraction as GPS; the GPS check above
                                // only decides whether it is kept.
                                prSeconds = tRxSeconds - tTxSeconds;
                                if (frequencyHz == -1) {
                                    // an unreported carrier frequency is the L1 band
                                    frequencyHz = L1_GPS;
                                } else if (Math.abs(frequencyHz - L1_GPS) < EPSILON) {
                                    L1_GPS = frequencyHz;
                                } else if (Math.abs(frequencyHz - L5_GPS) < EPSILON) {
                                    L5_GPS = frequencyHz;
                                }

                                constellationName = "GALILEO";
                                break;

                            case GnssStatus.CONSTELLATION_BEIDOU:
                                // Moves BeiDou transmit time onto GPS time by the whole-second
                                // difference. For example, gpsTx 345618.072 and tTx 345604.075
                                // give round(13.997) = 14, so the adjusted transmit time is
                                // 345618.075. There is no zero check here, so before any GPS
                                // measurement the shift is -round(tTxSeconds).
                                prSeconds = tRxSeconds - (tTxSeconds + Math.round(gpsTxSeconds - tTxSeconds));

                                constellationName = "BEIDOU";
                                break;
                            default:
                                // Never reached for the constellations the filter lets through.
                                prSeconds = 0;
                        }
                        Log.d("GNSS", "time receiver " + tRxSeconds);

                        // BigDecimal rounds the exact double to milliseconds with HALF_UP, so a
                        // value ending in 0.0005 goes up.
                        double timeReceiverRound = new BigDecimal(tRxSeconds).setScale(3, RoundingMode.HALF_UP).doubleValue();
                        // For example, 345618.0123456 rounds to 345618.012, leaving 0.0003456 s.
                        double deltaRoundSeconds = tRxSeconds - timeReceiverRound;


                        Log.d("GNSS", "time round " + timeReceiverRound + " time diff " + deltaRoundSeconds);
                        // Handles a week rollover between transmission and reception. For example,
                        // rx 0.070 s and tx WEEKSEC − 0.002 s give 0.072 − WEEKSEC, and adding
                        // WEEKSEC restores 0.072 s.
                        if (prSeconds < 0) {
                            prSeconds += WEEKSEC;
                        }
                        // Adds the rounding residual as distance. The 0.0003456 s in the example
                        // above adds about 103.6 km.
                        double pseudorange = prSeconds * LIGHTSPEED + (deltaRoundSeconds * LIGHTSPEED);

                        int satID = rawMeasurement.getSvid();
                        float CnDbHz = (float) rawMeasurement.getCn0DbHz();
                        double doppler = rawMeasurement.getPseudorangeRateMetersPerSecond();
                        double accumulatedDeltaRangeMeters = 0;
                        // The accumulated delta range is kept only when flagged valid or
                        // cycle-slipped; otherwise it stays 0. It is shifted by the same residual
                        // distance as the pseudorange.
                        if ((rawMeasurement.getAccumulatedDeltaRangeState() & GnssMeasurement.ADR_STATE_VALID) != 0 || (rawMeasurement.getAccumulatedDeltaRangeState() & GnssMeasurement.ADR_STATE_CYCLE_SLIP) != 0) {
                            accumulatedDeltaRangeMeters = rawMeasurement.getAccumulatedDeltaRangeMeters() + (deltaRoundSeconds * LIGHTSPEED);
                        }
                        // Labels are appended in a fixed order; only "valid" has no leading space.
                        String accumulatedDeltaRangeState = "";
                        boolean cycleSlip = false;
                        if ((rawMeasurement.getAccumulatedDeltaRangeState() & GnssMeasurement.ADR_STATE_VALID) != 0) {
                            accumulatedDeltaRangeState += "valid";
                        }
                        if ((rawMeasurement.getAccumulatedDeltaRangeState() & GnssMeasurement.ADR_STATE_CYCLE_SLIP) != 0) {
                            accumulatedDeltaRangeState += " cycleSlip";
                            cycleSlip = true;
                        }
                        if ((rawMeasurement.getAccumulatedDeltaRangeState() & GnssMeasurement.ADR_STATE_RESET) != 0) {
                            accumulatedDeltaRangeState += " reset";
                        }

                        if ((rawMeasurement.getAccumulatedDeltaRangeState() & GnssMeasurement.ADR_STATE_UNKNOWN) != 0) {
                            accumulatedDeltaRangeState += " unknown";
                        }
                        double tTxSecondsUncertainty = rawMeasurement.getReceivedSvTimeUncertaintyNanos();
                        double snr = 0;
                        if (rawMeasurement.hasSnrInDb()) {
                            snr = rawMeasurement.getSnrInDb();
                        }

                        double carrierPhaseMeasure = 0;
                        if (rawMeasurement.hasCarrierPhase()) {
                            carrierPhaseMeasure = rawMeasurement.getCarrierPhase();
                        }
                        // Transmit-time uncertainty above 1000 ns drops the satellite.
                        // lastTimeReceiverRound is still advanced to this epoch.
                        if (tTxSecondsUncertainty > MAX_TIME_UNCERTAINTY) {
                            Log.d("Sat rejected ", "Time uncertainty");
                            lastTimeReceiverRound = timeReceiverRound;
                            continue;
                        }

                        // The first measurement accepted after a reset re-latches fullBiasNanos to
                        // this epoch's reported bias.
                        if (!fullBiasOk) {
                            fullBiasOk = true;
                            fullBiasNanos = fullBiasNanosCurrent;
                        }


                        // Recorded per accepted measurement, so the duplicate check compares each
                        // measurement with the one accepted just before it.
                        previousFrequencyHz = frequencyHz;
                        String info = "satId: " + satID + "," + constellationName +
                                ", week number: " + week +
                                " Time Receiver " + timeReceiverRound +
                                " TxSeconds " + tTxSeconds +
                                ", PrSeconds " + prSeconds +
                                " tRxSeconds: " + tRxSeconds +
                                " time " + clock.getTimeNanos() +
                                " timeOffset " + timeOffsetNs +
                                "  pseudorange: " + pseudorange +
                                ",carrier Phase: " + carrierPhaseMeasure +
                                ", phase state " + rawMeasurement.getAccumulatedDeltaRangeState() +
                                ", doppler: " + doppler +
                                ", acc deltaRange: "
                                + accumulatedDeltaRangeMeters +

                                "tTxSeconds " + tTxSeconds +
                                ", SNR " + snr +
                                "  CnDbHz: " + CnDbHz +
                                "," + elapsedRealtimeMs;
                        String data = satID + "," + constellationName +
                                "," + week +
                                ", " + tRxSeconds + "," +
                                timeReceiverRound + "," +
                                pseudorange + "," + prSeconds * LIGHTSPEED + "," + carrierPhaseMeasure + "," + doppler + "," + rawMeasurement.getPseudorangeRateUncertaintyMetersPerSecond() + "," + accumulatedDeltaRangeMeters + "," + rawMeasurement.getAccumulatedDeltaRangeState() + "," + accumulatedDeltaRangeState + "," +
                                rawMeasurement.getAccumulatedDeltaRangeUncertaintyMeters() + "," +
                                CnDbHz + "," + tTxSeconds + "," + correctedTow + "," +
                                tTxSecondsUncertainty + "," + timeReceiverRound + "," + clock.getFullBiasNanos() + "," +
                                clock.getBiasNanos() + ","
                                + biasUncertaintyNs + "," + timeOffsetNs + ","
                                + clock.getLeapSecond() + ","
                                + fullBiasNanos + "," + hardwareDiscontinuityCount + "," + state + "," + frequencyHz + "," + timeSinceEpochSec;
                        // Stores the unrounded receive time. The rounded time is kept only on the
                        // list and passed to encodeAll.
                        Observable observ = new Observable(satID, constellType, week, tRxSeconds, pseudorange, carrierPhaseMeasure, cycleSlip, doppler, accumulatedDeltaRangeMeters, frequencyHz, snr, CnDbHz, elapsedRealtimeMs);
                        String text = "satId: " + satID + "," + constellationName + " " + "pseudorange: " + pseudorange;

                        ObservablesList list = map.get(constellType);
                        if (list == null) {
                            list = new ObservablesList();
                            // A new list is stored in the map only for the four constellation
                            // types that are later read out.
                            if (constellType == GnssStatus.CONSTELLATION_GPS || constellType == GnssStatus.CONSTELLATION_GLONASS || constellType == GnssStatus.CONSTELLATION_GALILEO || constellType == GnssStatus.CONSTELLATION_BEIDOU) {
                                map.put(constellType, list);
                            }
                        }
                        // Observations are grouped first by constellation, then by the exact
                        // carrier frequency (-1 when a GLONASS or BeiDou one is not reported).
                        ArrayList<Observable> frequencyList = list.getList().get(frequencyHz);
                        if (frequencyList == null) {
                            frequencyList = new ArrayList<>(5);
                            frequencyList.add(observ);
                            list.getList().put(frequencyHz, frequencyList);
                        } else {
                            frequencyList.add(observ);

                        }

                        // Overwritten by every accepted measurement, so each list ends with the
                        // time of its constellation's last accepted measurement.
                        list.setConstellationType(constellType);
                        list.setTime(timeReceiverRound);
                        lastTimeReceiverRound = timeReceiverRound;
                    }


                    // L1 and L5 for GPS and Galileo are picked by exact frequency key. GLONASS and
                    // BeiDou pass all their observations as L1 through getAll, and their L5 arrays
                    // stay empty.
                    ObservablesList gpsList = map.get(GnssStatus.CONSTELLATION_GPS);
                    ObservablesList glonassList = map.get(GnssStatus.CONSTELLATION_GLONASS);
                    ObservablesList galileoList = map.get(GnssStatus.CONSTELLATION_GALILEO);
                    ObservablesList beidouList = map.get(GnssStatus.CONSTELLATION_BEIDOU);
                    // Defaulting to empty arrays means encodeAll never receives null for a
                    // constellation with no accepted measurements.
                    Observable[] gpsListL1 = new Observable[0];
                    Observable[] glonassListL1 = new Observable[0];
                    Observable[] galileoListL1 = new Observable[0];
                    Observable[] beidouListL1 = new Observable[0];
                    Observable[] gpsListL5 = new Observable[0];
                    Observable[] glonassListL5 = new Observable[0];
                    Observable[] galileoListL5 = new Observable[0];
                    Observable[] beidouListL5 = new Observable[0];
                    if (gpsList != null) {

                        gpsListL1 = gpsList.getArrayForFreq(L1_GPS);

                    }

                    if (glonassList != null) {
                        glonassListL1 = glonassList.getAll();

                    }

                    if (galileoList != null) {
                        galileoListL1 = galileoList.getArrayForFreq(L1_GPS);
                    }

                    if (beidouList != null) {
                        beidouListL1 = beidouList.getAll();
                    }

                    if (gpsList != null) {
                        gpsListL5 = gpsList.getArrayForFreq(L5_GPS);

                    }

                    if (galileoList != null) {
                        galileoListL5 = galileoList.getArrayForFreq(L5_GPS);
                    }

                    // encodeAll runs on the main looper rather than on the thread delivering
                    // measurement events.
                    Handler handler = new Handler(getMainLooper());
                    Log.d("GNSS", "Encoding " + gpsListL1.length + " satellites GPS L1, "
                            + glonassListL1.length + " Glonass L1, " + gpsListL5.length +
                            " GPS L5," + galileoListL1.length + " Galileo L1");
                    // Captured copies are required because the anonymous Runnable can only read
                    // effectively final locals. glonassListL5 and beidouListL5 are never
                    // reassigned, so they are captured directly.
                    Observable[] finalGpsListL1 = gpsListL1;
                    Observable[] finalBeidouListL1 = beidouListL1;
                    Observable[] finalGalileoListL1 = galileoListL1;
                    Observable[] finalGlonassListL1 = glonassListL1;
                    Observable[] finalGpsListL5 = gpsListL5;
                    Observable[] finalGalileoListL5 = galileoListL5;
                    // Carries the rounded receive time of the last accepted, or last
                    // time-rejected, measurement, or -1 if there was none.
                    double finalTimeReceiverRound = lastTimeReceiverRound;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            encodeAll(finalGpsListL1, finalGlonassListL1, finalGalileoListL1, finalBeidouListL1, finalGpsListL5,
                                    glonassListL5, finalGalileoListL5, beidouListL5, finalTimeReceiverRound, timeSinceEpochSec, false);
                        }
                    });

                // Reached by every epoch that was not dropped early, including one ended by the
                // duplicate break.
                previousTrSeconds = Math.floor(timeNanosSeconds);

            }


        };
        locationManager.registerGnssMeasurementsCallback(measurementCallback);

        // Each handler only calls super. The callback is kept so onUnbind can unregister it.
        statusCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {

                super.onSatelliteStatusChanged(status);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                super.onFirstFix(ttffMillis);
            }

            @Override
            public void onStopped() {

                super.onStopped();
            }

            @Override
            public void onStarted() {

                super.onStarted();
            }
        };

        locationManager.registerGnssStatusCallback(statusCallback);
    }

    /**
     * Logs the byte count and forwards it to the bound screen when one has registered its
     * callbacks.
     */
    public void isWritingBytesToCaster(int bytesWritten){
        Log.d("GNSS", "Bytes written " + bytesWritten);
        // serviceCallbacks is null until a screen has called setCallbacks, e.g. after a sticky
        // restart.
        if (serviceCallbacks != null) {
            serviceCallbacks.updateBytesWritten(bytesWritten);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * NotificationChannel exists only from API 26, so older versions skip channel creation.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Created once per service; onBind returns the same binder to every client.
     */
    private final IBinder binder = new LocalBinder();


    @Override
    public boolean onUnbind(Intent intent) {
        // locationManager is null if onCreate never ran getGPSLocation. Here the measurement
        // callback, the status callback and the location listener are removed, and true asks for
        // onRebind when a screen binds again.
        if (locationManager != null) {
            locationManager.unregisterGnssMeasurementsCallback(measurementCallback);
            locationManager.unregisterGnssStatusCallback(statusCallback);
            locationManager.removeUpdates(locationListener);
        }

        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        getGPSLocation();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Set by a bound component through LocalBinder and setCallbacks, and read in
     * isWritingBytesToCaster.
     */
    private ServiceCallbacks serviceCallbacks;
    public void setCallbacks(ServiceCallbacks callbacks){
        serviceCallbacks = callbacks;
    }
}
