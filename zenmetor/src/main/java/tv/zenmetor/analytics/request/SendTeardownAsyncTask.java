/*
 * Sends a single GET to the platform URL and reports the outcome. The listener is given the URL
 * before the request and the HTTP status once a response arrives. The task returns 0 for 200 or
 * 204 and -1 otherwise.
 */
package tv.zenmetor.analytics.request;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SendTeardownAsyncTask extends AsyncTask<Object, Void, Integer> {

    public static final String SEND_TEARDOWN_LOG_TAG = "SendTeardownAsyncTask";

    public static final int TEARDOWN_REQUEST_TIMEOUT = 5000;

    private IListener listener;
    
    private String metricsUrl;

    public SendTeardownAsyncTask(String platformMetricsURL, IListener listener) {

        this.metricsUrl = platformMetricsURL;
        this.listener = listener;
    }


    @Override
    protected Integer doInBackground(Object... objects) 
    {		
        if (listener != null) {
            listener.onTeardownRequestBegins(metricsUrl);
        }

        HttpURLConnection urlConnection = null;
        URL url = null;

        try 
        {
        	url = new URL(metricsUrl);
        } 
        catch (MalformedURLException e) 
        {
			e.printStackTrace();
			// A malformed URL ends the task with -1 before any request, and onTeardownRequestEnds
			// is not called.
			return -1;
        }

        int statusCode;
        try {

        	urlConnection = (HttpURLConnection)url.openConnection();
        	urlConnection.setRequestMethod("GET");
        	// Only the connect phase has a timeout set here; reading the response uses the
        	// connection's default.
        	urlConnection.setConnectTimeout(TEARDOWN_REQUEST_TIMEOUT);
        	urlConnection.connect();

        	statusCode = urlConnection.getResponseCode();
        	urlConnection.disconnect();
            if (listener != null) {
                listener.onTeardownRequestEnds(statusCode);
            }

	    } catch (Exception e) {
			e.printStackTrace();
			return -1;
	    }

        return (statusCode == 200 || statusCode == 204) ? 0 : -1;
    }


    public interface IListener
    {
        void onTeardownRequestBegins(String teardownUrl);
        void onTeardownRequestEnds(int statusCode);
    }
}
