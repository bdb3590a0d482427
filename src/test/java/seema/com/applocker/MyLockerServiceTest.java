/*
 * Robolectric tests of MyLockerService's checks of the app in front and of the boot receiver.
 * inFront records a usage-stats entry stamped at a given time, with later stamps putting a package
 * in front. pollOnce advances the main looper by 50 ms and returns any activity started since the
 * last read. Each inFront is followed by a poll before the next one, so every step sees one new
 * app in front. lockEnabled is a static flag shared with the lock screens, so the test sets and
 * reads it directly.
 */
package seema.com.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyLockerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void inFront(String pkg, long time) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    private Intent pollOnce() {
        // 50 ms of looper time lets the service's repeated check run here, and reading the next
        // started activity also removes it from the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensLockScreenOverLockedApp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("selected_pkglist", Collections.singleton("com.example.locked")).commit();
        MyLockerService.lockEnabled = true;
        ServiceController<MyLockerService> service = Robolectric.buildService(MyLockerService.class).create();

        inFront("com.example.free", 1);
        // A free app in front starts nothing.
        assertNull(pollOnce());
        inFront("com.example.locked", 2);
        // A locked app in front opens PatternLock marked from=service.
        Intent lock = pollOnce();
        assertEquals(PatternLock.class.getName(), lock.getComponent().getClassName());
        assertEquals("service", lock.getStringExtra("from"));

        // Unlocked: nothing more for that app, until another one comes to the front.
        MyLockerService.lockEnabled = false;
        // With lockEnabled cleared, this app itself coming to the front starts nothing and leaves
        // the flag off.
        inFront("seema.com.applocker", 3);
        assertNull(pollOnce());
        assertFalse(MyLockerService.lockEnabled);
        inFront("com.example.free", 4);
        pollOnce();
        // A different app coming to the front sets lockEnabled again, re-arming the lock.
        assertTrue(MyLockerService.lockEnabled);

        // Once destroyed, it polls no more.
        service.destroy();
        inFront("com.example.locked", 5);
        assertNull(pollOnce());
    }

    @Test
    public void bootStartsService() {
        // Idling delivers the boot-completed broadcast, whose receiver must start the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyLockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
