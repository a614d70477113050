/*
 * Checks that the bottom navigation shows exactly one of the four tagged page fragments at a time,
 * starting on monitor. It also checks that ApiClient is built at start from the saved address, or
 * from a default host when none is saved. Finally, it checks that after the activity is recreated,
 * the open page stays open and switching still shows only the chosen page.
 */
package com.sytanix.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.sytanix.mppt.api.ApiClient;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    private boolean showing(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but hidden counts as not showing.
        return f != null && f.isVisible();
    }

    private void assertOnly(String tag) {
        for (String t : new String[] {"monitor", "history", "settings", "connect"}) {
            // The message names the page whose visibility was wrong.
            assertEquals(t, t.equals(tag), showing(t));
        }
    }

    @Test
    public void startsOnMonitorAndEachItemShowsItsPage() {
        start();
        assertOnly("monitor");
        select(R.id.nav_history);
        assertOnly("history");
        select(R.id.nav_settings);
        assertOnly("settings");
        select(R.id.nav_connect);
        assertOnly("connect");
        select(R.id.nav_monitor);
        assertOnly("monitor");
    }

    @Test
    public void clientIsSetUpAtStartFromSavedAddressOrDefault() {
        start();
        assertEquals("http://127.0.0.1:" + server.port() + "/api/health",
                ApiClient.get().api().getHealth().request().url().toString());
        // With no saved address, the restarted activity is expected to fall back to the default
        // host.
        prefs().edit().clear().commit();
        start();
        assertEquals("server.example", ApiClient.get().api().getHealth().request().url().host());
    }

    @Test
    public void afterRecreateThePageShowingStaysAndSwitchingShowsRestoredPages() {
        start();
        select(R.id.nav_history);
        controller.recreate();
        // recreate() builds a new activity instance, so the field must be refreshed or the helpers
        // would search the old views.
        activity = controller.get();
        idle();
        assertOnly("history");
        select(R.id.nav_settings);
        assertOnly("settings");
        select(R.id.nav_monitor);
        assertOnly("monitor");
        // isShown checks the actual views, so a restored settings page that stayed visible behind
        // monitor would fail here.
        assertTrue(activity.findViewById(R.id.tv_battery).isShown());
        assertFalse(activity.findViewById(R.id.sp_param).isShown());
    }
}
