/*
 * Sends one analytics metric to the platform as a JSON POST on a background thread and reports the
 * outcome. doInBackground picks a serializer by the metric's runtime type, and each post method
 * turns the metric into JSON through Utils and hands it to postJson, which does the HTTP exchange.
 * The integer that flows back is either an HTTP status or a sentinel: 1 when the body or URL could
 * not be built, 2 for a timeout or other I/O failure. onPostExecute logs that value and passes it
 * unchanged to the listener, which is also told when the request begins.
 */
package tv.zenmetor.analytics.request;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.PeriodicMetric;
import tv.zenmetor.logger.LoggerManager;

public class PostMetricsAsyncTask extends AsyncTask<Object, Void, Integer> {

    public static final String POST_METRIC_LOG_TAG = "PostMetricsAsyncTask";
    public static final int POST_METRICS_REQUEST_TIMEOUT = 5000;


    private IListener listener;
    private String metricsUrl;


    /**
     * The URL and listener stay fixed for the task's life; a null listener is allowed, and a null
     * URL is only caught when posting.
     */
    public PostMetricsAsyncTask(String platformMetricsURL, IListener listener) {
        this.metricsUrl = platformMetricsURL;
        this.listener = listener;
    }


    @Override
    protected Integer doInBackground(Object... objects) {
        // This runs on the AsyncTask worker thread, so the begin callback does not arrive on the
        // UI thread.
        if (listener != null) {
            listener.onPostMetricsRequestBegins(metricsUrl);
        }
        // Starting at 1 means an argument of none of the three types is reported like a
        // serialization failure. At least one argument must be passed, and the Metric test runs
        // first, so an object that passes it never reaches the later checks.
        int status = 1;
        if (objects[0] instanceof Metric) {
            status = postEndSessionMetric((Metric) objects[0]);
        } else if (objects[0] instanceof PeriodicMetric) {
            status = postPeriodicMetric((PeriodicMetric) objects[0]);
        } else if (objects[0] instanceof CreationMetric) {
            status = postCreationMetric((CreationMetric) objects[0]);
        }
        return status;
    }


    /**
     * All three post methods share one shape: build JSON with the matching Utils serializer,
     * return 1 if that yields null, otherwise return whatever postJson returns.
     */
    protected int postEndSessionMetric(Metric metric) {
        JSONObject json = Utils.getInstance().paramsJsonFromEndSessionMetrics(metric);
        if (json == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Failed creating json");
            return 1;
        }
        return postJson(json);
    }

    protected int postPeriodicMetric(PeriodicMetric metric) {
        JSONObject json = Utils.getInstance().paramsJsonFromPeriodicMetrics(metric);
        if (json == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Failed creating json");
            return 1;
        }
        return postJson(json);
    }

    protected int postCreationMetric(CreationMetric metric) {
        JSONObject json = Utils.getInstance().paramsJsonFromCreationMetrics(metric);
        if (json == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Failed creating json");
            return 1;
        }
        return postJson(json);
    }

    private int postJson(JSONObject json) {
        LoggerManager.getInstance().printMetricsInfoLogs("Posting metrics...");

        // Checked here rather than in the constructor, so a task built without a URL still runs
        // and ends with status 1.
        if (metricsUrl == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("metrics platform URL is null, can't post metrics.");
            return 1;
        }
        LoggerManager.getInstance().printMetricsVerboseLogs("Creating URL object from url : " + metricsUrl);
        URL url = null;
        try {
            url = new URL(metricsUrl);
        } catch (MalformedURLException e) {
            LoggerManager.getInstance().printMetricsErrorLogs(e.toString());
            return 1;
        }
        LoggerManager.getInstance().printMetricsVerboseLogs("URL object : " + url);
        HttpURLConnection urlConnection = null;
        int responseCode;
        try {
            LoggerManager.getInstance().printMetricsVerboseLogs("Init HttpUrlConnection...");
            // Both branches get the same configuration below; the HTTPS branch only differs in the
            // type it casts to.
            if (url.getProtocol().toLowerCase().equals("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setRequestMethod("POST");
            // Connecting and reading the response are each bounded by the same 5000 ms value as
            // the keep-alive and teardown connect timeouts.
            urlConnection.setConnectTimeout(POST_METRICS_REQUEST_TIMEOUT);
            urlConnection.setReadTimeout(POST_METRICS_REQUEST_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            LoggerManager.getInstance().printMetricsVerboseLogs("preparing body parameters...");
            // setDoOutput has to come before getOutputStream, which opens the connection and sends
            // the headers; the body is the JSON text as UTF-8 bytes.
            urlConnection.setDoOutput(true);
            String stringJson = json.toString();
            LoggerManager.getInstance().printMetricsVerboseLogs("stringified metrics : " + stringJson);
            byte[] outputInBytes = stringJson.getBytes("UTF-8");
            OutputStream os = urlConnection.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();

            LoggerManager.getInstance().printMetricsVerboseLogs("Starting connection...");
            // The output stream has already opened the connection by now; getResponseCode then
            // waits for the reply, bounded by the read timeout.
            urlConnection.connect();
            LoggerManager.getInstance().printMetricsVerboseLogs("...connection is over.");
            responseCode = urlConnection.getResponseCode();
            LoggerManager.getInstance().printMetricsVerboseLogs("status code : " + responseCode);
        } catch(SocketTimeoutException e) {
            LoggerManager.getInstance().printMetricsErrorLogs("socket timeout exception !");
            return 2;
        } catch (IOException e) {
            LoggerManager.getInstance().printMetricsDebugLogs("failed connection to " + metricsUrl);
            return 2;
        } finally {
            // The finally block runs on every exit, including the return 2 paths, so the
            // connection is released even after a timeout.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer status) {
        LoggerManager.getInstance().printMetricsDebugLogs("Posting metrics request executed.");
        LoggerManager.getInstance().printMetricsDebugLogs("Async task did end with status code : " + status);
        // Runs on the UI thread once doInBackground returns. Only 200, 201 and 202 count as
        // success; a 404, for example, reaches the last branch, and the listener still receives
        // 404.
        if (status == 200 || status == 201 || status == 202) {
        	LoggerManager.getInstance().printMetricsInfoLogs("Metrics posted successfully.");
        } else {
        	LoggerManager.getInstance().printMetricsInfoLogs("Failed to post metrics");
            // 1 and 2 are postJson's sentinels and cannot clash with real HTTP status codes.
            if (status == 1) {
                LoggerManager.getInstance().printMetricsErrorLogs("Failed stringified Metric object.");
            } else if (status == 2){
                LoggerManager.getInstance().printMetricsErrorLogs("Failed connecting to " + metricsUrl);
            } else {
                LoggerManager.getInstance().printMetricsErrorLogs("Failed to post metrics.");
            }
        }

        if (listener != null) {
            listener.onPostMetricsRequestEnds(status);
        }
    }


    static final HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };


    public interface IListener {

        void onPostMetricsRequestBegins(String metricsUrl);
        void onPostMetricsRequestEnds(int status);
    }
}
