/*
 * Builds one shared Retrofit MpptApi for the server address saved in the "mppt_prefs" preferences.
 * init reads the saved base URL or the default, makes sure it ends in a slash, and replaces the
 * shared instance with a fresh client. get then hands out that instance, so callers that fetch it
 * on each request pick up a changed address. get throws until init has run once.
 */
package com.sytanix.mppt.api;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 客户端封装，支持动态配置 base URL。
 */
public class ApiClient {

    private static final String PREFS = "mppt_prefs";
    private static final String KEY_BASE = "base_url";
    private static final String DEFAULT_BASE = "http://server.example:8085/";

    /**
     * volatile so that an instance replaced by init is seen by threads that call get afterwards.
     */
    private static volatile ApiClient instance;

    private final OkHttpClient okHttpClient;
    private MpptApi api;

    private ApiClient(String baseUrl) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(logging)
                .build();

        rebuildApi(baseUrl);
    }

    public static void init(SharedPreferences prefs) {
        String base = prefs.getString(KEY_BASE, DEFAULT_BASE);
        // 确保末尾有斜杠
        if (!base.endsWith("/")) base = base + "/";
        instance = new ApiClient(base);
    }

    private void rebuildApi(String baseUrl) {
        Gson gson = new GsonBuilder().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        api = retrofit.create(MpptApi.class);
    }

    public static ApiClient get() {
        if (instance == null) {
            throw new IllegalStateException("ApiClient not initialized. Call init() first.");
        }
        return instance;
    }

    public MpptApi api() {
        return api;
    }
}
