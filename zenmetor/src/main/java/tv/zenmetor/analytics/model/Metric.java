/*
 * Carries one playback session's measurements in a single object, used either for the creation
 * request (session id, startup time, started flag) or for the teardown report (status, player and
 * device details, stalls, rebuffering, URLs, bitrates and the adaptive path). Each case has its
 * own constructor. The no-argument constructor fills everything with "unknown" markers: -1 for
 * numbers and "N/A" or empty text for strings. toString builds a multi-line human-readable report
 * that shows "N/A" where a value equals -1 or is null. getTeardownMetricsString flattens the
 * teardown fields into one "+"-separated line and ends it with getAdaptivePathSimpleString's comma
 * list.
 */
package tv.zenmetor.analytics.model;

import java.util.List;

import tv.zenmetor.logger.LoggerManager;

/**
 * 
 * Beans for metric information
 * Holds both the creation request metric and the teardown metric.
 *
 */
public class Metric {
	
	/**
	 * The -1 sentinel for unknown numbers. toString prints "N/A" for any int or long field equal
	 * to it; sessionDuration is a long and still matches because -1 widens.
	 */
	private  final int unknownValue = -1;
	/**
	 * The playback type field is a plain String, so these constants are the expected values but
	 * nothing enforces them.
	 */
	public final static String PLAYBACK_TYPE_LIVE = "LIVE";
	public final static String PLAYBACK_TYPE_VOD = "VOD";

	/** Enumeration of status code
	 */
	public enum BPStatusCode
	{
		/**
		 * 200 marks a normal end and 3001 to 3005 are error categories. The no-argument
		 * constructor uses BPUnspecifiedError as its unknown status.
		 */
		BPSessionEndsNormally(200), BPFormatNotSupportedError(3001), BPDecodingError(3002), BPNetworkingError(3003), BPAccessRightError(3004), BPUnspecifiedError(3005);

		private int value;

		BPStatusCode(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String getStringValue(){
			// Turns the code into text, for example BPNetworkingError gives "3003".
			return "" + value;
		}
	}

	/** Enumeration of device type
	 */
	public enum DeviceType
	{
		/**
		 * getStringValue gives "0" for smartphone and "1" for tablet. The deviceType field below
		 * holds a String, not this enum.
		 */
		smartphone(0), tablet(1);

		private int value;

		DeviceType(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String getStringValue(){
			return "" + value;
		}

	}

	//common to ALL
	private String sessionID;
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(final String sessionID) {
		this.sessionID = sessionID;
	}

	public boolean isSessionStarted() {
		return sessionStarted;
	}
	public void setSessionStarted(boolean isSessionStarted) {
		this.sessionStarted = isSessionStarted;
	}

	/**
	 * Only the creation constructor and the setter assign this flag; the other two constructors
	 * leave it at Java's default of false.
	 */
	private boolean sessionStarted;


	//------------------------------------FOR CREATION REQUEST METRIC-------------------------------------------//
	private int startUpTime;
	//------------------------------------FOR CREATION REQUEST METRIC-------------------------------------------//

	//------------------------------------FOR TEARDOWN METRIC-------------------------------------------//
	
	//status code
	private BPStatusCode statusCode;

	//player
	private String playerName;
	private String playerVersion;

	//Device
	private String osName;
	private String osVersion;
	private String deviceType;

	private String playbackType;
	/**
	 * Stored in tenths of a percent: toString divides by 10, so 875 prints as "87.5 %".
	 */
	private int durationWatchedInPercent;
	private int durationPlayed;
	private long sessionDuration;
	private int numberOfStalls;
	private int maxStallDuration;
	private int stallDuration;

	private int numberOfRebuffering;
	private int maxRebufferingTime;
	private int totalRebufferingTime;

	private String redirectedURL;
	private String contentURL;

	private int maxBitrate;
	private int minBitrate;
	private int averageBitrate;
	private int redirectionTime;

	private int numberOfSwitch;

	/**
	 * null means unknown. The setter keeps the caller's list reference, so later changes to that
	 * list show up here.
	 */
	private List<BitrateRange> adaptivePath;

	private long numberOfFramesDropped;
	//------------------------------------FOR TEARDOWN METRIC-------------------------------------------//


	/**
	 * this constructor is used to set ONLY CREATION REQUEST METRIC
	 * @param sessionID
	 * @param startupTime
	 * @param isStarted
	 */
	public Metric(final String sessionID, final int startupTime, boolean isStarted){
		// The teardown fields are left at Java defaults (0 for numbers, null for references)
		// rather than -1. As a result, toString prints them as 0 instead of "N/A", and prints the
		// status code as "null".
		setSessionID(sessionID);
		setStartUpTime(startupTime);
		setSessionStarted(isStarted);
	}

	/**
	 * this constructor is used to set ONLY TEARDOWN REQUEST METRIC
	 * @param sessionID
	 * @param statusCode
	 * @param redirectionTime
	 * @param startUpTime
	 * @param playbackType
	 * @param completion
	 * @param durationPlayed
	 * @param totalDuration
	 * @param numberOfStalls
	 * @param maxStallDuration
	 * @param stallDuration
	 * @param numberOfRebuffering
	 * @param maxRebufferingTime
	 * @param totalRebufferingTime
	 * @param contentURL
	 * @param redirectedURL
	 * @param maxBitrate
	 * @param minBitrate
	 * @param averageBitrate
	 * @param numberOfSwitch
	 * @param adaptivePath
	 * @param numberOfFramesDropped
	 * @param playerName
	 * @param playerVersion
	 * @param os
	 * @param osVersion
	 * @param deviceType
	 */
	public Metric(final String sessionID, final BPStatusCode statusCode, final int redirectionTime, final int startUpTime,
                  final String playbackType, final int completion, final int durationPlayed, final long totalDuration,
                  final int numberOfStalls, final int maxStallDuration, final int stallDuration,
                  final int numberOfRebuffering, final int maxRebufferingTime, final int totalRebufferingTime,
                  final String contentURL, final String redirectedURL, final int maxBitrate,
                  final int minBitrate, final int averageBitrate, final int numberOfSwitch, final List<BitrateRange> adaptivePath,
                  final long numberOfFramesDropped, final String playerName, final String playerVersion,
                  final String os, final String osVersion, final String deviceType){
		// Note the renamed parameters: completion goes to durationWatchedInPercent and
		// totalDuration goes to sessionDuration. sessionStarted is not set here and stays false.
		setSessionID(sessionID);
		setStatusCode(statusCode);
		setRedirectionTime(redirectionTime);
		setStartUpTime(startUpTime);
		setPlaybackType(playbackType);
		setDurationWatchedInPercent(completion);
		setDurationPlayed(durationPlayed);
		setSessionDuration(totalDuration);
		setNumberOfStalls(numberOfStalls);
		setMaxStallDuration(maxStallDuration);
		setStallDuration(stallDuration);

		setNumberOfRebuffering(numberOfRebuffering);
		setMaxRebufferingTime(maxRebufferingTime);
		setTotalRebufferingTime(totalRebufferingTime);
		setContentURL(contentURL);
		setRedirectedURL(redirectedURL);

		setMaxBitrate(maxBitrate);
		setMinBitrate(minBitrate);
		setAverageBitrate(averageBitrate);
		setNumberOfSwitch(numberOfSwitch);
		setAdaptivePath(adaptivePath);
		setNumberOfFramesDropped(numberOfFramesDropped);
		setPlayerName(playerName);
		setPlayerVersion(playerVersion);
		setOsName(os);
		setOsVersion(osVersion);
		setDeviceType(deviceType);
	}

	//default constructor set all parameters as unknown
	public Metric(){
		setSessionID("N/A");
		// An unspecified error is the unknown status, because the enum has no separate "unknown"
		// value.
		setStatusCode(BPStatusCode.BPUnspecifiedError);
		setRedirectionTime(unknownValue);
		setStartUpTime(unknownValue);
		setPlaybackType("N/A");
		setDurationWatchedInPercent(unknownValue);
		setDurationPlayed(unknownValue);
		setSessionDuration(unknownValue);
		setNumberOfStalls(unknownValue);
		setMaxStallDuration(unknownValue);
		setStallDuration(unknownValue);

		setNumberOfRebuffering(unknownValue);
		setMaxRebufferingTime(unknownValue);
		setTotalRebufferingTime(unknownValue);
		// The URLs default to empty text, not null, so toString prints an empty "redirect URL:"
		// line rather than "N/A".
		setContentURL("");
		setRedirectedURL("");

		setMaxBitrate(unknownValue);
		setMinBitrate(unknownValue);
		setAverageBitrate(unknownValue);
		setNumberOfSwitch(unknownValue);
		setAdaptivePath(null);
		setNumberOfFramesDropped(unknownValue);
		setPlayerName("N/A");
		setPlayerVersion("N/A");
		setOsName("N/A");
		setOsVersion("N/A");
		setDeviceType("N/A");
	}


	public BPStatusCode getStatusCode(){
		return this.statusCode;
	}
	public void setStatusCode(BPStatusCode statusCode){
		this.statusCode=statusCode;
	}

	//for request creation metric
	public int getStartUpTime() {
		return startUpTime;
	}

	public void setStartUpTime(int startUpTime) {
		this.startUpTime = startUpTime;
	}

	public String getPlaybackType(){
		return this.playbackType;
	}
	public void setPlaybackType(String playbackType){
		this.playbackType=playbackType;
	}

	/**
	 * Several getters here return double while the field is int, so the -1 sentinel comes back as
	 * -1.0.
	 */
	public double getDurationWatchedInPercent(){
		return this.durationWatchedInPercent;
	}
	public void setDurationWatchedInPercent(int completion){
		this.durationWatchedInPercent=completion;
	}

	public double getDurationPlayed() {
		return durationPlayed;
	}
	public void setDurationPlayed(int durationPlayed){
		this.durationPlayed=durationPlayed;
	}

	public int getMaxStallDuration(){
		return this.maxStallDuration;
	}

	public void setMaxStallDuration(int maxStallDuration){
		this.maxStallDuration=maxStallDuration;
	}

	public int getNumberOfRebuffering(){
		return this.numberOfRebuffering;
	}
	public void setNumberOfRebuffering(int nbRebuffering){
		this.numberOfRebuffering=nbRebuffering;
	}

	public int getNumberOfStalls(){
		return this.numberOfStalls;
	}
	public void setNumberOfStalls(int numberOfStalls){
		this.numberOfStalls=numberOfStalls;
	}

	public int getStallDuration(){
		return this.stallDuration;
	}

	public void setStallDuration(int stallDuration) {
		this.stallDuration = stallDuration;
	}

	public int getMaxRebufferingTime(){
		return this.maxRebufferingTime;
	}

	public void setMaxRebufferingTime(int maxRebufferingTime){this.maxRebufferingTime=maxRebufferingTime;}

	public int getTotalRebufferingTime(){
		return this.totalRebufferingTime;
	}

	public void setTotalRebufferingTime(int totalRebufferingTime){
		this.totalRebufferingTime=totalRebufferingTime;
	}

	public String getRedirectedURL(){
		return this.redirectedURL;
	}
	public void setRedirectedURL(String redirectedURL){
		this.redirectedURL=redirectedURL;
	}

	public String getContentURL(){
		return this.contentURL;
	}
	public void setContentURL(String contentURL){
		this.contentURL=contentURL;
	}

	public double getMaxBitrate(){
		return this.maxBitrate;
	}
	public void setMaxBitrate(int maxBitrate){
		this.maxBitrate=maxBitrate;
	}

	public int getMinBitrate(){
		return this.minBitrate;
	}
	public void setMinBitrate(int minBitrate){
		this.minBitrate=minBitrate;
	}

	public int getAverageBitrate(){
		return this.averageBitrate;
	}
	public void setAverageBitrate(int averageBitrate){
		this.averageBitrate=averageBitrate;
	}

	public double getRedirectionTime(){
		return redirectionTime;
	}

	public void setRedirectionTime(int redirectionTime){
		this.redirectionTime =redirectionTime;
	}
	public void setNumberOfFramesDropped(long numberOfFramesDropped) {
		this.numberOfFramesDropped = numberOfFramesDropped;
	}
	public long getNumberOfFramesDropped() {
		return numberOfFramesDropped;
	}

	@Override	
	public String toString(){
		String toReturn = "Metric description: \n";

		// Only a real null prints "N/A" here; the default constructor's "N/A" text reaches the
		// else branch and prints the same text.
		if (sessionID == null ) {
			toReturn += "session id: N/A \n";
		}
		else{
			toReturn += " session id: " + sessionID + "\n";
		}

		// An enum concatenates as its constant name, for example "BPSessionEndsNormally", not as
		// its numeric value.
		toReturn += " status code: " + statusCode + "\n";
		toReturn += " player name: " + playerName + "\n";
		toReturn += " is session started: " + sessionStarted + "\n";

		if (playerVersion == null ) {
			toReturn += " player version : N/A \n";
		}
		else{
			toReturn += " player version: " + playerVersion + "\n";
		}

		toReturn += " os name: " + osName + "\n";
		toReturn += " os version: " + osVersion+ "\n";

		if (deviceType == null ) {
			toReturn += " device type: N/A \n";
		}
		else{
			toReturn += " device type: " + deviceType + "\n";
		}

		if (startUpTime == unknownValue){
			toReturn += " startup time: N/A \n";
		}
		else{
			toReturn += " startup time: " + startUpTime + " ms \n";
		}

		if (redirectionTime == unknownValue){
			toReturn += "redirection time: N/A \n";
		}
		else{
			toReturn += " redirection time: " + redirectionTime + " ms \n";
		}

		if (playbackType == null){
			toReturn += "playback type: N/A \n";
		}
		else{
			toReturn += " playback type: " + playbackType + "\n";
		}

		if (durationWatchedInPercent == unknownValue){
			toReturn += "completion: N/A \n";
		}
		else{
			// Example: 1000 tenths prints "completion: 100.0 %".
			toReturn += "completion: " + durationWatchedInPercent/10f + " % \n";
		}

		if (durationPlayed == unknownValue){
			toReturn +="duration played: N/A \n";
		}
		else{
			toReturn +="duration played: " + durationPlayed + " secs \n";
		}

		// sessionDuration is a long; comparing it with the int -1 works because of widening.
		if (sessionDuration == unknownValue){
			toReturn +="session duration: N/A \n";
		}
		else {
			toReturn += "session duration: " + sessionDuration + " secs \n";
		}

		if (numberOfStalls == unknownValue) {
			toReturn += "number of stalls: N/A \n";
		}
		else{
			toReturn += "number of stalls: " + numberOfStalls + "\n";
		}
		
		if (maxStallDuration == unknownValue){
			toReturn += "max stall duration: N/A \n";
		}
		else{
			toReturn += "max stall duration: " + maxStallDuration + " ms \n";
		}

		if (stallDuration == unknownValue){
			toReturn += "stall duration: N/A \n";
		}
		else{
			toReturn += "stall duration: " + stallDuration + " ms \n";
		}
		
		if (numberOfRebuffering == unknownValue){
			toReturn += "number of rebuffering: N/A \n";
		}
		else{
			toReturn += "number of rebuffering: " + numberOfRebuffering + "\n";
		}

		if (maxRebufferingTime == unknownValue){
			toReturn += "max rebuffering time (trick): N/A \n";
		}
		else{
			toReturn += "max rebuffering time (trick): " + maxRebufferingTime + " ms \n";
		}

		if (totalRebufferingTime == unknownValue){
			toReturn += "total rebuffering time (trick): N/A \n";
		}
		else{
			toReturn += "total rebuffering time (trick): " + totalRebufferingTime + " ms \n";
		}

		if (redirectedURL == null){
			toReturn += "redirect URL: N/A \n";
		}
		else{
			toReturn += "redirect URL: " + redirectedURL + "\n ";
		}

		if (contentURL == null){
			toReturn += "content URL: N/A \n";
		}
		else{
			toReturn += "content URL: " + contentURL + "\n ";
		}

		if (maxBitrate == unknownValue){
			toReturn += "max bitrate: N/A \n";
		}
		else{
			toReturn += "max bitrate: " + maxBitrate+ "kbps \n";
		}

		if (minBitrate == unknownValue){
			toReturn += "min bitrate: N/A \n";
		}
		else{
			toReturn += "min bitrate: " + minBitrate + " kbps \n";
		}

		if (averageBitrate == unknownValue){
			toReturn += "average bitrate: N/A \n";
		}
		else{
			toReturn += "average bitrate: " + averageBitrate + " kbps \n";
		}

		if (numberOfSwitch ==unknownValue){
			toReturn += "number of layers switch: N/A \n";
		}
		else{
			toReturn += "number of layers switch: " + numberOfSwitch +" \n";
		}

		// A null path prints "N/A". An empty list prints only the header with no layer lines.
		if (adaptivePath == null){
			toReturn += "time per layer: N/A";
		}
		else{
			LoggerManager.getInstance().printMetricsDebugLogs("adaptive path is not empty");
			toReturn += " time per layer: ";
			for (int i = 0; i < adaptivePath.size(); i++){
				// Duration is treated as milliseconds. Example: bitrate 1200 with duration 3500
				// prints "layer 1200 kbps : 3.5 secs".
				toReturn +="\n layer " + adaptivePath.get(i).getBitrate() + " kbps : " + adaptivePath.get(i).getDuration()/1000f + " secs";
			}
		}

		return toReturn;
	}

	public int getNumberOfSwitch() {
		return numberOfSwitch;
	}

	public void setNumberOfSwitch(int numberOfSwitch) {
		this.numberOfSwitch = numberOfSwitch;
	}

	public List<BitrateRange> getAdaptivePath() {
		return adaptivePath;
	}

	public void setAdaptivePath(List<BitrateRange> adaptivePath) {
		this.adaptivePath = adaptivePath;
	}


	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	public String getPlayerVersion() {
		return playerVersion;
	}

	public void setPlayerVersion(String playerVersion) {
		this.playerVersion = playerVersion;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String os) {
		this.osName = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}


	public double getSessionDuration() {
		return sessionDuration;
	}

	public void setSessionDuration(long duration) {
		this.sessionDuration = duration;
	}

	/**
	 * Example: ranges (800, 2000) and (1200, 3500) give "800:2000.0,1200:3500.0"; the float
	 * durations print with ".0". A null path gives an empty string.
	 */
	public String getAdaptivePathSimpleString() {
		String adaptivePathStr = "";
		if (this.adaptivePath == null) {
			return adaptivePathStr;
		}
		for (final BitrateRange bitrateRange : this.adaptivePath) {
			// Testing whether the text so far is empty puts commas only between entries, never
			// before the first one.
			if (!adaptivePathStr.isEmpty()) {
				adaptivePathStr += ",";
			}
			adaptivePathStr += Integer.toString(bitrateRange.getBitrate()) + ":" + bitrateRange.getDuration();

		}
		return adaptivePathStr;
	}

	/**
	 * Joins 22 values with "+" in a fixed order, ending with the comma-separated adaptive path.
	 * Position is the only thing that identifies a value, so inserting or reordering a field
	 * shifts every value after it. Unknown numbers appear as "-1", null strings as "null", and
	 * sessionID, statusCode, the URLs and dropped frames are not included.
	 */
	public String getTeardownMetricsString() {
        return Integer.toString(this.redirectionTime) + "+" + this.playerName + "+" + this.playerVersion + "+" + this.osName + "+" + this.osVersion + "+" + this.deviceType + "+" + Integer.toString(this.startUpTime) + "+" + Integer.toString(this.durationWatchedInPercent) + "+" + Integer.toString(this.durationPlayed) + "+" + this.playbackType + "+" + Integer.toString(this.numberOfStalls) + "+" + Integer.toString(this.maxStallDuration) + "+" + Integer.toString(this.stallDuration) + "+" + Integer.toString(this.numberOfRebuffering) + "+" + Integer.toString(this.maxRebufferingTime) + "+" + Integer.toString(this.totalRebufferingTime) + "+" + Integer.toString(this.maxBitrate) + "+" + Integer.toString(this.minBitrate) + "+" + Integer.toString(this.averageBitrate) + "+" + Integer.toString(this.numberOfSwitch) + "+" + Long.toString(this.sessionDuration) + "+" + this.getAdaptivePathSimpleString();
    }
}
