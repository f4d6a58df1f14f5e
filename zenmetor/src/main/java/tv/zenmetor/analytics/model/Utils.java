/*
 * Helpers for playback analytics: a screen-size check that classifies the device as tablet or not,
 * and list operations that merge, total and copy bitrate and watching ranges. Utils is reached
 * through the lazily created singleton from getInstance() and holds no other state, so each method
 * works only on its arguments. mergeBitrateRanges calls hasDuplicateBitrateRange to decide whether
 * another merge pass is needed. mergeWatchingRanges sorts and joins overlapping watching ranges,
 * and computedDurationWatched sums the durations of whatever list it is given.
 */
package tv.zenmetor.analytics.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.zenmetor.logger.LoggerManager;

 public class Utils {
	private static Utils instance;

	private Utils(){}
	
	/**
	 * Returns false when there is no context or window manager; otherwise it turns pixel counts
	 * into inches per axis using the physical dpi and takes the diagonal. For example 1080 by 1920
	 * pixels at 400 dpi gives 2.7 by 4.8 inches, a diagonal of about 5.51, below the 6.5 inch
	 * threshold, so the result is false.
	 */
	public boolean isTablet(Context ctx) {
	    DisplayMetrics dm = new DisplayMetrics();
		if (ctx == null)
			return false;
	    WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	    if (manager == null)
	    	return false;
	    manager.getDefaultDisplay().getMetrics(dm);
	    float height = dm.heightPixels/dm.ydpi;
	    float width = dm.widthPixels/dm.xdpi;
	    double screenInches = Math.sqrt(width*width + height*height);
	    if (screenInches >= 6.5) {
	        return true;
	    }
	    else {
	    	return false;
	    }
	}

   
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized Utils getInstance(){
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }
   
	/**
	 * Check if bitrates list contains duplicate bitrate
	 * @param rawLayersList bitrate range list to check
	 * @return true if found, false otherwise
	 */
    public boolean hasDuplicateBitrateRange(List<BitrateRange> rawLayersList) {

        // Compares every pair with i before j once, so the cost grows with the square of the list
        // size; the inner break stops at the first match and the flag check then ends the outer
        // loop. An empty or one-element list returns false.
        boolean duplicate = false;
        for (int i=0; i < rawLayersList.size(); i++) {
            for (int j=i+1; j < rawLayersList.size(); j++) {
                if (rawLayersList.get(i).getBitrate() == rawLayersList.get(j).getBitrate()){
                	duplicate = true;
                	break;
                }
            }
            if (duplicate) 
            	break;
        }
        return duplicate;
    }

	
	/**
	 * Merge consecutive bitrateRanges that are on the same bitrate
	 * It takes an ArrayList<BitrateRange> do the merges and then it return an ArrayList<BitrateRange>
	 * @param arrayOfBitrateRanges the bitrate ranges to merge
	 * @return the merged bitrate ranges
	 */
    public List<BitrateRange> mergeBitrateRanges(List<BitrateRange> arrayOfBitrateRanges){
    	List<BitrateRange> bitrateRangesList  = new ArrayList<>();
        LoggerManager.getInstance().printMetricsDebugLogs("merging watching ranges...");
        // Each pass joins every adjacent pair with equal bitrate into one new BitrateRange holding
        // that bitrate and the summed durations, with -1 as its first two arguments, and i++ skips
        // the consumed partner. A pass joins pairs only, so a run of three needs two passes:
        // bitrates 500,500,500 with durations 2,3,4 become 500(5),500(4) and then 500(9).
        boolean mustContinue = true;
        BitrateRange currentBitrateRange, nextBitrateRange;
        while(mustContinue) {
	        int previousSize = arrayOfBitrateRanges.size();
	        bitrateRangesList.removeAll(bitrateRangesList);
	        for(int i = 0; i < arrayOfBitrateRanges.size(); i++) {
	            currentBitrateRange = arrayOfBitrateRanges.get(i);
	            // The last element has no partner, so it is copied as is and ends the pass.
	            if(i == (arrayOfBitrateRanges.size() - 1)) {
	                bitrateRangesList.add(currentBitrateRange);
	                break;  
	            }
	            nextBitrateRange = arrayOfBitrateRanges.get(i+1);
	            if((currentBitrateRange.getBitrate() == nextBitrateRange.getBitrate())) {
	                bitrateRangesList.add(new BitrateRange(-1, -1, currentBitrateRange.getBitrate(), currentBitrateRange.getDuration() + nextBitrateRange.getDuration()));
	                i++;
	            }
	            else {
	                bitrateRangesList.add(currentBitrateRange);
	            }
	        }
	        // The pass result becomes the next pass's input in a fresh list, so the caller's list
	        // is only read, never changed.
	        arrayOfBitrateRanges = new ArrayList<>(bitrateRangesList.size());
	        for (BitrateRange bitrateRange : bitrateRangesList) {
	        	arrayOfBitrateRanges.add(bitrateRange);
			}
	        // stop once a pass merges nothing, non-adjacent duplicates cannot be merged
	        mustContinue = hasDuplicateBitrateRange(bitrateRangesList) && bitrateRangesList.size() < previousSize;
        }
        return bitrateRangesList;
    }
    
    /**
     * Sorts the argument in place by start then end and compares each range with its successor.
     * When they overlap, touch or nest, the kept or joined range is added to the result and
     * written over the successor before the current range is removed from the argument, so the
     * caller's list is changed by this call.
     */
    public List<WatchingRange> mergeWatchingRanges(List<WatchingRange> arrayOfWatchingRanges){//arrayOfWatchingRanges : watching ranges
    	List<WatchingRange> correctWatchingRange  = new ArrayList<>();
        LoggerManager.getInstance().printMetricsDebugLogs("merging watching ranges...");
        Collections.sort(arrayOfWatchingRanges);
        WatchingRange currentWatchingRange, nextWatchingRange;
        for(int i = 0; i < arrayOfWatchingRanges.size(); i++) {
            currentWatchingRange = arrayOfWatchingRanges.get(i);
            if(i == arrayOfWatchingRanges.size() - 1) {
                correctWatchingRange.add(currentWatchingRange);
                break;
            }
            nextWatchingRange = arrayOfWatchingRanges.get(i+1);
            // Partial overlap or touching ends: [0,10] and [5,20] give [0,20], and [0,5] and
            // [5,10] give [0,10].
            if((currentWatchingRange.getStart() < nextWatchingRange.getStart()) && (currentWatchingRange.getEnd() < nextWatchingRange.getEnd()) && (currentWatchingRange.getEnd() >= nextWatchingRange.getStart())) {
                WatchingRange watchingRangeToAdd = new WatchingRange(currentWatchingRange.getStart(), nextWatchingRange.getEnd());
                correctWatchingRange.add(watchingRangeToAdd);
                arrayOfWatchingRanges.set(i+1, watchingRangeToAdd);
                arrayOfWatchingRanges.remove(i);
            }
            else {
                if((currentWatchingRange.getStart() < currentWatchingRange.getStart()) && (nextWatchingRange.getEnd() < currentWatchingRange.getEnd()) && (nextWatchingRange.getEnd() >= currentWatchingRange.getStart())) {
                    WatchingRange watchingRangeToAdd = new WatchingRange(nextWatchingRange.getStart(), currentWatchingRange.getEnd());
                    correctWatchingRange.add(watchingRangeToAdd);
                    arrayOfWatchingRanges.set(i+1, watchingRangeToAdd);
                    arrayOfWatchingRanges.remove(i);
                }
                else {
                    // The current range covers the next one and is longer, e.g. [0,20] and [5,10],
                    // so [0,20] is kept.
                    if((currentWatchingRange.getStart() <= nextWatchingRange.getStart()) && (currentWatchingRange.getEnd() >= nextWatchingRange.getEnd()) && (currentWatchingRange.getDuration() > nextWatchingRange.getDuration())) {
                        WatchingRange watchingRangeToAdd = new WatchingRange(currentWatchingRange.getStart(), currentWatchingRange.getEnd());
                        correctWatchingRange.add(watchingRangeToAdd);
                        arrayOfWatchingRanges.set(i+1, watchingRangeToAdd);
                        arrayOfWatchingRanges.remove(i);
                    }
                    else {
                        // After sorting, the next range can only cover the current one when both
                        // start together, e.g. [0,5] and [0,10], which keeps [0,10].
                        if((nextWatchingRange.getStart() <= currentWatchingRange.getStart()) && (nextWatchingRange.getEnd() > currentWatchingRange.getEnd()) && (nextWatchingRange.getDuration() > currentWatchingRange.getDuration())) {
                            WatchingRange watchingRangeToAdd = new WatchingRange(nextWatchingRange.getStart(), nextWatchingRange.getEnd());
                            correctWatchingRange.add(watchingRangeToAdd);
                            arrayOfWatchingRanges.set(i+1, watchingRangeToAdd);
                            arrayOfWatchingRanges.remove(i);
                        }
                        else {
                            // A gap between the ranges, e.g. [0,5] then [6,9], keeps the current
                            // range unchanged; two identical ranges match none of the branches, so
                            // the first copy is not added.
                            if((currentWatchingRange.getStart() < nextWatchingRange.getStart()) && (currentWatchingRange.getEnd() < nextWatchingRange.getStart())) {
                                correctWatchingRange.add(currentWatchingRange);
                            }
                            else {
                                if((nextWatchingRange.getStart() < currentWatchingRange.getStart()) && (nextWatchingRange.getEnd() < currentWatchingRange.getStart())) {
                                    correctWatchingRange.add(currentWatchingRange);
                                }
                            }
                        }
                    }
                }
            }
        }
        return correctWatchingRange;
    }
    
    /**
     * Adds up getDuration() of every range, so overlapping ranges each contribute their full
     * length; an empty list gives 0.
     */
    public int computedDurationWatched(List<WatchingRange> arrayOfWatchingRanges) {
        int durationWatched = 0;
        for(WatchingRange watchingRange : arrayOfWatchingRanges) {
           durationWatched += watchingRange.getDuration();
        }
        return durationWatched;
    }
    
    /**
     * Builds new WatchingRange objects from start and end, so changing a copy never touches the
     * original; duration is recomputed as end minus start rather than copied.
     */
    public List<WatchingRange> copyWatchingRanges(List<WatchingRange> arrayOfWatchingRange) {
    	List<WatchingRange> copiedWatchingRanges = new ArrayList<>();
        for(WatchingRange watchingRange : arrayOfWatchingRange) {
            copiedWatchingRanges.add(new WatchingRange(watchingRange.getStart(), watchingRange.getEnd()));
        }
        return copiedWatchingRanges;
    }
}
