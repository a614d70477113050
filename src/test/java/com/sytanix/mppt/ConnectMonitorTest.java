/*
 * Drives the connect page and the monitor page against MpptStubServer. The save tests check that
 * bad host or port input is refused with a toast and writes nothing. They also check that a good
 * address is stored, rebuilds ApiClient and refills the fields of a new activity. The connect test
 * checks the reported result for a live port, a closed port and a malformed port. The monitor test
 * checks the first reading, then swaps in a server with a fault and finally a stopped one,
 * advancing the looper clock so the next poll runs.
 */
package com.sytanix.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sytanix.mppt.api.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import mpptserver.MpptStubServer;

public class ConnectMonitorTest extends AppTestBase {

    @Test
    public void saveStoresTheAddressAndTheReopenedPageShowsIt() {
        // With no saved address, the assertNull checks below prove that a refused save writes
        // nothing.
        prefs().edit().clear().commit();
        start();
        select(R.id.nav_connect);
        type(R.id.et_host, "127.0.0.1");
        click(R.id.btn_save);
        // Only the host is filled, so the empty port is expected to give this toast.
        assertEquals("请输入主机和端口", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("base_url", null));
        // A port that is not all digits gets a format-error toast instead.
        type(R.id.et_port, "80a");
        click(R.id.btn_save);
        assertEquals("地址格式错误", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("base_url", null));

        type(R.id.et_port, "8085");
        click(R.id.btn_save);
        assertEquals("http://127.0.0.1:8085/", prefs().getString("base_url", null));
        assertEquals("已保存：http://127.0.0.1:8085/", text(R.id.tv_connect_result));
        // request() builds the health call without sending it, so this checks that saving rebuilt
        // the client with the new host.
        assertEquals("127.0.0.1", ApiClient.get().api().getHealth().request().url().host());

        // A second activity is expected to split the saved URL back into host and port.
        start();
        assertEquals("127.0.0.1", text(R.id.et_host));
        assertEquals("8085", text(R.id.et_port));
    }

    @Test
    public void testConnectionReportsTheServersAnswerOrTheFailure() throws Exception {
        start();
        select(R.id.nav_connect);
        type(R.id.et_host, "127.0.0.1");
        type(R.id.et_port, String.valueOf(server.port()));
        click(R.id.btn_test);
        await(() -> text(R.id.tv_connect_result).startsWith("连接成功："));
        assertTrue(text(R.id.tv_connect_result).contains("status=ok"));

        int closedPort;
        // Binds a free port and closes it at once, so the app's connection there is very likely
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        type(R.id.et_port, String.valueOf(closedPort));
        click(R.id.btn_test);
        await(() -> text(R.id.tv_connect_result).startsWith("连接失败："));
        assertTrue(text(R.id.tv_connect_result).contains(String.valueOf(closedPort)));
        // The failing test connection is still expected to have saved the typed address.
        assertEquals("http://127.0.0.1:" + closedPort + "/", prefs().getString("base_url", null));

        type(R.id.et_host, "127.0.0.1");
        type(R.id.et_port, "80a");
        click(R.id.btn_test);
        // A malformed port fails before any request is made, so no await is needed, and base_url
        // keeps the last good value.
        assertEquals("连接失败：地址格式错误", text(R.id.tv_connect_result));
        assertEquals("http://127.0.0.1:" + closedPort + "/", prefs().getString("base_url", null));
    }

    @Test
    public void monitorShowsTheReadingAndThenAFailedPoll() throws Exception {
        start();
        // Monitor is the start page. The values below come from the sample data's reading.
        await(() -> text(R.id.tv_battery).equals("12.3 V"));
        assertTrue(text(R.id.tv_update).startsWith("更新时间："));
        assertEquals("18.6 V / 3.2 A", text(R.id.tv_pv));
        assertEquals("59.8 W", text(R.id.tv_power));
        assertEquals("87 %", text(R.id.tv_soc));
        assertEquals("31 ℃", text(R.id.tv_temp));
        assertEquals("123.5 kWh", text(R.id.tv_gen));
        assertEquals("浮充", text(R.id.tv_state));
        assertEquals("正常", text(R.id.tv_fault));

        // The next poll reads a device with a fault, then one from a server that is gone.
        server.stop();
        // The edited copy only differs if the sample JSON has exactly this spacing around the
        // keys.
        server = serve(data.replace("\"fault_code\": 0", "\"fault_code\": 7")
                .replace("\"charge_state\": 2", "\"charge_state\": 9"));
        prefs().edit().putString("base_url", "http://127.0.0.1:" + server.port() + "/").commit();
        // The client was built with the old port, so it is rebuilt from the updated prefs.
        ApiClient.init(prefs());
        // Moves the looper clock forward 2 s so that a poll scheduled with a delay comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Codes with no known label are expected to show as the bare number.
        await(() -> text(R.id.tv_fault).equals("故障码 7"));
        assertEquals("状态 9", text(R.id.tv_state));

        server.stop();
        // With the server gone, the next poll fails. The regex expects an HH:mm:ss time before the
        // failure text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> text(R.id.tv_update).endsWith(" | 请求失败"));
        assertTrue(text(R.id.tv_update).matches("\\d\\d:\\d\\d:\\d\\d \\| 请求失败"));
    }
}
