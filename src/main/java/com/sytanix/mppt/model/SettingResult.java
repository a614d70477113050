/*
 * Gson model for the reply to a parameter write. SettingsFragment reads only success and message,
 * and message is null when the key is absent.
 */
package com.sytanix.mppt.model;

import com.google.gson.annotations.SerializedName;

/** 参数写入结果响应体 */
public class SettingResult {
    @SerializedName("success") public boolean success;
    @SerializedName("device_addr") public int deviceAddr;
    @SerializedName("param") public String param;
    @SerializedName("value") public int value;
    @SerializedName("message") public String message;
}
