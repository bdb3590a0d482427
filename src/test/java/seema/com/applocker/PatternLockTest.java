/*
 * Robolectric tests of PatternLock in its two roles: setting a pattern when opened from the main
 * screen, and unlocking when opened by the service. draw feeds touch events to the
 * MaterialLockView, whose listener gets the cells as a digit string. Results are read from the
 * redraw_txt label, the default preferences and the activity's finishing state. Setting a pattern
 * needs the same pattern drawn twice, and a three-cell pattern is not taken. Unlocking accepts the
 * stored pattern or the stored password.
 */
package seema.com.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.amnix.materiallockview.MaterialLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private PatternLock open(String from) {
        return Robolectric.buildActivity(PatternLock.class,
                new Intent(app, PatternLock.class).putExtra("from", from)).setup().get();
    }

    // Draws through the cells, numbered 1 to 9 row by row, with touch events on the view.
    private static void draw(PatternLock activity, int... cells) {
        MaterialLockView view = activity.findViewById(R.id.pattern);
        // Every event shares one timestamp, since MaterialLockView reads only the action and the
        // position.
        long t = SystemClock.uptimeMillis();
        // Runs one step past the last cell: i = 0 goes down, the middle steps move, and the extra
        // step lifts on the last cell, which min() repeats. For 1,2,3,6 that is DOWN 1, MOVE 2,
        // MOVE 3, MOVE 6, UP 6. At least one cell is needed, or the index would be -1.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Touches land on cell centres, inside the window addCellAt accepts. Cell 6 is index
            // 5, so column 2 and row 1, giving x = 2.5 × width/3 and y = 1.5 × height/3.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    (cell % 3 + 0.5f) * view.getWidth() / 3, (cell / 3 + 0.5f) * view.getHeight() / 3, 0));
        }
    }

    private static String text(PatternLock activity) {
        return ((TextView) activity.findViewById(R.id.redraw_txt)).getText().toString();
    }

    @Test
    public void setsPatternFromApp() {
        prefs.edit().putStringSet("selected_pkglist", Collections.singleton("com.example.a")).commit();
        PatternLock activity = open("main_activity");
        // Clearing the pattern keeps the locked apps.
        assertEquals(Collections.singleton("com.example.a"), prefs.getStringSet("selected_pkglist", null));

        draw(activity, 1, 2, 3, 6);
        // The first draw is taken and the label asks for it again; a second draw differing in its
        // last cell fails confirmation.
        assertEquals("Redraw Pattern", text(activity));
        draw(activity, 1, 2, 3, 5);
        assertEquals("Confirm pattern not matched", text(activity));

        // Reset starts over, so the next two matching draws store "1235" (row*3+column+1 for each
        // cell) and return to MainActivity.
        activity.findViewById(R.id.reset).performClick();
        draw(activity, 1, 2, 3, 5);
        assertEquals("Redraw Pattern", text(activity));
        draw(activity, 1, 2, 3, 5);
        assertEquals("1235", prefs.getString("pattern_string", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortPatternIsNotTaken() {
        PatternLock activity = open("main_activity");
        // Three cells are not taken, so two equal draws store nothing and the screen stays open.
        draw(activity, 1, 2, 3);
        draw(activity, 1, 2, 3);
        assertEquals("", prefs.getString("pattern_string", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lockScreenUnlocksWithPatternOrPassword() {
        prefs.edit().putString("pattern_string", "1478").commit();
        app.getSharedPreferences("storeInfo", Context.MODE_PRIVATE).edit().putString("password", "1234").commit();
        MyLockerService.lockEnabled = true;
        PatternLock activity = open("service");

        draw(activity, 1, 2, 3, 6);
        // A wrong pattern shows the message and keeps the lock on, while the stored 1478 clears it
        // and finishes.
        assertEquals("Wrong Pattern! Please Draw coorect Pattern", text(activity));
        assertTrue(MyLockerService.lockEnabled);
        draw(activity, 1, 4, 7, 8);
        assertFalse(MyLockerService.lockEnabled);
        assertTrue(activity.isFinishing());

        MyLockerService.lockEnabled = true;
        activity = open("service");
        EditText password = activity.findViewById(R.id.pass_edittxt);
        // showpassword makes the field show its text, and stealthmode stores isstealthmode as true
        // in the default preferences.
        activity.findViewById(R.id.showpassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.stealthmode).performClick();
        assertTrue(prefs.getBoolean("isstealthmode", false));
        // Typing the stored password unlocks and finishes without a click.
        password.setText("1234");
        assertFalse(MyLockerService.lockEnabled);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromLockScreenGoesHome() {
        PatternLock activity = open("service");
        // Back from the lock screen starts the home screen instead of finishing the activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
