/*
 * Edits the four caster settings (username, password, server, mount point) stored in the
 * "pref_gnss" preferences. onCreate fills the fields from the saved values. validate copies the
 * field text into the static GpsConstants fields that MainActivity reads, saves the same text to
 * preferences and closes the screen. Because MainActivity reads the same keys at startup, a save
 * takes effect at once and on the next launch.
 */
package jocs.fr.gnss_tortcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import gnss.GpsConstants;

public class SettingsActivity extends AppCompatActivity {
    EditText usernameTxt,passwordTxt,serverTxt,mountPointTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        usernameTxt = findViewById(R.id.editTextUsername);
        passwordTxt = findViewById(R.id.editTextPassword);
        serverTxt = findViewById(R.id.editTextServer);
        mountPointTxt = findViewById(R.id.editTextMountPoint);
        // Must come after the findViewById calls, because getPrefs writes into these fields.
        getPrefs();

    }

    public void validate(View view) {
        String username = usernameTxt.getText().toString();
        String password = passwordTxt.getText().toString();
        String server = serverTxt.getText().toString();
        String mountpoint = mountPointTxt.getText().toString();
        // Setting GpsConstants directly lets the null check in MainActivity.startGPSLocation see
        // the new values without reading preferences again. Each value is a non-null string, empty
        // when the field was left blank.
        GpsConstants.USERNAME_CASTER = username;
        GpsConstants.PASSWORD_CASTER = password;
        GpsConstants.SERVER_CASTER = server;
        GpsConstants.MOUNT_POINT_CASTER = mountpoint;
        savePrefs();
        finish();
    }

    void getPrefs() {
        // Load the saved caster settings into the fields
        SharedPreferences prefs = getSharedPreferences("pref_gnss", Context.MODE_PRIVATE);
        // The "" defaults show blank fields when nothing has been saved, unlike MainActivity's
        // null defaults.
        String username_Caster = prefs.getString("pref_username", "");
        String pwd_Caster = prefs.getString("pref_password", "");
        String server_Caster = prefs.getString("pref_server", "");
        String mountpoint_Caster = prefs.getString("pref_mountpoint", "");
        usernameTxt.setText(username_Caster);
        passwordTxt.setText(pwd_Caster);
        serverTxt.setText(server_Caster);
        mountPointTxt.setText(mountpoint_Caster);
    }

    void savePrefs() {
        SharedPreferences.Editor edPref = this.getSharedPreferences(
                "pref_gnss", Context.MODE_PRIVATE).edit();
        edPref.putString("pref_username", usernameTxt.getText().toString());
        edPref.putString("pref_password", passwordTxt.getText().toString());
        edPref.putString("pref_server", serverTxt.getText().toString());
        edPref.putString("pref_mountpoint", mountPointTxt.getText().toString());
        // commit writes to storage synchronously, so the values are saved before validate calls
        // finish.
        edPref.commit();
    }


}
