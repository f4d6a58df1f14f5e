package tv.zenmetor.analytics;

/**
 * 
 * Generic interface for the manager to ask statistics to the player
 *
 */
public interface IGenericPlayerApi {
	/**
	 * To get the name of the player
	 * @return player name
	 */
	public String getPlayerName();
	
	/**
	 * To get the version of the OS
	 * @return OS version
	 */
	public String getVersion();
	
	/**
	 * To get the duration of the asset
	 * @return asset duration
	 */
	public long getTotalDuration();
	
	/**
	 * To get the current position inside the asset
	 * @return current position
	 */
	public long getCurrentPosition();
	
	/**
	 * To get the current bitrate of the video stream downloaded
	 * @return video bitrate
	 */
	public int getCurrentBitrate();
	
	/**
	 * To get the current playing status code
	 * @return playing status
	 */
	public int getStatuscode();
}
