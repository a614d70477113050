package com.sytanix.mppt;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytanix.mppt.api.ApiClient;
import com.sytanix.mppt.fragment.ConnectFragment;
import com.sytanix.mppt.fragment.HistoryFragment;
import com.sytanix.mppt.fragment.MonitorFragment;
import com.sytanix.mppt.fragment.SettingsFragment;

/**
 * 应用主界面，采用 BottomNavigationView + Fragment 切换。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each fragment is created once per activity instance and reused on every tab switch, so its
     * view state survives while hidden. After a recreate, the restored fragments with their tags
     * are used instead.
     */
    private final Fragment monitorFragment = new MonitorFragment();
    private final Fragment historyFragment = new HistoryFragment();
    private final Fragment settingsFragment = new SettingsFragment();
    private final Fragment connectFragment = new ConnectFragment();

    private final FragmentManager fm = getSupportFragmentManager();
    private Fragment active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every page calls the server, so the client is set up before any of them resumes.
        ApiClient.init(getSharedPreferences("mppt_prefs", MODE_PRIVATE));
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(this::onNavSelected);

        // 首次启动时添加全部 Fragment，只显示监控页
        if (savedInstanceState == null) {
            // All four fragments go in one transaction with only the monitor page left visible, so
            // a tab switch is a hide/show rather than a view rebuild.
            fm.beginTransaction()
                    .add(R.id.container, connectFragment, "connect").hide(connectFragment)
                    .add(R.id.container, monitorFragment, "monitor")
                    .add(R.id.container, historyFragment, "history").hide(historyFragment)
                    .add(R.id.container, settingsFragment, "settings").hide(settingsFragment)
                    .commitNow();
            active = monitorFragment;
            // Selecting the item also runs onNavSelected, which hides and shows the monitor
            // fragment again; active must already be set, and the fragments already added.
            nav.setSelectedItemId(R.id.nav_monitor);
        } else {
            // 恢复 Fragment 引用：重建前显示的那一页
            for (Fragment f : fm.getFragments()) if (!f.isHidden()) active = f;
        }
    }

    /**
     * Maps a bottom-nav item to its fragment and tag. Unknown ids return false, so the selection
     * does not change.
     */
    private boolean onNavSelected(MenuItem item) {
        Fragment target = null;
        String tag = null;
        int id = item.getItemId();

        if (id == R.id.nav_monitor) {
            target = monitorFragment;
            tag = "monitor";
        } else if (id == R.id.nav_history) {
            target = historyFragment;
            tag = "history";
        } else if (id == R.id.nav_settings) {
            target = settingsFragment;
            tag = "settings";
        } else if (id == R.id.nav_connect) {
            target = connectFragment;
            tag = "connect";
        }

        if (target == null) return false;

        // 如果 target 未添加，动态添加；已添加的（含重建后恢复的）直接使用
        Fragment added = fm.findFragmentByTag(tag);
        if (added != null) {
            target = added;
        } else {
            fm.beginTransaction().add(R.id.container, target, tag).commit();
        }

        // The hide/show keeps the target's view and state alive instead of replacing it. It
        // depends on active being non-null here.
        fm.beginTransaction().hide(active).show(target).commit();
        active = target;
        return true;
    }
}
