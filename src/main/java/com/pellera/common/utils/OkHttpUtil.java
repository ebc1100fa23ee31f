/*
 * Wraps one OkHttpClient behind a lazy singleton, which reuses the client's connection and thread
 * pools. get and postFile build a request from a parameter map and pass it to enqueue. enqueue
 * turns OkHttp's outcome into exactly one ResponseCallback call: onFailure for transport errors,
 * non-2xx codes and body read errors, or onResponse with the body text. downloadFile skips the
 * callback. It streams to a file, checks it, and reports success only by posting a MessageEvent on
 * the default EventBus.
 */
package com.pellera.common.utils;

import android.content.Context;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.PathUtils;
import com.pellera.common.utils.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP calls over one shared OkHttp client. Every call is enqueued, so callbacks run on an OkHttp
 * thread. A transport error or a non-2xx answer goes to onFailure, the body string to onResponse.
 * Map entries with a null value are left out of the request.
 */
public class OkHttpUtil {
    private static final String TAG = "OkHttpUtil";
    private static volatile OkHttpUtil instance;

    /**
     * Created once per process with default settings; every request in the app shares it.
     */
    private final OkHttpClient client = new OkHttpClient();

    private OkHttpUtil() {
    }

    /** The context is not needed by the client; it is accepted to match the callers. */
    public static OkHttpUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (OkHttpUtil.class) {
                if (instance == null) {
                    instance = new OkHttpUtil();
                }
            }
        }
        return instance;
    }

    /** GET with the params as the query string. */
    public void get(String url, Map<String, Object> params, ResponseCallback cb) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, in the caller's thread
        // and before anything is enqueued.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // Values are sent via String.valueOf, so numbers and booleans go out as their
                    // text form and are URL-encoded by the builder.
                    builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        enqueue(request, cb);
    }

    /** Multipart POST: the params as form fields and the file as the part named "file". */
    public void postFile(String url, Map<String, Object> params, String filePath, ResponseCallback cb) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        File file = new File(filePath);
        // The file is read when the request body is written, not here, so a missing file shows up
        // later as an onFailure.
        builder.addFormDataPart("file", file.getName(),
                RequestBody.create(file, MediaType.parse("application/octet-stream")));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        enqueue(request, cb);
    }

    /**
     * Saves the body to PathUtils.getInternalAppFilesPath() + "/" + fileName. When md5 is non-empty
     * the file must match it (hex, any case), or it is deleted. A saved file is announced with
     * MessageEvent("INSTALL_APK", path) when install is true, else MessageEvent("DOWNLOAD_DONE",
     * path). Failures are only logged.
     */
    public void downloadFile(String url, String fileName, String md5, boolean install) {
        // An existing file with this name is overwritten, because FileOutputStream truncates it
        // when opened.
        File file = new File(PathUtils.getInternalAppFilesPath() + "/" + fileName);
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLog.e(TAG, "downloadFile failed: " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx answer returns before the FileOutputStream is opened, so no file
                    // is created or changed.
                    if (!response.isSuccessful()) {
                        MyLog.e(TAG, "downloadFile " + url + " HTTP " + response.code());
                        return;
                    }
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // Removes a partly written file after a read or write error so it cannot pass
                    // as a finished download.
                    file.delete();
                    MyLog.e(TAG, "downloadFile save failed: " + file, e);
                    return;
                }
                // The hash is computed only after both streams are closed, so it covers the
                // complete file.
                if (md5 != null && !md5.isEmpty()) {
                    String actual = EncryptUtils.encryptMD5File2String(file);
                    if (!md5.equalsIgnoreCase(actual)) {
                        file.delete();
                        MyLog.e(TAG, "downloadFile md5 mismatch: " + file + " expected " + md5 + " got " + actual);
                        return;
                    }
                }
                MyLog.d(TAG, "downloadFile done: " + file.getAbsolutePath());
                // Posted from the OkHttp thread; subscribers decide their own delivery thread.
                EventBus.getDefault().post(new MessageEvent(install ? "INSTALL_APK" : "DOWNLOAD_DONE",
                        file.getAbsolutePath()));
            }
        });
    }

    private void enqueue(Request request, ResponseCallback cb) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String res;
                // Closing the body in try-with-resources releases the connection on every path,
                // including the non-2xx one.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        cb.onFailure(new IOException("HTTP " + response.code() + " " + request.url()));
                        return;
                    }
                    // string() reads the whole body into memory, which suits the small JSON
                    // replies this is used for.
                    res = body.string();
                } catch (IOException e) {
                    cb.onFailure(e);
                    return;
                }
                // Called after the body is closed and outside the try, so an exception thrown by
                // the callback is not turned into a second onFailure call.
                cb.onResponse(res);
            }
        });
    }
}
