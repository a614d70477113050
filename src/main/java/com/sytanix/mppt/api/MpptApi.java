/*
 * Declares the server's HTTP endpoints, resolved against the base URL chosen in ApiClient. Gson
 * turns the JSON replies into the model classes, or into plain string-keyed maps for health and
 * status.
 */
package com.sytanix.mppt.api;

import com.sytanix.mppt.model.HistoryData;
import com.sytanix.mppt.model.RealtimeData;
import com.sytanix.mppt.model.SettingResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * MPPT 服务器 Retrofit 接口定义。
 */
public interface MpptApi {

    @GET("api/health")
    Call<Map<String, Object>> getHealth();

    @GET("api/status")
    Call<Map<String, Object>> getStatus();

    @GET("api/data")
    Call<RealtimeData> getRealtime(@Query("device_addr") int deviceAddr);

    @GET("api/history")
    Call<HistoryData> getHistory(@QueryMap Map<String, String> params);

    @POST("api/settings")
    Call<SettingResult> writeSetting(@Body SettingRequest body);

    /** 设置请求体 */
    class SettingRequest {
        /**
         * The default Gson built in ApiClient writes field names unchanged as JSON keys, so these
         * names are the keys of the settings request body.
         */
        public int device_addr;
        public String param;
        public int value;

        public SettingRequest(int device_addr, String param, int value) {
            this.device_addr = device_addr;
            this.param = param;
            this.value = value;
        }
    }
}
