/*
 * Robolectric tests that drive LoginActivity through its views and check what it stores and
 * starts. Each test seeds the private storeInfo preferences, builds the activity with start() or
 * an explicit intent, then types into the fields and reads back toasts, stored strings, started
 * intents and dialogs. A sign-in from the launcher must open MainActivity and finish. One launched
 * with from=service must instead clear MyLockerService.lockEnabled and finish without starting
 * anything. The usage-access test sets the app-op to ignored before the activity starts, so the
 * activity asks for that access as it comes up.
 */
package seema.com.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same file MyApplicationContext.getPassword reads, so writing to it before
     * start() decides whether the activity sees a first run or a stored password.
     */
    private final SharedPreferences storeInfo = app.getSharedPreferences("storeInfo", Context.MODE_PRIVATE);

    /**
     * Launches through the package's launcher intent, as the home screen would, and setup() runs
     * the activity up to resumed.
     */
    private LoginActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("seema.com.applocker");
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /**
     * A good sign-in must both start MainActivity and finish the login screen; checking only one
     * would miss a login screen left on the back stack.
     */
    private void assertOpened(LoginActivity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherStartsLoginScreen() {
        assertEquals(LoginActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage("seema.com.applocker").getComponent().getClassName());
        assertTrue(app instanceof MyApplicationContext);
        assertEquals(View.VISIBLE, start().findViewById(R.id.password).getVisibility());
    }

    @Test
    public void firstRunStoresPasswordAndHint() {
        LoginActivity activity = start();
        EditText password = activity.findViewById(R.id.password);
        TextView hint = activity.findViewById(R.id.hint);
        View signIn = activity.findViewById(R.id.email_sign_in_button);

        password.setText("1234");
        signIn.performClick();
        // With the hint empty, a four-digit password is still refused.
        assertEquals("Please fill password and hints boath!", ShadowToast.getTextOfLatestToast());
        hint.setText("my hint");
        password.setText("123");
        signIn.performClick();
        // Three digits fall under the four-digit minimum, so nothing is stored and no screen
        // opens.
        assertEquals(" password should be atleast 4 digits!", ShadowToast.getTextOfLatestToast());
        assertNull(storeInfo.getString("password", null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("1234");
        signIn.performClick();
        assertEquals("1234", storeInfo.getString("password", null));
        assertEquals("my hint", storeInfo.getString("hint", null));
        assertOpened(activity);
    }

    @Test
    public void storedPasswordSignsIn() {
        storeInfo.edit().putString("password", "1234").putString("hint", "my hint").commit();
        LoginActivity activity = start();
        EditText password = activity.findViewById(R.id.password);

        password.setText("12345");
        // Setting the text is enough to be checked: a wrong five-digit entry gets a field error
        // with no click.
        assertEquals("Wrong password!", password.getError());
        password.setText("99");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Please fill Correct password!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        password.setText("1234");
        // The right password opens MainActivity as soon as it is typed, with no click.
        assertOpened(activity);
    }

    @Test
    public void lockScreenPasswordUnlocksApp() {
        storeInfo.edit().putString("password", "1234").commit();
        MyLockerService.lockEnabled = true;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("from", "service")).setup().get();
        ((EditText) activity.findViewById(R.id.password)).setText("1234");
        // From the lock screen the right password clears the shared flag and finishes, and no
        // MainActivity is started.
        assertFalse(MyLockerService.lockEnabled);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showHintOpensDialogWithStoredHint() {
        storeInfo.edit().putString("password", "1234").putString("hint", "my hint").commit();
        LoginActivity activity = start();
        // With a password stored, the hint field is hidden, and the show_hint button shows the
        // stored hint in single quotes inside a dialog.
        assertEquals(View.GONE, activity.findViewById(R.id.hint).getVisibility());

        activity.findViewById(R.id.show_hint).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("'my hint'"));
    }

    @Test
    public void missingUsageAccessAsksForIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Marking usage-stats access as ignored for this uid and package makes the activity show
        // the request dialog on start.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        LoginActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are delivered as a message on the main looper, so it is idled
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.intent.getAction());

        // Still not granted on return: asked again.
        shadowOf(activity).receiveResult(request.intent, 0, null);
        // A new dialog object, not the first one still showing, shows the result callback checked
        // access again.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
