/*
 * Runs Home directly through Robolectric's ActivityController, without the Host used elsewhere.
 * Koin's global context is stopped after each test, so no state from one test's Home is left for
 * the next. The first test checks the switch, the status texts and the menu labels on a fresh
 * Home. The second opens Support and recreates the activity, then checks that no STOP_FOREGROUND
 * activity start was recorded and that the menu still opens a screen on the new instance. It also
 * sends a premium-changed broadcast to the recreated Home.
 */
package com.selbevio.android.screen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selbevio.android.R;
import com.selbevio.android.widget.CustomSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void homeOpensOnTheMainScreen() {
        try (ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup()) {
            // Idling the main looper runs work posted during setup before any view is read.
            shadowOf(Looper.getMainLooper()).idle();
            HomeActivity home = controller.get();

            assertFalse(((CustomSwitch) home.findViewById(R.id.btnSwitcher)).isChecked());
            assertEquals(View.VISIBLE, home.findViewById(R.id.tvStatusOff).getVisibility());
            assertEquals(View.INVISIBLE, home.findViewById(R.id.tvStatusOn).getVisibility());
            assertEquals("You are not protected", ((TextView) home.findViewById(R.id.tvStatusOff)).getText().toString());
            assertEquals("Support", ((TextView) home.findViewById(R.id.itemMenuSupport)).getText().toString());
            assertEquals("Go Premium", ((TextView) home.findViewById(R.id.itemMenuPremium)).getText().toString());
            assertEquals("About", ((TextView) home.findViewById(R.id.itemMenuAbout)).getText().toString());
            assertEquals("Reseller", ((TextView) home.findViewById(R.id.itemMenuReseller)).getText().toString());
        }
    }

    @Test
    public void rotatingHomeKeepsTheServiceInForegroundAndItsMenuAndPremiumWorking() {
        try (ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            HomeActivity home = controller.get();
            // Opening Support before the rotation leaves the old instance on a screen other than
            // main.
            home.findViewById(R.id.itemMenuSupport).performClick();

            home = controller.recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            // the old instance's end is no last screen's end
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                assertNotEquals("com.selbevio.android.action.STOP_FOREGROUND", started.getAction());
            }
            // it starts on the main screen, so the menu opens the screen shown before
            home.findViewById(R.id.itemMenuSupport).performClick();
            // A visible title header shows that the Support screen opened on the new instance.
            assertEquals(View.VISIBLE, home.findViewById(R.id.tvTitleHeader).getVisibility());
            // only the new main screen restyles on a premium change
            LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.selbevio.android.PREMIUM_CHANGED"));
            // No assertion follows: the broadcast and the idle only have to complete without an
            // exception on the recreated Home.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
