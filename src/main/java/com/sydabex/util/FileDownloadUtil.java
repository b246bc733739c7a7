/*
 * Downloads a URL to a local file with an async OkHttp call and reports progress, completion or
 * failure through DownloadCallback. It creates the parent folder of filePath first, then writes
 * the response body in 4 KB chunks. After each chunk it reports the percentage received. All
 * callback methods are invoked from OkHttp's background thread, so UI updates in them must be
 * posted to the main thread.
 */
package com.sydabex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloadUtil {

    public interface DownloadCallback {
        void onProgressUpdate(int progress);
        void onDownloadComplete(String filePath);
        void onFailure(String errorMessage);
    }

    public static void downloadFile(String fileUrl, String filePath, final DownloadCallback callback) {
        //创建父目录
        String folder = filePath;
        // The folder is everything before the last '/', for example "/sdcard/app/a.zip" gives
        // "/sdcard/app".
        int idx = folder.lastIndexOf("/");
        if (idx > 0) {
            folder = folder.substring(0, idx);
        }
        File dir = new File(folder);
        if (!dir.exists())
            dir.mkdirs();

        // 创建OkHttp客户端对象
        OkHttpClient client = new OkHttpClient();

        // 创建请求对象
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        // 发送异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 处理请求失败的情况
                e.printStackTrace();
                // Network-level errors such as no connection or a timeout arrive here with the
                // exception's message.
                callback.onFailure(e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 处理请求成功的情况
                if (!response.isSuccessful()) {
                    // For a non-2xx status the file is never opened, so no file is created.
                    callback.onFailure("Download failed: " + response.code());
                    return;
                }

                // 创建文件对象
                File file = new File(filePath);

                // Try-with-resources closes both the body stream and the file output, on success
                // and on error alike.
                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    long totalBytesRead = 0L;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        // Progress is computed in long math before the cast. For example, 2048 of
                        // 8192 bytes gives 2048*100/8192 = 25.
                        totalBytesRead += bytesRead;

                        // 计算下载进度
                        int progress = (int) (totalBytesRead * 100 / response.body().contentLength());
                        callback.onProgressUpdate(progress);
                    }



                    // Completion is reported only after the read loop reaches end of stream.
                    callback.onDownloadComplete(filePath);


                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
