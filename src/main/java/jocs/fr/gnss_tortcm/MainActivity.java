/*
 * Drives a Run/Stop screen that sends data to an NTRIP caster through a foreground service and
 * native code, and can also write a RINEX file. On create it loads the caster settings from shared
 * preferences into GpsConstants, opens SettingsActivity when none are stored, and asks for fine
 * location permission. The Run button toggles the run flag. Starting opens the RINEX file
 * natively, then starts and binds GnssForegroundService. Stopping closes the native stream,
 * unbinds and stops the service, and closes the file. Once bound, the service gets this activity
 * as its ServiceCallbacks and reports the bytes sent, which are shown in the log label.
 */
package jocs.fr.gnss_tortcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gnss.GpsConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class  MainActivity extends AppCompatActivity implements ServiceCallbacks {
    private final int THREE_SECOND = 3000;
    private final int THIRTY_SECONDS = 30000;
    TextView statusTextView, logTxtView;

    Handler h = new Handler();
    int delay = 10000;
    int nbMeasure = 0;
    private static final int PERMISSION_REQUEST_GPS = 1;
    private LocationManager locationManager;
    private String provider;
    private LocationListener locationListener;
    private static final long LOCATION_RATE_GPS_MS = TimeUnit.SECONDS.toMillis(1);
    private static final long LOCATION_RATE_NETWORK_MS = TimeUnit.SECONDS.toMillis(60);
    private static final String FILENAME = "data.csv";
    private static final String FILENAME_RINEX = "rinex.txt";
    private static final double MAX_TIME_UNCERTAINTY = 1000.0;
    ProgressBar progressBar;
    private double previousTrSeconds;
    boolean run = false;
    long fullBiasNanos = -1;
    GnssMeasurementsEvent.Callback measurementCallback;
    GnssStatus.Callback statusCallback;
    Button buttonRun;
    // Load the 'main-lib' native library on application startup.
    static {
        // The native methods at the end of the class (initRinex, closeFile, closeStream) are
        // resolved from this library. The static initializer loads it when the class is
        // initialized, before any instance can call them.
        System.loadLibrary("main-lib");
    }
    /**
     * Static and set in onCreate from getRinexFilePath, so it holds the path computed by the
     * latest instance; startGPSLocation passes it to initRinex.
     */
    static String rinexPath;
    String[] casters;
    /**
     * Read separately at Run and at Stop, so initRinex and closeFile pair up only while this keeps
     * the same value between the two presses.
     */
    public static  boolean IS_RINEX_ENCODING = true;
    /**
     * Holds the bound service instance. It is null until onServiceConnected runs, and
     * onServiceDisconnected leaves it as it is.
     */
    private GnssForegroundService gnssForegroundService;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        casters = new String[3];
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        statusTextView = findViewById(R.id.status_text);
        statusTextView.setText("Status : OFF");
        buttonRun = findViewById(R.id.button_run);
        logTxtView = findViewById(R.id.textView);
        buttonRun.setText("Run");
        // Computed here so the path is ready before the first Run press.
        rinexPath = getRinexFilePath();

        // initParamsCaster also copies the stored values into GpsConstants; the settings screen
        // opens only when it returns -1.
        if(initParamsCaster() == -1)
            startActivity(new Intent(this,SettingsActivity.class));

        // Check if we have GPS permission
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // We don't have any permission, ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_GPS);
            Log.d("onCreate","no permission");
        }
    }

    /**
     *  Initialize the parameters for the caster NTRIP
     */
    int initParamsCaster(){
        // Defaults are null here, unlike SettingsActivity's "" defaults, so a key that was never
        // saved can be told apart from a saved empty field.
        SharedPreferences prefs = getSharedPreferences("pref_gnss", Context.MODE_PRIVATE);
        String username_Caster = prefs.getString("pref_username", null);
        String pwd_Caster = prefs.getString("pref_password", null);
        String server_Caster = prefs.getString("pref_server", null);
        String mountpoint_Caster = prefs.getString("pref_mountpoint", null);

        GpsConstants.USERNAME_CASTER = username_Caster;
        GpsConstants.PASSWORD_CASTER = pwd_Caster;
        GpsConstants.SERVER_CASTER = server_Caster;
        GpsConstants.MOUNT_POINT_CASTER = mountpoint_Caster;

        // Returns -1 only when password, server and mount point are all null; the username is not
        // tested. SettingsActivity saves every field as a string, even an empty one, so after one
        // save there this returns 1 even if every field was left blank.
        if(GpsConstants.PASSWORD_CASTER==null && GpsConstants.SERVER_CASTER==null && GpsConstants.MOUNT_POINT_CASTER==null){
            return -1;
        }
        return 1;
    }

    @Override
    public void updateBytesWritten(int bytes) {
        // Called by the service once it is bound; runOnUiThread posts the label change to the UI
        // thread, since views may only be changed there. For example, bytes = 512 shows "512 bytes
        // sent to the caster".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logTxtView.setText(bytes+" bytes sent to the caster");
            }
        });
    }

    /**
     * Runs upon user clicking the start button in the app's main activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startGPSLocation(View view) {
        // Uses the same all-null test as initParamsCaster. It opens the settings screen but does
        // not return, so the toggle below still runs.
        if(GpsConstants.PASSWORD_CASTER==null && GpsConstants.SERVER_CASTER==null && GpsConstants.MOUNT_POINT_CASTER==null){
            startActivity(new Intent(this,SettingsActivity.class));
        }

        // run mirrors the button: the first press starts, the next press stops, and so on.
        run = !run;

        if (run){
            progressBar.setVisibility(View.VISIBLE);
            if (IS_RINEX_ENCODING){
                // Opens the RINEX output natively before the service is started; closeFile on Stop
                // is its pair.
                initRinex(rinexPath);
            }

            // Start the foreground GNSS service
            // Skip this if Android version is lower than O
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Starting the service keeps it alive apart from the binding, and binding delivers
                // its LocalBinder to serviceConnection. Below O neither step happens, so nothing
                // reports bytes back.
                Intent intentGnss = new Intent(this, GnssForegroundService.class);
                startForegroundService(intentGnss);
                bindService(intentGnss, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            Log.d("RINEX","rinex "+rinexPath);
            statusTextView.setText("Status : ON");
            buttonRun.setText("Stop");
        }
        else {
            // Teardown runs in this order: the native stream is closed first, then the service is
            // unbound (from O on, as Run bound it only there) and stopped, and finally the RINEX
            // file is closed if RINEX encoding is on.
            closeStream();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unbindService(serviceConnection);
            }

            // Stop the service; it is null until onServiceConnected has run
            if (gnssForegroundService != null) {
                // stopForeground(true) takes the service out of the foreground state and removes
                // its notification.
                gnssForegroundService.stopForeground(true);
            }
            // A service that was both started and bound is destroyed only once it is stopped and
            // also unbound, so both steps are needed.
            stopService(new Intent(this, GnssForegroundService.class));

            if (IS_RINEX_ENCODING) {
                closeFile();
            }

            progressBar.setVisibility(View.INVISIBLE);
            statusTextView.setText("Status : Off");
            buttonRun.setText("Run");
        }
    }

    String getRinexFilePath() {
        // getExternalFilesDir(null) returns the app-specific external root. If it returns null,
        // File(null, name) yields just the relative name "rinex.txt".
        File exDir = getExternalFilesDir(null /* type */);
        File fileRinex = new File(exDir, FILENAME_RINEX);
        return fileRinex.getAbsolutePath();
    }



    /**
     * get permission fine location
     */
    @Override
    protected void onResume() {
        super.onResume();
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Requests fine location only when neither fine nor coarse location is granted. Coarse
        // permission alone is accepted here, and no request is made.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_GPS);
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant result leads to no action here; because onResume checks again each time, it
        // asks again after a denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_GPS: {
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                }
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the action bar menu items for the main activity
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void sendFile(View view) {
        File exDir = getExternalFilesDir(null /* type */);
        // Attaches rinex.txt from the app's external files directory, the same path that
        // getRinexFilePath returns.
        File fileRinex = new File(exDir, FILENAME_RINEX);

        Uri uri = Uri.fromFile(fileRinex);
        ArrayList<Uri> list = new ArrayList<Uri>();
        list.add(uri);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
        intent.putExtra(Intent.EXTRA_SUBJECT, "RINEX File");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder in the same process; any other
            // binder type throws ClassCastException.
            GnssForegroundService.LocalBinder binder = (GnssForegroundService.LocalBinder) iBinder;
            gnssForegroundService = binder.getService();
            // Registers this activity so the service can call updateBytesWritten.
            gnssForegroundService.setCallbacks(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Implemented in main-lib; opens the RINEX output at filename.
     */
    public native void initRinex(String filename);

    public native void closeFile();

    public native void closeStream();

}
