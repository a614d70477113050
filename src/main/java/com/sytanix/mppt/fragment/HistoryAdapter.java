/*
 * Shows history records as RecyclerView rows, each with a timestamp line and a summary line. The
 * adapter keeps a reference to the list it was given, so the owner of that list changes it and
 * then calls a notify method to refresh the rows.
 */
package com.sytanix.mppt.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytanix.mppt.R;
import com.sytanix.mppt.model.HistoryData;

import java.util.List;
import java.util.Locale;

/**
 * 历史记录列表 Adapter。
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

    private final List<HistoryData.HistoryItem> items;

    public HistoryAdapter(List<HistoryData.HistoryItem> items) {
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int pos) {
        HistoryData.HistoryItem it = items.get(pos);
        // A missing timestamp is shown as blank.
        h.tvTime.setText(it.ts != null ? it.ts : "");
        // Locale.US keeps the decimal point a dot on every device. Voltage and power are rounded
        // to one decimal, so 13.27 becomes "13.3", and the two %d fields need integer values.
        h.tvBody.setText(String.format(Locale.US,
                "\u7535\u538b %.1f V \u00b7 \u529f\u7387 %.1f W \u00b7 SOC %d%% \u00b7 \u6e29\u5ea6 %d\u2103",
                it.batteryVoltage, it.power, it.batterySoc, it.temperature));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView tvTime, tvBody;
        Holder(View v) {
            super(v);
            tvTime = v.findViewById(R.id.tv_h_time);
            tvBody = v.findViewById(R.id.tv_h_body);
        }
    }
}
