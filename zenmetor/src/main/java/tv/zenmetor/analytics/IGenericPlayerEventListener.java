package tv.zenmetor.analytics;

import tv.zenmetor.analytics.model.Metric;

/**
 * 
 * API generic to the manager for the MetricManager
 * The player listener has to give the playing events to the manager 
 * in order to add it in the stats request sent to the collecting service.
 *
 */
public interface IGenericPlayerEventListener {

	/**
	 * To inform the manager that the player is initialized
	 */
	public void onPlayerInit();
	
	/**
	 * To inform the manager that the session is initialised
	 */
	public void onSessionStart();
	
	/**
	 * To inform the manager that the session is ended 
	 */
	public void onSessionEnd();
	
	/**
	 * To inform the manager that a seek is occurring
	 * @param from position's value where the seek occurs
	 * @param to position's value where the player switch
	 */
	public void onSeek(long from, long to);
	
	/**
	 * To inform the manager that a seek is occurring, with only one position
	 * @param pos position's value where the seek occurs
	 */
	public void onSeek(long pos);
	
	/**
	 * To inform the manager that a stall ie occurring in the player
	 */
	public void onStallStart();
	
	/**
	 * To inform the manager that the stall in the player is over
	 * @param recoveredInBuffer boolean indicating if the player could recover from a stall inside the buffer (false means the buffer was empty and rebuffering was needed to go on)
	 */
	public void onStallEnd(boolean recoveredInBuffer);
	
	/**
	 * To inform the manager that a quality switch is occurring
	 */
	public void onLayerSwitch();
	
	/**
	 * To inform the movie is paused
	 */
	public void onSessionPause();
	
	/**
	 * To inform the movie goes on
	 */
	public void onSessionResume();
	
	/**
	 * To inform an error occurs
	 * @param alerts status of the error
	 */
	public void onPlayerError(Metric.BPStatusCode alerts);
	
	/**
	 * To inform the layer is switching to the new value
	 * @param bitrate current bitrate
	 */
	public void onLayerSwitch(float bitrate);
}
