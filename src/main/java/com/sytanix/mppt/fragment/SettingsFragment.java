/*
 * Lets the user pick one of six device parameters from a spinner, type an integer and send it as a
 * write request. The outcome is shown in a result TextView. PARAM_LABELS fills the spinner, and
 * the selected position indexes PARAMS to choose the key that is sent. doWrite checks the input
 * locally with toasts, then enqueues the request. The callback reports the server's success flag
 * and message, the HTTP code, or the transport error.
 */
package com.sytanix.mppt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sytanix.mppt.R;
import com.sytanix.mppt.api.ApiClient;
import com.sytanix.mppt.api.MpptApi;
import com.sytanix.mppt.model.SettingResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 参数设置：选取关键参数，输入数值写入，并显示写入结果。
 */
public class SettingsFragment extends Fragment {

    /** 关键参数的显示名称，与 PARAMS 一一对应 */
    private static final String[] PARAM_LABELS = {
            "故障清除/复位", "充电限制电压(0.1V)", "浮充电压(0.1V)",
            "电池类型(0-5)", "最大充电电流(0.1A)", "故障恢复定时器(分钟)"
    };
    /**
     * Keys sent to the server, looked up by the same index as PARAM_LABELS; the two arrays must
     * keep the same length and order.
     */
    private static final String[] PARAMS = {
            "fault_clear_reset", "charge_limit_voltage", "float_voltage",
            "battery_type", "max_charge_current", "fault_recovery_timer"
    };

    private Spinner spParam;
    private EditText etValue;
    private TextView tvResult;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        spParam = v.findViewById(R.id.sp_param);
        etValue = v.findViewById(R.id.et_value);
        tvResult = v.findViewById(R.id.tv_set_result);
        Button btnWrite = v.findViewById(R.id.btn_write);

        // Spinner positions 0 to 5 come from PARAM_LABELS, which is what makes PARAMS[idx] line
        // up.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, PARAM_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spParam.setAdapter(adapter);

        btnWrite.setOnClickListener(view -> doWrite());
        return v;
    }

    private void doWrite() {
        // The spinner returns -1 when nothing is selected; this is rejected below.
        int idx = spParam.getSelectedItemPosition();
        // Trimming makes whitespace-only input count as empty.
        String valStr = etValue.getText().toString().trim();
        if (idx < 0 || valStr.isEmpty()) {
            Toast.makeText(getContext(), "请选择参数并输入数值", Toast.LENGTH_SHORT).show();
            return;
        }
        final int value;
        try {
            // Decimals such as "12.5", or numbers beyond the int range, throw and show the integer
            // toast. No scaling happens here, so with the label's 0.1V unit, 14.4 V is typed as
            // 144.
            value = Integer.parseInt(valStr);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "请输入整数", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the same hard-coded 1 that MonitorFragment passes to getRealtime.
        ApiClient.get().api().writeSetting(new MpptApi.SettingRequest(1, PARAMS[idx], value))
                .enqueue(new Callback<SettingResult>() {
                    @Override
                    public void onResponse(Call<SettingResult> call, Response<SettingResult> resp) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            SettingResult r = resp.body();
                            // The server message line is added only when message is non-null.
                            tvResult.setText("参数：" + PARAM_LABELS[idx]
                                    + "\n状态：写" + (r.success ? "成功" : "失败")
                                    + (r.message != null ? "\n" + r.message : ""));
                        } else {
                            // Also reached for a 2xx reply with an empty body, e.g. it shows "HTTP
                            // 200".
                            tvResult.setText("写入失败（HTTP " + resp.code() + "）");
                        }
                    }

                    @Override
                    public void onFailure(Call<SettingResult> call, Throwable t) {
                        // If the throwable has no message, string concatenation prints "null".
                        tvResult.setText("写入失败：" + t.getMessage());
                    }
                });
    }
}
