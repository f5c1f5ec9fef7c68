/*
 * Sends requests through one shared OkHttpClient and hands every outcome to an HttpCallback on the
 * main thread. Each public method builds a Request and a BodyReader that turns a successful
 * Response into an HttpResult. enqueue maps failures and closes the response, and deliver posts
 * the result through mainHandler. Callbacks may therefore touch views, but the send methods return
 * before any result exists.
 */
package com.misavik.vmatch_player.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp 之上的异步请求，结果在主线程回调。
 * 这里不写日志：日志本身经由这里发往日志服务器。
 */
public class OKUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created lazily under the class lock in getInstance, so all callers share one client and its
     * connection pool.
     */
    private static OKUtils instance = null;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper at construction, so the first getInstance call may come from any
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onResponse(HttpResult httpResult);
    }

    public static synchronized OKUtils getInstance() {
        if (null == instance) {
            instance = new OKUtils();
        }
        return instance;
    }

    // 提交JSON，应答为HTTP码与应答文本
    public void sendLogDataInThread(String url, RequestParams params, HttpCallback callback) {
        postJsonInThread(url, params.getRequestParams().toString(), callback);
    }

    public void postJsonInThread(String url, String json, final HttpCallback callback) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build(), callback, new BodyReader() {
            @Override
            public HttpResult read(Response response) throws IOException {
                return new HttpResult(response.code(), response.body().string());
            }
        });
    }

    // 提交表单，HTTP 200 时应答 -100 与(加密的)应答文本
    public void sendStatisticDataInThread(String url, RequestParamsMap params, HttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        // Fields go into the form in the map's iteration order, which a HashMap does not fix.
        for (Map.Entry<String, String> entry : params.getRequestParams().entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        enqueue(new Request.Builder().url(url).post(form.build()).build(), callback, new BodyReader() {
            @Override
            public HttpResult read(Response response) throws IOException {
                // -100 marks any successful form post regardless of its 2xx status, which sets it
                // apart from HTTP codes and from -1. The text is not decrypted here.
                return new HttpResult(-100, response.body().string());
            }
        });
    }

    // 下载到文件，成功应答 200
    public void downloadFileFromUrl(String url, final File file, HttpCallback callback) {
        enqueue(new Request.Builder().url(url).build(), callback, new BodyReader() {
            @Override
            public HttpResult read(Response response) throws IOException {
                // Both streams close even if copying throws. The exception then reaches enqueue,
                // which reports -1, and the partly written file stays where it is.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                return new HttpResult(200, file.getAbsolutePath());
            }
        });
    }

    private interface BodyReader {
        HttpResult read(Response response) throws IOException;
    }

    // 失败的请求应答其HTTP码，连接失败应答 -1
    private void enqueue(Request request, final HttpCallback callback, final BodyReader reader) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new HttpResult(-1, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpResult result;
                try {
                    // The reader never sees a non-2xx response. Its HTTP code and status message
                    // are delivered instead, for example 404 with its reason phrase.
                    result = response.isSuccessful() ? reader.read(response) : new HttpResult(response.code(), response.message());
                } catch (Throwable t) {
                    // Any throw while reading, runtime ones included, becomes -1 with the
                    // exception text, so the callback always receives exactly one result.
                    result = new HttpResult(-1, t.toString());
                } finally {
                    // Runs in every case, even after string() has consumed the body, so the
                    // connection is released.
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private void deliver(final HttpCallback callback, final HttpResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result);
            }
        });
    }
}
