/*
 * Wraps OkHttp for async GET and POST of text, async image fetch, and blocking GET and POST. Each
 * async method builds a new client, enqueues the call, and hands the result to a MyHandler as a
 * Message. what=0 carries an error text, and what=1 carries the body string or a Bitmap. The
 * handler then passes the result to the ResponseListener on the thread that created it. The sync
 * methods block their caller and return null when the request throws.
 */
package com.sydabex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    private static final String TAG="HttpUtil";
    /**
     * JSON and FORM are the media types for request bodies. The shown post methods send FORM.
     */
    public static final MediaType JSON=MediaType.get("application/json");
    public static final MediaType FORM=MediaType.get("application/x-www-form-urlencoded");
    public interface ResponseListener{
        public void success(String s);
        public void successObj(Object o);
        public void error(String error);
    }
    /**
     * Listener has empty implementations, so callers can subclass it and override only the
     * callbacks they need.
     */
    public static class Listener implements ResponseListener{
        public void success(String s){}
        public void successObj(Object o){}
        public void error(String error){}
    }

    /**
     * get异步请求
     * @param url
     * @param listener
     */
    public static void get(String url, ResponseListener listener){
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(new Request.Builder().url(url).build());
        Log.d(TAG, "get() returned: " + call+"------------");
        // The handler is built with the no-arg constructor, so it binds to the calling thread's
        // Looper. The caller's thread must have one, such as the main thread, and listener
        // callbacks run there.
        final MyHandler handler = new MyHandler();
        handler.setListener(listener);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // obtainMessage sets this handler as the message target, so sendMessage delivers
                // it to handleMessage.
                Message msg = handler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = handler.obtainMessage();
                // The body is read on OkHttp's thread. Any response that arrives, whatever its
                // status code, is passed on as what=1 with its body text.
                msg.obj=response.body().string();
                msg.what=1;
                handler.sendMessage(msg);

            }
        });

    }

    /**
     * Blocking GET. It must not run on the main thread, and any exception, including a
     * network-on-main-thread error, makes it return null.
     */
    public String getSync(String url){
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(new Request.Builder().url(url).build());
        try {
            String r = call.execute().body().string();
            return r;
        } catch (Exception e) {
            System.out.println("获取数据失败"+e);
            return null;
        }
    }
    /**
     * Blocking form POST. Only IOException is caught, after which it returns null, and param must
     * already be URL-encoded, such as "a=1&b=2".
     */
    public String postSync(String url,String param){
        OkHttpClient client = new OkHttpClient();
        RequestBody body=RequestBody.create(FORM,param);
        Call call = client.newCall(new Request.Builder().url(url).post(body).build());

        try {
            Response response = call.execute();
            String response_str=response.body().string();
            return response_str;
        } catch (IOException e) {
            System.out.println("出错了,"+e);
        }
        return null;
    }

    /**
     * post异步获取
     * @param url
     * @param content
     * @param listener
     */
    public static void post(String url, String content, ResponseListener listener){

        OkHttpClient client = new OkHttpClient();
        Log.d(TAG, url);
        // The content is sent as-is with the form-urlencoded type, so the caller must encode it.
        RequestBody body= RequestBody.create(FORM,content);
        Call call = client.newCall(new Request.Builder().url(url).post(body).build());
        Log.d(TAG, "get() returned: " + call+"------------");
        final MyHandler handler = new MyHandler();
        handler.setListener(listener);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpUtil.post",String.valueOf(e.getMessage()));
                Log.e("HttpUtil.post",String.valueOf(e.getLocalizedMessage()));
                Message msg = handler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = handler.obtainMessage();
                msg.obj=response.body().string();
                msg.what=1;
                handler.sendMessage(msg);
            }
        });
    }

    static class MyHandler extends Handler{
        ResponseListener listener;
        public void setListener(ResponseListener listener){
            this.listener=listener;
        }
        // 重写handleMessage(msg)方法，把结果交给监听器
        @Override
        public void handleMessage(Message msg) {
            // what 0 means failure and what 1 means success. Any other value is ignored.
            int id = msg.what;
            Log.d(TAG, "handleMessage() returned: " + msg);
            if(id==0)
            {
                String error = (String) msg.obj;
                listener.error(error);
            }
            if (id==1)
            {
                // String payloads go to success. Anything else goes to successObj, including the
                // Bitmap from getImage or null when decoding fails.
                if(msg.obj instanceof String)
                {
                    String obj=(String) msg.obj;
                    listener.success(obj);
                }else
                {
                    listener.successObj(msg.obj);
                }

            }
        }
    }
    /**
     * The image is decoded on OkHttp's thread, and the listener gets it through successObj on the
     * handler's thread.
     */
    public static void getImage(String url, ResponseListener listener){
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(new Request.Builder().url(url).build());
        final MyHandler handler = new MyHandler();
        handler.setListener(listener);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = handler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response){
                // decodeStream returns null for data that is not an image. That null still arrives
                // as what=1.
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                Message msg = handler.obtainMessage();
                msg.obj=bitmap;
                msg.what=1;
                handler.sendMessage(msg);
            }
        });

    }
}
