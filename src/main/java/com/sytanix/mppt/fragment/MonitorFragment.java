/*
 * Polls the realtime endpoint every 2 seconds while the fragment is resumed and writes the
 * formatted readings into nine TextViews. onResume starts a main-looper Runnable that fetches and
 * then reschedules itself, and onPause removes it and clears the active flag. Each Retrofit
 * callback hands the body's data to render. Failures, and exceptions thrown while building the
 * call, only change the timestamp line. onCreateView must run before polling starts, because the
 * callbacks write to the views it looks up.
 */
package com.sytanix.mppt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sytanix.mppt.R;
import com.sytanix.mppt.api.ApiClient;
import com.sytanix.mppt.model.RealtimeData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 实时监测：每 2 秒轮询一次实时数据并展示。
 */
public class MonitorFragment extends Fragment {

    private TextView tvUpdate, tvBattery, tvPv, tvPower, tvSoc, tvTemp, tvGen, tvState, tvFault;

    /**
     * Bound to the main looper, so the poller and its view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gates the failure messages: true from onResume until onPause.
     */
    private boolean active = true;

    /**
     * Fetches first and then reschedules 2000 ms later, so each tick sends a new request whether
     * or not the previous one has returned.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            fetchRealtime();
            handler.postDelayed(this, 2000);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_monitor, container, false);
        tvUpdate = v.findViewById(R.id.tv_update);
        tvBattery = v.findViewById(R.id.tv_battery);
        tvPv = v.findViewById(R.id.tv_pv);
        tvPower = v.findViewById(R.id.tv_power);
        tvSoc = v.findViewById(R.id.tv_soc);
        tvTemp = v.findViewById(R.id.tv_temp);
        tvGen = v.findViewById(R.id.tv_gen);
        tvState = v.findViewById(R.id.tv_state);
        tvFault = v.findViewById(R.id.tv_fault);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Removing before posting keeps a single poller chain queued, even if onResume runs twice
        // without an onPause.
        handler.removeCallbacks(poller);
        handler.post(poller);
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        // Stops future ticks only; a request already enqueued can still call back afterwards.
        handler.removeCallbacks(poller);
    }

    private void fetchRealtime() {
        // The catch covers exceptions thrown by ApiClient.get() or api() before any request is
        // sent, shown as the not-initialised text.
        try {
            ApiClient.get().api().getRealtime(1).enqueue(new Callback<RealtimeData>() {
                @Override
                public void onResponse(Call<RealtimeData> call, Response<RealtimeData> resp) {
                    // A non-2xx reply or an empty body is ignored, so the previous values stay on
                    // screen.
                    if (resp.isSuccessful() && resp.body() != null) render(resp.body().data);
                }

                @Override
                public void onFailure(Call<RealtimeData> call, Throwable t) {
                    if (active && isAdded()) tvUpdate.setText(now() + " | 请求失败");
                }
            });
        } catch (Exception e) {
            if (active && isAdded()) tvUpdate.setText(now() + " | 未初始化");
        }
    }

    /**
     * A null data object returns without touching any view. Decimals use Locale.US so the
     * separator is always '.', e.g. 12.345 becomes "12.3 V". Integers are concatenated as they
     * are.
     */
    private void render(RealtimeData.DeviceData d) {
        if (d == null) return;
        tvUpdate.setText("更新时间：" + now());
        tvBattery.setText(String.format(Locale.US, "%.1f V", d.batteryVoltage));
        tvPv.setText(String.format(Locale.US, "%.1f V / %.1f A", d.pvVoltage, d.pvCurrent));
        tvPower.setText(String.format(Locale.US, "%.1f W", d.power));
        tvSoc.setText(d.batterySoc + " %");
        tvTemp.setText(d.temperature + " ℃");
        tvGen.setText(String.format(Locale.US, "%.1f kWh", d.totalGeneration));
        tvState.setText(chargeStateText(d.chargeState));
        // Code 0 shows as normal; any other value is shown raw, e.g. 5 gives "故障码 5".
        tvFault.setText(d.faultCode == 0 ? "正常" : "故障码 " + d.faultCode);
    }

    /**
     * Maps codes 0 to 3 to labels; any other code falls through to a generic text, e.g. 7 gives
     * "状态 7".
     */
    private String chargeStateText(int s) {
        switch (s) {
            case 0: return "待机";
            case 1: return "充电中";
            case 2: return "浮充";
            case 3: return "停充";
            default: return "状态 " + s;
        }
    }

    /**
     * Builds a new formatter on every call, in 24-hour HH:mm:ss with the default locale.
     */
    private String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
