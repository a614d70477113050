/*
 * Gson model for the realtime response. SerializedName binds the snake_case JSON keys to camelCase
 * fields, so the field names can change but the key strings must match the server.
 */
package com.sytanix.mppt.model;

import com.google.gson.annotations.SerializedName;

/** 实时数据响应体 */
public class RealtimeData {
    /**
     * Null when the key is absent; MonitorFragment.render returns early in that case.
     */
    @SerializedName("data") public DeviceData data;
    @SerializedName("timestamp") public String timestamp;
    @SerializedName("online") public boolean online;
    @SerializedName("connected") public boolean connected;

    public static class DeviceData {
        @SerializedName("device_type") public int deviceType;
        @SerializedName("battery_voltage") public double batteryVoltage;
        @SerializedName("battery_soc") public int batterySoc;
        @SerializedName("battery_strings") public int batteryStrings;
        @SerializedName("pv_voltage") public double pvVoltage;
        @SerializedName("pv_current") public double pvCurrent;
        @SerializedName("power") public double power;
        @SerializedName("total_generation") public double totalGeneration;
        @SerializedName("temperature") public int temperature;
        /**
         * MonitorFragment turns 0 to 3 into state labels and shows other values raw.
         */
        @SerializedName("charge_state") public int chargeState;
        /**
         * 0 is displayed as normal, and any other value as a fault code.
         */
        @SerializedName("fault_code") public int faultCode;
    }
}
