/*
 * Gson model for one page of history records: total, page and page_size describe the paging, and
 * data holds the rows. Each row is a timestamped subset of the realtime readings, with ts kept as
 * an unparsed string.
 */
package com.sytanix.mppt.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** 历史数据响应体 */
public class HistoryData {
    @SerializedName("total") public long total;
    @SerializedName("page") public int page;
    @SerializedName("page_size") public int pageSize;
    /**
     * Gson leaves this null when the key is absent.
     */
    @SerializedName("data") public List<HistoryItem> data;

    public static class HistoryItem {
        @SerializedName("id") public long id;
        @SerializedName("ts") public String ts;
        @SerializedName("battery_voltage") public double batteryVoltage;
        @SerializedName("pv_voltage") public double pvVoltage;
        @SerializedName("pv_current") public double pvCurrent;
        @SerializedName("power") public double power;
        @SerializedName("battery_soc") public int batterySoc;
        @SerializedName("temperature") public int temperature;
    }
}
