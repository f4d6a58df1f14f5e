package tv.zenmetor.analytics;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zenmetor.analytics.request.Utils;
import tv.zenmetor.logger.LoggerManager;

/**
 * Resolves redirected content URLs from the redirector or the umbrella CDN
 */
public class RedirectorCDNManager {

    /**
     * Appended to the protocol and host of the requested URL; its path and port are dropped.
     */
    private String apiPath = "/api/v1/redirector";
    /**
     * instance of the Redirectorcdn
     */
    private static RedirectorCDNManager instance;

    /**
     * private constructor to set the singleton, used while calling getInstance
     */
    private RedirectorCDNManager() {
        // Permission to send an HttpRequest with the main thread
        // Should be avoided in the android documentation

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lets the network calls below run on whichever thread calls them, including the main
        // thread.
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * To get the instance of the redirector manager
     * @return Singleton instance
     */
    public static synchronized RedirectorCDNManager getInstance() {
        if (instance == null)
            instance = new RedirectorCDNManager();

        return instance;
    }


    /**
     * Returns an empty string on empty input, bad URL or I/O failure; sets the metric session ID
     * even when parsing failed.
     */
    public String getRedirectedUrlFromUCDN(String requestedURL) {

        //debug logs
        LoggerManager.getInstance().printRedirectorInfoLogs("getting redirected URL from UCDN: " + requestedURL);

        // parse URL to see if empty
        if(requestedURL == null || requestedURL.equals("")){

            //error logs
            LoggerManager.getInstance().printRedirectorErrorLogs("umbrella CDN IP is null.");
            return "";
        }

        URL url;
        JSONObject json = null;
        URL parsedRequestURL = null;
        //parsing URL to get protocol and host
        try {
            parsedRequestURL = new URL(requestedURL);
            url = new URL(parsedRequestURL.getProtocol() + "://" + parsedRequestURL.getHost() + apiPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }

        //stream bufferHttp
        StringBuffer buffer = new StringBuffer("");
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Connecting and reading the response are each bounded to 20 s.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            //getting Body parameters
            //debug logs
            LoggerManager.getInstance().printRedirectorDebugLogs("preparing body parameters...");

            urlConnection.setDoOutput(true);

            // Quoting escapes the URL so the body stays valid JSON.
            String body = "{\"url\":" + JSONObject.quote(requestedURL) + "}";
            byte[] outputInBytes = body.getBytes("UTF-8");
            OutputStream os = urlConnection.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();

            //send request
            urlConnection.connect();

            //Get status code
            int statusCode = urlConnection.getResponseCode();

            //debug logs
            LoggerManager.getInstance().printRedirectorDebugLogs("status code : " + statusCode);


            // Error statuses make getInputStream throw an IOException, which returns an empty
            // string.
            BufferedReader stream = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = "";
            while ((line = stream.readLine()) != null) {
                buffer.append(line);
            }
            urlConnection.disconnect();

            //verify buffer before using it
            try {
                // On a parse failure json stays null and is passed to the parsers below.
                json = new JSONObject(buffer.toString());
            } catch (JSONException js) {
                //error logs
                LoggerManager.getInstance().printMetricsErrorLogs("failed to parse umbrellaCDN reponse: JSONException.");
            }



        } catch (SocketTimeoutException e) {

            //error logs
            LoggerManager.getInstance().printMetricsErrorLogs("failed connection to umbrellaCDN: socket timeout exception.");
            return "";

        } catch (IOException e) {

            //error logs
            LoggerManager.getInstance().printMetricsErrorLogs("failed connection to umbrellaCDN: I/O exception.");
            return "";
        }
        //extracting redirectURL from response
        String redirectedUrl = "";
        try {

            redirectedUrl = JsonResponseParser.getInstance().parseRedirectedUrl(json);

        } catch (JSONException js) {

            //error logs
            LoggerManager.getInstance().printMetricsErrorLogs("failed to extract redirectURL from umbrellaCDN reponse: JSONException.");

        }

        //debug logs
        LoggerManager.getInstance().printRedirectorInfoLogs("redirected URL : " + redirectedUrl);
        //set session ID in MetricsManager
        String sessionId = "";
        try {
            sessionId = JsonResponseParser.getInstance().parseSessionId(json);
        } catch (JSONException ex) {
            LoggerManager.getInstance().printMetricsErrorLogs("failed to extract sessionID from umbrellaCDN reponse: JSONException.");
        }
        //set the session id
        MetricManagerCmn.getMetricManager().setSessionID(sessionId);

        return redirectedUrl;
    }

    /**
     * Returns an empty string when no redirect is found, null when a redirect target is malformed.
     */
    public String getRedirectedUrl(String requestedURL, boolean allowNanoCDN) {

        URL url = null;
        String redirectedUrl = "";

        //add nano cdn host param to content url if nano is started
        if (allowNanoCDN && checkNanoCDNExists())
            requestedURL = Utils.getInstance().addQueryParameterToURL(requestedURL, MetricManagerCmn.URLPARAMETER_NANO, MetricManagerCmn.getMetricManager().getNanoCdnHost());

        //add live manifest support to content url
        requestedURL = Utils.getInstance().addQueryParameterToURL(requestedURL, MetricManagerCmn.URLPARAMETER_METRICSLIB, "1");

        //parsing URL of content
        try {
            url = new URL(requestedURL);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return "";
        }

        //Send request
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20000);
            // Redirects are not followed so the Location header of the first reply can be read.
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            //get status code
            int statusCode = conn.getResponseCode();
            //debug logs
            LoggerManager.getInstance().printRedirectorDebugLogs("status code : " + statusCode);

            //get redirect URL
            String locationHeader = conn.getHeaderField("Location");
            if ((locationHeader != null) && (locationHeader.length() > 0)) {
                //case where the redirected url is in the header
                redirectedUrl = locationHeader;
            } else {//case where the redirected is in the HTML content
                // Without a Location header, the first line of the body is taken as the URL.
                redirectedUrl = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            }
            conn.disconnect();

            //parsing redirect URL
            if ((redirectedUrl != null) && (redirectedUrl.length() > 0)) {
                // Only http or https targets are kept; anything else clears the result.
                if (redirectedUrl.matches("https?:(.*)")) {
                    try {
                        url = new URL(redirectedUrl);
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                        return null;
                    }

                    //debug logs
                    LoggerManager.getInstance().printMetricsInfoLogs("Redirect to URL : " + redirectedUrl);
                } else {

                    //warn logs
                    LoggerManager.getInstance().printMetricsWarnLogs("No Redirect URL found");
                    redirectedUrl = "";
                }
            }


        } catch (ConnectException cx) {
            //warn logs
            LoggerManager.getInstance().printMetricsWarnLogs("Can't connect to server at url: " + url.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return redirectedUrl;
    }

    public boolean checkNanoCDNExists() {

        //debug logs
        LoggerManager.getInstance().printRedirectorDebugLogs("check nano cdn existence");
        URL url = null;
        //parsing URL of content
        try {
            // Fixed status endpoint; any reply other than 200 means nanoCDN is absent.
            url = new URL("http://" + MetricManagerCmn.getMetricManager().getNanoCdnHost() + ":18081/nanocdnstatus.xml");
        } catch (MalformedURLException ex) {
            return false;
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // A short 1 s connect timeout keeps the check fast when nothing is listening.
            urlConnection.setConnectTimeout(1000);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;

            }
        } catch (ConnectException cx) {
            //info logs
            LoggerManager.getInstance().printMetricsInfoLogs("No nanocdn found at url: " + url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  false;
    }
}
