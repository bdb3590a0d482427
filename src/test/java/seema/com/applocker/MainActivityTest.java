/*
 * Robolectric tests of MainActivity's app list, lock switches, search and menu actions. start()
 * installs three packages, marks com.example.z as locked in the default preferences, makes
 * AsyncTask work run inline and clears MainActivity.mService. It then builds the activity and
 * idles the looper so the loaded list is on screen. The options menu is built by hand on a
 * MenuBuilder so the test holds the Menu and can look up its items. Rows are read back by position
 * from the ListView's children.
 */
package seema.com.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity activity;
    private Menu menu;

    /**
     * Registers a package with the shadow package manager; nonLocalizedLabel is the label the row
     * shows. Of the three installed in start(), the one with a null versionName is the one missing
     * from the two-row list.
     */
    private void install(String pkg, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void start() {
        install("com.example.z", "Zeta", "1.0");
        install("com.example.a", "alpha", "2.0");
        install("com.example.n", "No version", null);
        // A one-element set under selected_pkglist marks com.example.z as locked, so the Zeta
        // switch should start checked.
        prefs.edit().putStringSet("selected_pkglist", Collections.singleton("com.example.z")).commit();
        // The executor runs each AsyncTask on the calling thread, so the list loads during setup;
        // idle() then delivers the result posted back to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // mService is static, so it is cleared here; otherwise a value left by an earlier test
        // could satisfy the service assertions without this run setting it.
        MainActivity.mService = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
    }

    /**
     * getChildAt counts only laid-out children, so a position matches a list item only while every
     * row fits on screen, as these two do.
     */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.applist);
        return list.getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.appName)).getText().toString();
    }

    private SwitchCompat lock(int position) {
        return row(position).findViewById(R.id.togglebtn);
    }

    @Test
    public void listsInstalledAppsByNameWithLockState() {
        // Sorted by name ignoring case: lowercase alpha comes before Zeta, though plain character
        // order would put 'Z' (90) before 'a' (97).
        assertEquals(2, ((ListView) activity.findViewById(R.id.applist)).getCount());
        assertEquals("alpha", name(0));
        assertFalse(lock(0).isChecked());
        assertEquals("Zeta", name(1));
        assertTrue(lock(1).isChecked());
        assertEquals("Lock on", lock(1).getText().toString());
    }

    @Test
    public void rotationWhileLoadingListsOnTheNewScreenOnly() {
        List<Runnable> loads = new ArrayList<>();
        // Loads are queued instead of run, so the activity can be recreated before its first load
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = screen.get();
        screen.recreate();
        // Running both queued loads afterwards must fill only the new screen's list and leave the
        // old one without an adapter.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) old.findViewById(R.id.applist)).getAdapter());
        assertEquals(2, ((ListView) screen.get().findViewById(R.id.applist)).getCount());
    }

    @Test
    public void lockSwitchStoresAppAndTellsService() {
        // Starting the activity starts MyLockerService and sets the static mService.
        assertEquals(MyLockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.mService instanceof MyLockerService);
        // Turning on alpha's switch adds it to the stored set and to the service's tasksList, and
        // opens PatternLock with from=main_activity.
        lock(0).performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.example.a", "com.example.z")), prefs.getStringSet("selected_pkglist", null));
        assertTrue(MyLockerService.tasksList.contains("com.example.a"));
        Intent setPattern = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatternLock.class.getName(), setPattern.getComponent().getClassName());
        assertEquals("main_activity", setPattern.getStringExtra("from"));

        // Turning off Zeta removes it from both, leaving only alpha locked.
        lock(1).performClick();
        assertEquals(Collections.singleton("com.example.a"), prefs.getStringSet("selected_pkglist", null));
        assertFalse(MyLockerService.tasksList.contains("com.example.z"));
    }

    @Test
    public void searchFiltersByName() {
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        ListView list = activity.findViewById(R.id.applist);
        // The filter matches names ignoring case, so "ZET" keeps only Zeta, and an empty query
        // brings back both rows.
        search.setQuery("ZET", false);
        assertEquals(1, list.getCount());
        assertEquals("Zeta", ((PInfo) list.getItemAtPosition(0)).getAppname());
        search.setQuery("", false);
        assertEquals(2, list.getCount());

        // Typed while the list is still loading: nothing to filter yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor above drops every load, so this activity never gets its list. With no
        // assertion after setQuery, the check is that the query completes without throwing.
        MainActivity loading = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu loadingMenu = new MenuBuilder(loading);
        loading.onCreateOptionsMenu(loadingMenu);
        ((SearchView) loadingMenu.findItem(R.id.menu_search).getActionView()).setQuery("z", false);
    }

    @Test
    public void changesPasswordKeepingHint() {
        app.getSharedPreferences("storeInfo", Context.MODE_PRIVATE).edit()
                .putString("password", "1234").putString("hint", "my hint").commit();
        // The dialog reuses one field for the current, new and confirm entries, and the continue
        // button moves from one step to the next.
        activity.onOptionsItemSelected(menu.findItem(R.id.change_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView info = dialog.findViewById(R.id.infotxt);
        EditText edit = dialog.findViewById(R.id.passwordedit);
        View next = dialog.findViewById(R.id.continuubtn);

        edit.setText("99999");
        // A wrong current password shows the message and disables continue as soon as the text
        // changes.
        assertEquals("wrong current password!", info.getText().toString());
        assertFalse(next.isEnabled());
        edit.setText("1234");
        assertTrue(next.isEnabled());
        // 5678 is taken as the new password; 5679 then fails the confirm step, and the stored
        // password stays 1234.
        edit.setText("5678");
        next.performClick();
        edit.setText("5679");
        next.performClick();
        assertEquals("Confirm password not matched! ", info.getText().toString());
        assertEquals("1234", MyApplicationContext.getPassword());
        // The confirm step stays open after a mismatch, so retyping 5678 saves it, keeps the hint
        // and closes the dialog.
        edit.setText("5678");
        next.performClick();
        assertEquals("5678", MyApplicationContext.getPassword());
        assertEquals("my hint", app.getSharedPreferences("storeInfo", Context.MODE_PRIVATE).getString("hint", null));
        assertEquals("Password Successfully changed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareAndRate() {
        // Share wraps an ACTION_SEND intent in a chooser whose text holds a store link with this
        // package's id.
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=seema.com.applocker"));

        // Rate opens this package's store page directly with ACTION_VIEW.
        activity.onOptionsItemSelected(menu.findItem(R.id.rate));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=seema.com.applocker"), rate.getData());
    }
}
