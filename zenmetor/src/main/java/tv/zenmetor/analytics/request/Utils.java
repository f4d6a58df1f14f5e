package tv.zenmetor.analytics.request;

import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zenmetor.analytics.MultipathManager;
import tv.zenmetor.analytics.model.BitrateRange;
import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.PeriodicMetric;
import tv.zenmetor.logger.LoggerManager;

/**
 * Singleton class allowing to manipulate ticket, parameters from url and create json for post requests.
 *
 */
public class Utils
{

	private static Utils    instance        = null;
    private final String ipPattern       = "^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]+)?$";
    private final String ticketPattern   = "^[0-5a-z]{30,50}$";

    /**
     * Utils getter. Creates the object if it was not instantiated before.
     *
     * @return the Utils instance.
     */
	public static synchronized Utils getInstance() {
        
        if (instance == null) {
        	instance = new Utils();
        }
        return instance;
    }

    private Utils() {}

	/**
	 * Returns the first non-loopback IPv4 address of the device.
	 * 
	 * @param useIPv4 not used, only IPv4 addresses are returned.
	 * @return the IP address of the first IPv4 network interface, or null if none is found.
	 */
	public static String getDeviceIPAddress(boolean useIPv4) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    boolean isIPv4 = addr instanceof Inet4Address;
	                    if (isIPv4) { 
	                        return addr.getHostAddress();
	                    }
	                }
	            }
	        }
	    } catch (SocketException e) {
	    	LoggerManager.getInstance().printMetricsErrorLogs("Socket exception in GetIP Address of Utilities");
	    }
	    return null;
	}

	/**
	 * Retrieves the session id which is in the query parameters of the url.
	 * 
	 * @param sURL the url sent by the player.
	 * @return a string containing the session id embedded in the url.
	 */
	public String retrieveSessionIdFromQueryParameters(String sURL) {

		return retrieveParameterFromQuery(sURL, "bk-session_id");
	}

	/**
	 * Retrieves a parameter given by the user which is in the query parameters of the url.
	 * 
	 * @param sUrl the url sent from the player.
	 * @param strParameter the name of the parameter.
	 * @return a string containing the response given by the function.
	 */
	public String retrieveParameterFromQuery(String sUrl, String strParameter) {

		String parameterValue = "";
		int i = sUrl .indexOf("?");
		// The '?' must be after the first character. A URL with no query, or one that starts with
		// '?', yields an empty string.
		if(i > 0) {
			String params = sUrl.substring(i);
			// The name is matched as a plain substring of the query. The first occurrence wins,
			// even inside another parameter's name or value. j is never 0 here because params
			// always starts with '?'.
			int j = params.indexOf(strParameter);
			if(j > 0) {
				j = j + strParameter.length();
				int k = params.indexOf("&", j);
				// With no following '&', the value runs to the end of the URL. That end includes
				// any fragment.
				if(k > 0) {
					parameterValue = params.substring(j+1, k);
				} else {
					parameterValue = params.substring(j+1);
				}
			}
		}
		return parameterValue;
	}

	/**
	 * Adds the parameter and its value in the url of the manifest sent by the player. 
	 * 
	 * @param sUrl the url to which we need to append a query parameter.
	 * @param key the key of the query parameter.
	 * @param value the value of the query parameter.
	 * @return a string containing the modified url.
	 */
	public String addQueryParameterToURL(String sUrl, String key, String value) {

		if(sUrl.indexOf("?") > 0) {
			return sUrl + "&" + key + "=" + value;
		} else {
			return sUrl + "?" + key + "=" + value;
		}
	}

	/**
	 * Retrieves the ticket in between brackets from the segment url sent by the player.
	 * 
	 * @param sURL the url from whom we need to get the ticket.
	 * @return a string containing the ticket retrieved between the brackets.
	 */
	public String retrieveTicketBetweenBracketsFromURL(String sURL) {

        String ticket = "";
        LoggerManager.getInstance().saveMetricsLogs("retrieving ticket between brackets...");
        String[] segmentComponent = sURL.split("/");
        
        if(segmentComponent.length >= 4 && segmentComponent[3].matches("\\[(.*)\\]")) {
        	ticket = segmentComponent[3].substring(1, segmentComponent[3].length() - 1);
        }
        
        // A trailing ".1" is removed, so "[abcdef.1]" yields "abcdef". This also runs on an empty
        // ticket, which is left unchanged.
        if(ticket.endsWith(".1")) {
            ticket = ticket.substring(0, ticket.length() - 2);
        }
        
        if(ticket.equals("")) {
        	LoggerManager.getInstance().saveMetricsLogs("ticket is not between brackets");
        }

		return ticket;
	}

	/**
	 * Retrieves the ticket used for the metrics sent to the metrics server from the bks url.
	 * 
	 * @param bksURL the url from whom we need to get the ticket.
	 * @return a string containing the ticket retrieved within the url.
	 */
	public String retrieveTicketFromURL(String bksURL) {

		LoggerManager.getInstance().saveMetricsLogs("retrieving ticket from bks url...");
	    String ticket = "";
		String[] segmentComponent = bksURL.split("//");
		String segmentName = segmentComponent[segmentComponent.length - 1];
		List<String> segmentElements = new ArrayList<String>(Arrays.asList(segmentName.split("/")));
        
		for (String segmentElement : segmentElements) {
			
			// Only the first element that looks like an IPv4 address, with an optional port, is
			// considered. The loop stops there whether or not a ticket follows it.
			if(segmentElement.matches(ipPattern)){
				// indexOf returns the first equal element. Here that is the current one, since the
				// loop breaks at the first match.
				int indexOfElement = segmentElements.indexOf(segmentElement) + 1;
				// The element right after the address must be 30 to 50 characters, each in 0-5 or
				// a-z. Otherwise the ticket stays empty.
				if(indexOfElement > 0 && indexOfElement < segmentElements.size() && segmentElements.get(indexOfElement).matches(ticketPattern)) {
					ticket = segmentElements.get(indexOfElement);
					LoggerManager.getInstance().saveMetricsLogs("ticket detected !");
					LoggerManager.getInstance().saveMetricsLogs("ticket : " + ticket);
				}
				break;
			}
		}
		if(ticket.equals("")) {
			LoggerManager.getInstance().saveMetricsLogs("ticket is not present in bks url.");
		}
		return ticket;
	}

	/**
	 * Generates ticket used for metrics library in case we haven't found any in the bks segment url nor between brackets.
	 * 
	 * @return a string containing the ticket retrieved on the fly.
	 */
	public String generateTicket() {

		LoggerManager.getInstance().saveMetricsLogs("Generating ticket...");
	    String targetTime = "";
	    long secondsSinceEpoch = System.currentTimeMillis() / 1000;

        String deviceIPv4 = this.getDeviceIPAddress(false);
		// With no usable IPv4 address, a random 7-digit number from 1000000 to 9999999 takes the
		// address's place.
		if(deviceIPv4 == null || deviceIPv4.length() == 0){
			deviceIPv4 = "" + randomInt(1000000, 9999999);
		}
		targetTime = Long.toString(secondsSinceEpoch) + "|" + deviceIPv4;
		// getBytes uses the platform default charset. The encoded text contains only digits, '.'
		// and '|', so it is ASCII either way.
		String encodedTicket = Base64.encodeToString(targetTime.getBytes(), Base64.DEFAULT);
		if(encodedTicket == null) {
			LoggerManager.getInstance().printMetricsDebugLogs("cannot encode base 64 ticket.");
			return "";
		}
		// Base64.DEFAULT wraps lines and appends a newline. Those newlines are stripped so the
		// ticket can be used as a single token.
		encodedTicket = encodedTicket.replace("\n", "");

		return encodedTicket;
	}

	/**
	 * Generates random int between a given range.
	 * 
	 * @param min the minimum value of the range.
	 * @param max the maximum value of the range.
	 * @return the random int value.
	 */
	private int randomInt(int min, int max) {

		Random random = new Random();
		// nextInt's bound is exclusive, so the +1 makes max inclusive. (max - min) + 1 must stay
		// within positive int range.
		return random.nextInt((max - min) + 1) + min;
	}

	/**
	 * Retrieves the ticket used to upload the metrics to the metrics server.
	 * When not retrieved, a ticket is generated.
	 * 
	 * @param url the url sent by the player.
	 * @return the ticket used to upload the metrics.
	 */
	public String getTicket(String url) {
		// Sources are tried in a fixed order, and the first non-empty result wins: the
		// bk-session_id query parameter, then a bracketed path element, then the element after an
		// IPv4 host, and finally a generated ticket.
		String ticket = "";

		ticket = retrieveSessionIdFromQueryParameters(url);

		if(ticket.equals("")) {
			ticket = retrieveTicketBetweenBracketsFromURL(url);
		}

		if(ticket.equals("")) {
			ticket = retrieveTicketFromURL(url);
		}

		if(ticket.equals("")) {
			ticket = generateTicket();
		} 

		if(ticket.equals("")) {
			LoggerManager.getInstance().saveMetricsLogs("Failed getting ticket.");
			LoggerManager.getInstance().saveMetricsLogs("metrics library won't be able to post metrics");
		}

		return ticket;
	}

	/**
	 * Retrieves the teardown parameter in the query parameter of the player url.
	 * 
	 * @param url the url sent by the player.
	 * @return true if teardown is present and set to true in the url to stop the logging. 
	 * 			Returns, if not, a false value meaning we have to continue the logging. 
	 */
	public boolean getTeardown(String url) {
		String teardownString = retrieveParameterFromQuery(url, "bk-teardown");

		// Any value starting with 'T', 't' or '1' counts as true, such as "true", "True" or "1". A
		// missing parameter gives "", which is false.
		if(teardownString.startsWith("T") || teardownString.startsWith("t") || teardownString.startsWith("1")) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Retrieves the session_id or the session created, both present in the query parameter of the url. 
	 * 
	 * @param url the url sent by the player.
	 * @return boolean returns true if the session_id and/or the session created is present. 
	 * 			Returns, if not, a false meaning no event dedicated to metrics was given.
	 */
	public boolean getSessionCreated(String url) {
		// Any non-empty bk-session_id counts as a session start, whatever the value of bk-session.
		String sessionId = retrieveParameterFromQuery(url, "bk-session_id");
		if(!sessionId.isEmpty()) {

			return true;
		}

		String sessionEvent = retrieveParameterFromQuery(url, "bk-session");

		if(sessionEvent.startsWith("T") || sessionEvent.startsWith("t") || sessionEvent.startsWith("1")) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Merges the bitrate range containing the same bitrate by summing the duration.
	 * 
	 * @param rawLayersList the bitrate range list we want to merge.
	 * @return a bitrate range list without duplication.
	 */
	public List<BitrateRange> timeSpentPerLayerFromAdaptivePath(List<BitrateRange> rawLayersList) {

		// Work is done on copies, so the caller's ranges are never modified by setEnd or
		// setDuration.
		List<BitrateRange> copyLayersList = copyRawLayersList(rawLayersList);

		List<BitrateRange> adaptivePath = new ArrayList<BitrateRange>();
		for(int currentRangeIndex = 0; currentRangeIndex < copyLayersList.size(); currentRangeIndex++) {
			boolean toAppend = false;
			// Ranges are merged by bitrate even when they are not adjacent. The merged range keeps
			// the first start and the latest end. Example: 500 (2s), 800 (3s), 500 (4s) gives 500
			// (6s) and 800 (3s), in order of first appearance.
			for(int i = 0; (i < adaptivePath.size() && !toAppend); i++) {
				if(copyLayersList.get(currentRangeIndex).getBitrate() == adaptivePath.get(i).getBitrate()) {
					toAppend = true;
					adaptivePath.get(i).setEnd(copyLayersList.get(currentRangeIndex).getEnd());
					adaptivePath.get(i).setDuration(adaptivePath.get(i).getDuration() + copyLayersList.get(currentRangeIndex).getDuration());
				}
			}
			if(!toAppend) {
				adaptivePath.add(new BitrateRange(copyLayersList.get(currentRangeIndex).getStart(), copyLayersList.get(currentRangeIndex).getEnd(), copyLayersList.get(currentRangeIndex).getBitrate(), copyLayersList.get(currentRangeIndex).getDuration()));
			}
		} 
		return adaptivePath;
	}

	/**
	 * Merges consecutive bitrate ranges having the same bitrate.
	 * 
	 * @param rawLayersList the bitrate range list we want to merge.
	 * @return a bitrate range list without consecutive duplicates.
	 */
  	public List<BitrateRange> mergeDuplicateBitrateRange(List<BitrateRange> rawLayersList) {

		// Unlike timeSpentPerLayerFromAdaptivePath, only neighbouring ranges are merged. Example:
		// 500, 500, 800, 500 gives 500, 800, 500. The copies are mutated in place and returned.
		List<BitrateRange> copyLayersList = copyRawLayersList(rawLayersList);
		List<BitrateRange> adaptivePath = new ArrayList<BitrateRange>();
		// An empty input returns an empty list. Without this check, get(0) would throw.
		if(copyLayersList.size() == 0) {
			return adaptivePath;
		}

		BitrateRange previousLayer = copyLayersList.get(0);
		for(int i = 1; i < copyLayersList.size(); i++) {
			BitrateRange currentLayer = copyLayersList.get(i);
			if(previousLayer.getBitrate() == currentLayer.getBitrate()) {
				previousLayer.setDuration(previousLayer.getDuration() + currentLayer.getDuration());
				previousLayer.setEnd(currentLayer.getEnd());
			} else {
				adaptivePath.add(previousLayer);
				previousLayer = currentLayer;
			}
		} 
		// The last accumulated range is never added inside the loop, so it must be added here.
		adaptivePath.add(previousLayer);
		return adaptivePath;
	}

	/**
	 * Copy of the raw layer list to avoid editing it.
	 * 
	 * @param rawLayersList the original list.
	 * @return a copy of the original list.
	 */
	public List<BitrateRange> copyRawLayersList(List<BitrateRange> rawLayersList) {
		List<BitrateRange> copyLayersList = new ArrayList<BitrateRange>();
		for(BitrateRange range : rawLayersList) {

			copyLayersList.add(range.copy());
		}
		return copyLayersList;
	}

	/**
	 * Creates JSON element from creation metric
	 * 
	 * @param creationMetrics the creation metric object containing the informations about the creation of the session.
	 * @return a jsonObject containing the creation metric.
	 */
	protected JSONObject paramsJsonFromCreationMetrics(CreationMetric creationMetrics) {

        LoggerManager.getInstance().printMetricsDebugLogs("Creation JSON from creation metric object.");
        JSONObject content = new JSONObject();

        if(creationMetrics == null) {

            LoggerManager.getInstance().printMetricsDebugLogs("creation metric object is null");
            return null;
        }

        // session_id is mandatory. A null or empty id produces no JSON at all.
        if(!putStringParam("session_id",creationMetrics.getSessionID(),content)) {

            return null;
        }

        putStringParam("startup_time", Integer.toString(creationMetrics.getStartUpTime()),content);
        putStringParam("start", Boolean.toString(true),content);

    	LoggerManager.getInstance().printMetricsDebugLogs("Successfully create JSON");
        return content;
	}

	/**
	 * Creates JSON object for the last logging which is the end session event.
	 * 
	 * @param metrics the metric object.
	 * @return a jsonObject containing the metrics.
	 */
	protected JSONObject paramsJsonFromEndSessionMetrics(Metric metrics) {

        LoggerManager.getInstance().printMetricsDebugLogs("Creating JSON from end session Metric Object.");
        JSONObject content = new JSONObject();

        if(metrics == null) {

        	LoggerManager.getInstance().printMetricsErrorLogs("Metric object is null.");
            return null;
        }

        if(!putStringParam("session_id", metrics.getSessionID(),content)) {

            return null;
        }

        // status_code is mandatory as well. A negative value rejects the whole payload.
        if(!putIntParam("status_code", metrics.getStatusCode().getValue(), content)) {

        	return null;
        }

        putStringParam("start", Boolean.toString(false), content);

        // The optional fields below are simply omitted when null, empty or negative, because their
        // put helpers return false.
        putIntParam("redirection_time", (int) metrics.getRedirectionTime(), content);
        putIntParam("startup_time", metrics.getStartUpTime(), content);

        putDoubleParam("completion", metrics.getDurationWatchedInPercent(), content);
        putIntParam("played_time", (int) metrics.getDurationPlayed(), content);
        putIntParam("duration", (int) metrics.getSessionDuration(), content);
        putStringParam("playback_type", metrics.getPlaybackType(), content);

        putIntParam("cnt_stall", metrics.getNumberOfStalls(), content);
        putIntParam("max_stall_time", metrics.getMaxStallDuration(), content);
        putIntParam("total_stall_time", metrics.getStallDuration(), content);
        
        putIntParam("cnt_rebuffering", metrics.getNumberOfRebuffering(), content);
		    putIntParam("max_rebuffering_time", metrics.getMaxRebufferingTime(), content);
		    putIntParam("total_rebuffering_time", metrics.getTotalRebufferingTime(), content);

        putStringParam("redirect_url", metrics.getRedirectedURL(), content);
        putStringParam("content_url", metrics.getContentURL(), content);
        putIntParam("max_bitrate", (int) metrics.getMaxBitrate(), content);
        // min and average bitrate are sent as JSON numbers with a fraction. max_bitrate is sent as
        // an integer.
        putDoubleParam("min_bitrate", metrics.getMinBitrate(), content);
        putDoubleParam("average_bitrate", metrics.getAverageBitrate(), content);
        putIntParam("cnt_layer_switch", metrics.getNumberOfSwitch(), content);
        putTimeSpentPerLayer(metrics.getAdaptivePath(), content);

        putStringParam("player_name", metrics.getPlayerName(), content);
        putStringParam("player_version", metrics.getPlayerVersion(), content);
        putStringParam("device_os", metrics.getOsName(), content);
        putStringParam("device_version", metrics.getOsVersion(), content);
        putStringParam("device_type", metrics.getDeviceType(), content);
        putMultipathStats(metrics.getSessionID(), content, false);

        LoggerManager.getInstance().printMetricsDebugLogs("Sucessfully create JSON.");
        return content;
	}

	/**
	 * Creates JSON object for the periodic metrics.
	 * 
	 * @param metrics the periodic metric object.
	 * @return a jsonObject containing the metrics, or null if the session id is missing.
	 */
  	public JSONObject paramsJsonFromPeriodicMetrics(PeriodicMetric metrics) {

  		LoggerManager.getInstance().printMetricsDebugLogs("Creating JSON from Metric Object.");
        JSONObject content = new JSONObject();

        // Unlike the other builders, metrics is dereferenced without a null check.
        if(!putStringParam("session_id", metrics.getSessionId(), content)) {
    
            return null;
        }
        putIntParam("played_time_prd", metrics.getDurationPlayed(), content);

        putIntParam("cnt_stall_prd", metrics.getNumberOfStalls(), content);
        putIntParam("total_stall_time_prd", metrics.getStallDuration(), content);

        putIntParam("cnt_rebuffering_prd", metrics.getNumberOfRebuffering(), content);
        putIntParam("total_rebuffering_time_prd", metrics.getRebufferingDuration(), content);

        putIntParam("instant_bitrate_prd", metrics.getInstantBitrate(), content);

        putIntParam("cnt_layer_switch_prd", metrics.getNumberOfSwitch(), content);
        // "start" takes three values across payloads: "true" for creation, "false" for end of
        // session, and "Periodic" here.
        putStringParam("start", "Periodic", content);
        putMultipathStats(metrics.getSessionId(), content, true);

        return content;
  	}

  	/**
  	 * Returns false, and leaves the object unchanged, for a null or empty key or value. A
  	 * JSONException is logged, yet still reported as true.
  	 */
  	private boolean putStringParam(String key, String value, JSONObject jsonContent) {
    
        if(key == null || key.isEmpty()) {
            return false;
        }

        if(value == null || value.isEmpty()) {

            LoggerManager.getInstance().printMetricsDebugLogs("Failed to put parameter: " + key);
            return false;
        }
      
        try {
            jsonContent.put(key, value);
        } catch (JSONException e) {
    
          LoggerManager.getInstance().saveMetricsLogs(e.toString());
          e.printStackTrace();
        }

        return true;
  	}

    /**
     * Negative values are skipped, so 0 is the smallest value ever sent.
     */
    private boolean putIntParam(String key, int value, JSONObject jsonContent) {
        
        if(key == null || key.isEmpty()) {
            return false;
        }

        if(value < 0) {

          LoggerManager.getInstance().printMetricsDebugLogs("Failed to put parameter: " + key);
          return false;
        }

        try {
            jsonContent.put(key, value);
        } catch (JSONException e) {
            
          LoggerManager.getInstance().saveMetricsLogs(e.toString());
          e.printStackTrace();
        }

        return true;
    }

    /**
     * Negative values are skipped. NaN is not negative, so it passes this check and reaches put,
     * which rejects it with a JSONException.
     */
    private boolean putDoubleParam(String key, double value, JSONObject jsonContent) {
        
        if(key == null || key.isEmpty()) {
            return false;
        }

        if(value < 0) {

            LoggerManager.getInstance().printMetricsDebugLogs("Failed to put parameter: " + key);
            return false;
        }

        try {
            jsonContent.put(key, value);
        } catch (JSONException e) {
      
          LoggerManager.getInstance().saveMetricsLogs(e.toString());
          e.printStackTrace();
        }

        return true;
    }

    /**
     * Keys are bitrates as strings, with durations as values. If a bitrate appears twice in the
     * path, the later duration overwrites the earlier one. Always returns true.
     */
    private boolean putTimeSpentPerLayer(List<BitrateRange> adaptivePath, JSONObject jsonContent) {
    
        JSONObject timePerLayers = new JSONObject();
        for(BitrateRange range : adaptivePath) {
            try {
        
                timePerLayers.put(Integer.toString(range.getBitrate()), range.getDuration());
            } catch (JSONException e) {
                
              LoggerManager.getInstance().saveMetricsLogs(e.toString());
              e.printStackTrace();
            }
        }

        // The field is omitted entirely when the path is empty, rather than sent as an empty
        // object.
        if(adaptivePath.size() != 0) {
            try {
                jsonContent.put("time_spent_per_layer", timePerLayers);
            } catch (JSONException e) {
                
              LoggerManager.getInstance().saveMetricsLogs(e.toString());
              e.printStackTrace();
            }
        }
        return true;
    }

    private boolean putMultipathStats(String sessionID, JSONObject jsonContent, boolean isInstant) {
    	// Periodic payloads request format 0, and end-of-session payloads request format 1.
    	int statsType = isInstant ? MultipathManager.MULTIPATH_STATS_PERIODIC : MultipathManager.MULTIPATH_STATS_SINCE_START;
    	String multipathStats = MultipathManager.getInstance().getStats(sessionID, statsType);
        try {
	        if(multipathStats == null || multipathStats.isEmpty()) {
	        	// Absent stats are still sent, as an empty string rather than an object.
	        	jsonContent.put("multipath", "");
	        } else {
	        	// If the stats string is not valid JSON, the constructor throws before put. The
	        	// exception is caught, so the "multipath" field is left out.
	        	jsonContent.put("multipath", new JSONObject(multipathStats));
	        }
        } catch (JSONException e) {
    
          LoggerManager.getInstance().saveMetricsLogs(e.toString());
          e.printStackTrace();
        }
    	return true;
    }
}
