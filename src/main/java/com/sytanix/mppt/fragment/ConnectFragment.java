package com.sytanix.mppt.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sytanix.mppt.R;
import com.sytanix.mppt.api.ApiClient;

import java.util.Map;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 服务器连接设置页：保存服务器地址并测试连接。
 */
public class ConnectFragment extends Fragment {

    private EditText etHost, etPort;
    private TextView tvResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        etHost = view.findViewById(R.id.et_host);
        etPort = view.findViewById(R.id.et_port);
        tvResult = view.findViewById(R.id.tv_connect_result);

        Button btnSave = view.findViewById(R.id.btn_save);
        Button btnTest = view.findViewById(R.id.btn_test);

        SharedPreferences prefs = requireContext()
                .getSharedPreferences("mppt_prefs", android.content.Context.MODE_PRIVATE);

        // ===== 回显已保存的服务器地址 =====
        String currentUrl = prefs.getString("base_url", "");
        // When no address has been saved, the fields are left as inflated.
        if (!TextUtils.isEmpty(currentUrl)) {
            try {
                String cleanUrl = currentUrl.replace("http://", "").replace("https://", "");
                String[] parts = cleanUrl.split(":");
                String host = parts[0];
                int port = Integer.parseInt(parts[1].replace("/", ""));
                etHost.setText(host);
                etPort.setText(String.valueOf(port));
            } catch (Exception e) {
                // 地址格式不符时忽略
            }
        }

        // ===== 保存服务器地址 =====
        btnSave.setOnClickListener(v -> {
            String host = etHost.getText().toString().trim();
            String port = etPort.getText().toString().trim();

            // Both fields are required; an address that does not parse as a URL is not saved.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
                Toast.makeText(getContext(), "\u8bf7\u8f93\u5165\u4e3b\u673a\u548c\u7aef\u53e3", Toast.LENGTH_SHORT).show();
                return;
            }

            String baseUrl = "http://" + host + ":" + port + "/";
            // HttpUrl.parse returns null for text OkHttp cannot read as a URL, such as a
            // non-numeric port, so such text is never stored or passed to init.
            if (HttpUrl.parse(baseUrl) == null) {
                Toast.makeText(getContext(), "\u5730\u5740\u683c\u5f0f\u9519\u8bef", Toast.LENGTH_SHORT).show();
                return;
            }
            // apply updates the in-memory preferences at once, so init on the next line already
            // reads the new address while the disk write happens later.
            prefs.edit().putString("base_url", baseUrl).apply();
            ApiClient.init(prefs);
            tvResult.setText("\u5df2\u4fdd\u5b58\uff1a" + baseUrl);
            Toast.makeText(getContext(), "\u670d\u52a1\u5668\u5730\u5740\u5df2\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
        });

        // ===== 测试连接：调用 /api/health =====
        btnTest.setOnClickListener(v -> {
            String host = etHost.getText().toString().trim();
            String port = etPort.getText().toString().trim();

            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
                Toast.makeText(getContext(), "\u8bf7\u8f93\u5165\u4e3b\u673a\u548c\u7aef\u53e3", Toast.LENGTH_SHORT).show();
                return;
            }

            tvResult.setText("\u6b63\u5728\u6d4b\u8bd5\u8fde\u63a5...");

            // 先保存地址并重建客户端
            String baseUrl = "http://" + host + ":" + port + "/";
            if (HttpUrl.parse(baseUrl) == null) {
                tvResult.setText("\u8fde\u63a5\u5931\u8d25\uff1a\u5730\u5740\u683c\u5f0f\u9519\u8bef");
                return;
            }
            // The test also saves the typed address, so after a test it is the active server even
            // if save was never pressed.
            prefs.edit().putString("base_url", baseUrl).apply();
            ApiClient.init(prefs);

            // 调用 /api/health
            ApiClient.get().api().getHealth().enqueue(
                    new Callback<Map<String, Object>>() {
                        @Override
                        public void onResponse(Call<Map<String, Object>> call,
                                               Response<Map<String, Object>> response) {
                            // Only a 2xx reply with a parsed body counts as connected. Any other
                            // status shows just its code.
                            if (response.isSuccessful() && response.body() != null) {
                                tvResult.setText("\u8fde\u63a5\u6210\u529f\uff1a" + response.body().toString());
                            } else {
                                tvResult.setText("\u8fde\u63a5\u5931\u8d25\uff08HTTP " + response.code() + "\uff09");
                            }
                        }

                        @Override
                        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                            tvResult.setText("\u8fde\u63a5\u5931\u8d25\uff1a" + t.getMessage());
                        }
                    });
        });

        return view;
    }
}
