/*
 * Queries today's history when the button is pressed and fills one list that both the RecyclerView
 * adapter and a chart read. The chart is redrawn by loading a generated HTML page into a WebView.
 * A successful reply replaces the list contents, notifies the adapter and then rebuilds the chart
 * from that same list, so rows and chart show the same records.
 */
package com.sytanix.mppt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytanix.mppt.R;
import com.sytanix.mppt.api.ApiClient;
import com.sytanix.mppt.model.HistoryData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 历史数据页：查询今天的记录，用 WebView 画曲线并以列表显示。
 */
public class HistoryFragment extends Fragment {

    private WebView webView;
    private RecyclerView recycler;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
     */
    private final List<HistoryData.HistoryItem> items = new ArrayList<>();
    private HistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        webView = v.findViewById(R.id.chart_webview);
        recycler = v.findViewById(R.id.history_list);
        Button btnQuery = v.findViewById(R.id.btn_history_query);
        TextView tvRange = v.findViewById(R.id.tv_history_range);

        // JavaScript must be enabled because a script inside the generated page draws the chart.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HistoryAdapter(items);
        recycler.setAdapter(adapter);

        tvRange.setText("\u533a\u95f4\uff1a\u4eca\u5929");
        btnQuery.setOnClickListener(this::queryHistory);
        return v;
    }

    private void queryHistory(View v) {
        Map<String, String> params = new HashMap<>();
        // start is only today's date, while end is the current time to the second, both in the
        // device's default time zone. The request asks for page 1 with a page size of 100.
        params.put("start", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        params.put("end", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("page", "1");
        params.put("page_size", "100");

        ApiClient.get().api().getHistory(params).enqueue(new Callback<HistoryData>() {
            @Override
            public void onResponse(Call<HistoryData> call, Response<HistoryData> response) {
                // A reply that arrives after the page has closed has no context to show it in.
                if (!isAdded()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(getContext(), "\u67e5\u8be2\u5931\u8d25 HTTP " + response.code(), Toast.LENGTH_SHORT).show();
                    return;
                }
                HistoryData data = response.body();
                items.clear();
                // A reply with no data array leaves the list empty, which clears the rows and
                // draws an empty chart.
                if (data.data != null) items.addAll(data.data);
                adapter.notifyDataSetChanged();
                loadChart(items);
            }

            @Override
            public void onFailure(Call<HistoryData> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "\u67e5\u8be2\u5931\u8d25\uff1a" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadChart(List<HistoryData.HistoryItem> list) {
        // Each record becomes a JS object literal such as {p:120.5,v:13.2,soc:80,t:"..."}. The
        // numbers use Java's own formatting, and only the timestamp needs escaping.
        StringBuilder data = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            HistoryData.HistoryItem it = list.get(i);
            if (i > 0) data.append(",");
            data.append("{p:").append(it.power).append(",v:").append(it.batteryVoltage)
                    .append(",soc:").append(it.batterySoc).append(",t:\"").append(esc(it.ts)).append("\"}");
        }
        data.append("]");

        // Each series is scaled to its own minimum and maximum inside the 870×250 frame. For power
        // values 10, 20 and 30, n is 2, so x runs 30, 465, 900 and y runs 300, 175, 50. A flat
        // series divides by 1 and lies on the bottom edge. An empty list draws only the frame, and
        // a single record gives a moveTo with no visible line.
        String html = "<!DOCTYPE html><meta charset='utf-8'><style>body{margin:0;font:12px sans-serif;background:#fff}"
                + "canvas{display:block;margin:8px}</style><body>"
                + "<script>var D=" + data + ";"
                + "var c=document.createElement('canvas');c.width=940;c.height=320;document.body.appendChild(c);"
                + "var x=c.getContext('2d');"
                + "function ymin(key){var m=D[0]?D[0][key]:0;for(var i=1;i<D.length;i++)m=Math.min(m,D[i][key]);return m;}"
                + "function ymax(key){var m=D[0]?D[0][key]:0;for(var i=1;i<D.length;i++)m=Math.max(m,D[i][key]);return m;}"
                + "function line(key,col){var mi=ymin(key),ma=ymax(key),n=Math.max(1,D.length-1);"
                + "x.strokeStyle=col;x.lineWidth=2;x.beginPath();"
                + "for(var i=0;i<D.length;i++){var px=30+i/n*870;var py=300-(D[i][key]-mi)/((ma-mi)||1)*250;"
                + "i?x.lineTo(px,py):x.moveTo(px,py);}x.stroke();}"
                + "x.strokeStyle='#ddd';x.strokeRect(30,50,870,250);"
                + "line('p','#e53935');line('v','#1e88e5');line('soc','#43a047');"
                + "</script><style>.lg{font:12px sans-serif} .r{display:inline-block;width:12px;height:12px;margin:0 4px 0 14px;vertical-align:middle}</style>"
                + "<div class='lg'><span class='r' style='background:#e53935'></span>\u529f\u7387W"
                + "<span class='r' style='background:#1e88e5'></span>\u7535\u538bV"
                + "<span class='r' style='background:#43a047'></span>SOC%</div></body>";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // 转义为可嵌入脚本的 JS 字符串内容
    private String esc(String s) {
        // Backslashes are doubled first so that the ones added before quotes are not doubled
        // again. Quotes are escaped to keep the text inside the JS string, and "<" becomes \x3c so
        // a "</script>" inside a timestamp cannot end the script block.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
    }
}
