/*
 * Base of the app tests. Before each test it clears static state. Its start() runs Launch.start()
 * and then clears started activities and recorded native calls, so assertions see only what the
 * test itself causes. The remaining helpers drain the main looper, poll for the task being sent
 * back, and look up a recorded native call.
 */
package apptest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.torvivex.fbsip.SIPCallInterface;
import com.torvivex.fbwifi.WifiInterface;
import com.torvivex.frogSIP.MainActivity;

import launch.Launch;
import nativeside.Native;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Launch does. Static state carries over between tests in one sandbox, so the
 * call interface's instance, connection and pending choices, the WiFi interface's manager and
 * receiver and the recorded native calls are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected Application m_app;
    protected NotificationManager m_notifications;

    @Before
    public void resetState()
    {
        m_app = RuntimeEnvironment.getApplication();
        m_notifications = m_app.getSystemService(NotificationManager.class);
        // Only s_instance is cleared here; the connection and choices follow, and all of this
        // happens before any start() in the test.
        stopCallInterface();
        SIPCallInterface.setConnection(null);
        for (String choice : new String[] {"s_shouldAnswerCall", "s_shouldDeclineCall", "s_shouldShowCall", "s_shouldCallBack"})
            ReflectionHelpers.setStaticField(SIPCallInterface.class, choice, false);
        // WifiInterface is a shared instance, so its manager and receiver from an earlier test are
        // dropped here.
        WifiInterface.getInstance().m_wifiManager = null;
        WifiInterface.getInstance().m_wifiReceiver = null;
        Native.s_calls.clear();
    }

    /** As when the Qt app runs no call interface: the static paths see no instance. */
    protected static void stopCallInterface()
    {
        ReflectionHelpers.setStaticField(SIPCallInterface.class, "s_instance", null);
    }

    protected static MainActivity start(Intent intent) throws Exception
    {
        MainActivity activity = Launch.start(intent);
        // Activities and native calls from the start-up itself are cleared, so a test's first
        // assertion sees only its own effects.
        shadowOf(activity).clearNextStartedActivities();
        Native.s_calls.clear();
        return activity;
    }

    protected static MainActivity start() throws Exception
    {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the 2.5 s timer of a pending decline to send the app back. */
    protected static boolean sentBackLater(MainActivity activity) throws InterruptedException
    {
        // Polls 50 times at 100 ms each, which is 5 s in total, and stops early once the task has
        // been moved back.
        for (int i = 0; i < 50 && !shadowOf(activity).isTaskMovedToBack(); i++)
            Thread.sleep(100);
        return shadowOf(activity).isTaskMovedToBack();
    }

    protected static boolean called(String call)
    {
        // Matches the whole recorded string, such as "activityStopped()" or
        // "performCallBackAction(Alice, alice)".
        return Native.s_calls.contains(call);
    }
}
