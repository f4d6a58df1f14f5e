/*
 * Repeatedly sends the current metrics to the platform as a GET query until it is stopped. Each
 * cycle sleeps five seconds, checks the shared running flag, asks the MetricManagerCmn for a fresh
 * Metric and appends its teardown string as the metrics parameter. The listener is given each URL
 * before its request and each status after it. When the loop ends, the listener gets the last
 * status, and the task returns 0 for 200 or 204 and -1 otherwise.
 */
package tv.zenmetor.analytics.request;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.zenmetor.analytics.MetricManagerCmn;
import tv.zenmetor.analytics.model.Metric;

public class SendKeepAliveAsyncTask extends AsyncTask<Object, Void, Integer> {

    public static final String SEND_KEEPALIVE_LOG_TAG = "SendKeepAliveAsyncTask";
    
    public static final int KEEPALIVE_REQUEST_TIMEOUT = 5000;
    public static final int KEEPALIVE_REQUEST_INTERVAL = 5000;
    
    private IListener listener;
    private MetricManagerCmn metricManager;

    private String metricsUrl;
    /**
     * volatile so that a stopKeepAlive call from another thread is seen by the loop without extra
     * locking.
     */
    private volatile boolean running;
    
    public SendKeepAliveAsyncTask(String platformMetricsURL, MetricManagerCmn metricManager, IListener listener) {

        this.metricsUrl = platformMetricsURL;
        this.metricManager = metricManager;
        this.listener = listener;
        running = true;
    }

    @Override
    protected Integer doInBackground(Object... objects) {

        int statusCode = 0;
        while (running) {

            // An interrupt cuts the wait short but is only logged; the loop carries on, so
            // stopping depends on the running flag alone.
            try {
        		Thread.sleep(KEEPALIVE_REQUEST_INTERVAL);
		    } catch (InterruptedException e) {
    			e.printStackTrace();
		    }

            // Rechecked after the sleep so that a stop during the wait sends no further request;
            // continue then leaves through the while test.
            if (!running) {
                continue;
            }

        	try 
        	{
	        	HttpURLConnection urlConnection = null;
	        	URL url = null;

	        	Metric metric = metricManager.retrieveMetrics();

	        	// For example, base URL U gives U?metrics= followed by the metric's teardown
	        	// string.
	        	String requestWithParams = metricsUrl + "?metrics=" + metric.getTeardownMetricsString();
                if (listener != null) {
                    listener.onKeepAliveRequestBegin(requestWithParams);
                }

	        	url = new URL(requestWithParams);
	        	urlConnection = (HttpURLConnection)url.openConnection();
	        	urlConnection.setRequestMethod("GET");
	        	urlConnection.setConnectTimeout(KEEPALIVE_REQUEST_TIMEOUT);
	        	urlConnection.connect();
	        	
	        	statusCode = urlConnection.getResponseCode();
	        	urlConnection.disconnect();
                if (listener != null) {
                    listener.onKeepAliveRequestRetry(statusCode);
                }
                
        	} catch (Exception e) {
				e.printStackTrace();
        	}
        }

        if (listener != null) {
            listener.onKeepAliveRequestsEnds(statusCode);
        }
        return (statusCode == 200 || statusCode == 204) ? 0 : -1;
    }

    /**
     * Only clears the flag; the loop sees it after its current sleep or request, so the end
     * callback can come up to one interval plus one request later.
     */
    public void stopKeepAlive() {
        this.running = false;
    }
    
    public boolean isActive() {
        return running;
    }

    public String readFullyAsString(InputStream inputStream, String encoding) throws IOException
    {
        return readFully(inputStream).toString(encoding);
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the stream is not closed here.
     */
    private ByteArrayOutputStream readFully(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1)
        {
            baos.write(buffer, 0, length);
        }
        return baos;
    }

    public interface IListener
    {
        void onKeepAliveRequestBegin(String keepAliveUrl);
        void onKeepAliveRequestRetry(int statusCode);
        void onKeepAliveRequestsEnds(int statusCode);
    }
}
