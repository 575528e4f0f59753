/*
 * Runs HTTP work off the main thread and posts form data to the server. execute hands Runnables to
 * a one-thread pool, so submitted tasks run one at a time in submission order, and the blocking
 * post is the kind of call run there. post builds its Cookie header through CookUtil and sends the
 * form held by HttpParams. It then stores any Set-Cookie headers back through CookUtil and
 * broadcasts the raw reply to listeners.
 */
package com.rentalor.zhitu.phone.util;

import android.content.Intent;

import com.rentalor.zhitu.phone.ZhituApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApiUtils {
    /**
     * Numbers pool threads "ApiUtils #1", "ApiUtils #2" and so on, and runs them one step below
     * normal priority.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ApiUtils #" + mCount.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    };
    private static int threadPoolSize = 1;
    private static Executor executor = Executors.newFixedThreadPool(
            threadPoolSize, sThreadFactory);

    public static void execute(Runnable r){
        executor.execute(r);
    }

    public static JSONObject post(ZhituApplication app,
                           String posUrl, HttpParams params,
                           String type) {
        // Stays null unless the server answers 200 with a body that parses as JSON. Callers
        // therefore get the same null for a non-200 status, a network error and a bad body.
        JSONObject retJson = null;
        // A fresh client is made for each call, and its connection manager is shut down in
        // finally, so no connection is reused between calls.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(posUrl);
        try {
            httppost.setHeader("Cookie", CookUtil.getCook(app));
            httppost.setEntity(new UrlEncodedFormEntity(params.getParams(),
                "utf-8"));
            httppost.addHeader("Content-Type",
                "application/x-www-form-urlencoded");
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                String backFromServer = EntityUtils.toString(response
                    .getEntity());
                // If the body is not valid JSON this throws, and neither the cookies nor any
                // broadcast are sent.
                retJson = new JSONObject(backFromServer);
                CookUtil.setCook(response.getHeaders("Set-Cookie"), app);

                // Any type other than "1" selects the log-update broadcast. A null type throws
                // after the JSON and cookies are already set, so the JSON is still returned.
                if (type.equals("1")) { // 同步进度信息
                    Intent intent = new Intent("com.rentalor.zhitu.phone.Progress_Update_List_Action");
                    intent.putExtra("backFromServer", backFromServer);
                    app.sendBroadcast(intent);
                } else { // 提交日志修改信息
                    Intent intent = new Intent("com.rentalor.zhitu.phone.Log_Update_List_Action");
                    intent.putExtra("backFromServer", backFromServer);
                    app.sendBroadcast(intent);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return retJson;
    }
}
