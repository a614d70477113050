/*
 * Tests the history and settings pages on a phone-sized screen. A history query is expected to
 * list today's two sample records in time order and pass them to the chart WebView as a JavaScript
 * array. An HTTP error is expected to give a toast, and a reply that arrives after the activity is
 * destroyed must not crash. A settings write is expected to post the chosen parameter and show the
 * reply. Empty or fractional values are refused before anything reaches the server, and a 404 is
 * reported in the result text.
 */
package com.sytanix.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytanix.mppt.api.ApiClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On a phone-sized screen, so the history list has room for its rows. */
@Config(qualifiers = "w411dp-h891dp")
public class HistorySettingsTest extends AppTestBase {

    /** Points the client at a path where the server has no routes, so every call gets a 404. */
    private void useMissingPath() {
        // MpptStubServer registers nothing under /missing/, so every call, such as
        // /missing/api/history, gets a 404.
        prefs().edit().putString("base_url", "http://127.0.0.1:" + server.port() + "/missing/").commit();
        // The page's client was already built from the old address, so it is rebuilt here.
        ApiClient.init(prefs());
    }

    private String row(RecyclerView list, int position, int id) {
        // getChildAt indexes the rows that are laid out, so a position only works while every row
        // is on screen; that is why the class sets a phone-sized screen.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void queryListsTodaysRecordsInOrderAndDrawsThem() throws Exception {
        start();
        select(R.id.nav_history);
        assertEquals("区间：今天", text(R.id.tv_history_range));
        click(R.id.btn_history_query);
        RecyclerView list = activity.findViewById(R.id.history_list);
        // Two rows means both rewritten sample records fell inside today's range.
        await(() -> list.getChildCount() == 2);
        assertEquals(today + " 00:00:00", row(list, 0, R.id.tv_h_time));
        assertEquals("电压 12.4 V · 功率 45.0 W · SOC 80% · 温度 25℃", row(list, 0, R.id.tv_h_body));
        assertEquals(today + " 00:00:01", row(list, 1, R.id.tv_h_time));
        assertEquals("电压 13.6 V · 功率 79.5 W · SOC 95% · 温度 33℃", row(list, 1, R.id.tv_h_body));

        WebView chart = activity.findViewById(R.id.chart_webview);
        // The chart page is passed to loadDataWithBaseURL. The test looks for one JS object per
        // record, carrying power, voltage, SOC and time, in ascending time order.
        String page = shadowOf(chart).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("var D=[{p:45.0,v:12.4,soc:80,t:\"" + today + " 00:00:00\"},"
                + "{p:79.5,v:13.6,soc:95,t:\"" + today + " 00:00:01\"}];"));
    }

    @Test
    public void queryWithAnHttpErrorGivesAToast() throws Exception {
        start();
        select(R.id.nav_history);
        useMissingPath();
        click(R.id.btn_history_query);
        await(() -> "查询失败 HTTP 404".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The reply to a query still on its way when the page closes is dropped.
        click(R.id.btn_history_query);
        // Destroys the activity while the second query is in flight. The sleep and idle() then
        // deliver its reply, and the test passes if nothing throws.
        controller.pause().stop().destroy();
        Thread.sleep(1000);
        idle();
    }

    @Test
    public void writeSendsTheChosenParameterAndShowsTheReply() throws Exception {
        start();
        select(R.id.nav_settings);
        ((Spinner) activity.findViewById(R.id.sp_param)).setSelection(2);
        type(R.id.et_value, "138");
        click(R.id.btn_write);
        await(() -> text(R.id.tv_set_result).equals("参数：浮充电压(0.1V)\n状态：写成功"));
        // The server stored the value as an integer under its key, and it holds no other key.
        assertEquals(Integer.valueOf(138), server.settings.get("float_voltage"));
        assertEquals(1, server.settings.size());
    }

    @Test
    public void writeRejectsAnEmptyOrFractionalValueAndShowsAnHttpError() throws Exception {
        start();
        select(R.id.nav_settings);
        click(R.id.btn_write);
        assertEquals("请选择参数并输入数值", ShadowToast.getTextOfLatestToast());
        type(R.id.et_value, "13.8");
        click(R.id.btn_write);
        assertEquals("请输入整数", ShadowToast.getTextOfLatestToast());
        // Gives any request that was wrongly sent time to arrive. An empty settings map and a
        // blank result then show that neither rejected value was sent.
        Thread.sleep(200);
        idle();
        assertTrue(server.settings.isEmpty());
        assertEquals("", text(R.id.tv_set_result));

        useMissingPath();
        // A negative whole number passes the checks above, so this request reaches the server and
        // gets the 404.
        type(R.id.et_value, "-5");
        click(R.id.btn_write);
        await(() -> text(R.id.tv_set_result).equals("写入失败（HTTP 404）"));
    }
}
