/*
 * Checks the screens under Robolectric: MainActivity with nothing saved, caster settings that
 * round-trip through the pref_gnss preferences and the static GpsConstants fields, and the options
 * menu. Within a test, activities share the application's preferences and GpsConstants, so later
 * steps see what earlier ones saved. startedActivities drains the shadow's queue of started
 * intents, so what a later call or getNextStartedActivity returns depends on what was drained
 * before.
 */
package jocs.fr.gnss_tortcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import gnss.GpsConstants;

/** The main screen, the caster settings and the menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainScreenOpensSettingsAndAsksLocationWhenNothingIsSaved() {
        // With nothing saved, opening the screen must ask for fine location and start
        // SettingsActivity.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Status : OFF", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals("Run", ((TextView) activity.findViewById(R.id.button_run)).getText().toString());
        // The progress bar stays hidden while nothing runs.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(startedActivities(activity).contains(SettingsActivity.class.getName()));
    }

    @Test
    public void settingsAreSavedRestoredAndCountAsConfigured() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        type(settings, R.id.editTextUsername, "user");
        type(settings, R.id.editTextPassword, "pass");
        type(settings, R.id.editTextServer, "caster.example:2101");
        type(settings, R.id.editTextMountPoint, "MOUNT");
        clickButton(settings, "Validate");

        // Validate saves the fields and closes the screen.
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_gnss", Context.MODE_PRIVATE);
        assertEquals("pass", prefs.getString("pref_password", null));
        assertEquals("caster.example:2101", prefs.getString("pref_server", null));
        // Saving also copies the values into the static GpsConstants fields.
        assertEquals("user", GpsConstants.USERNAME_CASTER);
        assertEquals("MOUNT", GpsConstants.MOUNT_POINT_CASTER);

        SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("MOUNT", ((EditText) reopened.findViewById(R.id.editTextMountPoint)).getText().toString());
        assertEquals("user", ((EditText) reopened.findViewById(R.id.editTextUsername)).getText().toString());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // initParamsCaster gives 1 once settings are stored and loads the server into
        // GpsConstants; with settings found, no settings screen is started.
        assertEquals(1, main.initParamsCaster());
        assertEquals("caster.example:2101", GpsConstants.SERVER_CASTER);
        assertFalse(startedActivities(main).contains(SettingsActivity.class.getName()));

        // Empty fields are saved as "" and still count as a configured caster
        SettingsActivity empty = Robolectric.setupActivity(SettingsActivity.class);
        // Clears every field so that all four preferences are saved as empty strings.
        for (int id : new int[]{R.id.editTextUsername, R.id.editTextPassword, R.id.editTextServer, R.id.editTextMountPoint}) {
            type(empty, id, "");
        }
        clickButton(empty, "Validate");
        assertEquals("", prefs.getString("pref_server", null));
        assertEquals(1, main.initParamsCaster());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Drains whatever opening the screen started, so getNextStartedActivity below sees only
        // what each menu item starts.
        startedActivities(activity);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        ArrayList<View> views = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(views, "NTRIP caster", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view on the about screen must contain the text NTRIP caster.
        assertEquals(1, views.size());
    }

    /** Takes every activity started so far and gives their class names. */
    private static ArrayList<String> startedActivities(Activity activity) {
        ArrayList<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // An intent without a component, such as an implicit one, is named by its action
            // instead.
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void clickButton(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        // performClick returns true only when a click listener was set and ran.
        assertTrue(views.get(0).performClick());
    }
}
