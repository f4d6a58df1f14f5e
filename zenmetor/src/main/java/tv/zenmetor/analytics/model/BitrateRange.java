/*
 * Holds one stretch of playback at a single bitrate: a start, an end, the bitrate, and a duration
 * that is never negative. Ranges sort by bitrate through compareTo, and copy() makes an
 * independent duplicate.
 */
package tv.zenmetor.analytics.model;

/**
 * 
 * Bitrate range class is representing a period of time to a bitrate.
 * This class will be used for Adaptive analysis of watched contents.
 *
 */
public class BitrateRange implements Comparable<BitrateRange> {
	
    private long start;
    private long end;
    private int bitrate;
    private float duration;

    /**
     * Duration is derived from the bounds. Example: start 1000, end 4500 gives 3500. The long
     * difference is widened to float.
     */
    public BitrateRange(final long start, final long end, final int bitrate) {
        this.setStart(start);
        this.setEnd(end);
        this.setBitrate(bitrate);
        this.setDuration(end - start);
    }

    /**
     * Lets a caller give a duration that does not match end - start; copy() relies on this to keep
     * a stored duration unchanged.
     */
    public BitrateRange(final long start, final long end, final int bitrate, final float duration) {
        this.setStart(start);
        this.setEnd(end);
        this.setBitrate(bitrate);
        this.setDuration(duration);
    }

    public long getStart() {
        return start;
    }

    public void setStart(final long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(final long end) {
        this.end = end;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(final int bitrate) {
        this.bitrate = bitrate;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(final float duration) {
        this.duration = duration;
        // Negative input is clamped. Example: start 5000, end 3000 gives -2000, which is stored as
        // 0.
        if ( this.duration < 0f ){
            this.duration = 0f;
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " duration : " + this.getDuration() + " bitrate : " + this.getBitrate();
    }

    @Override
    public int compareTo(final BitrateRange another) {
        // Orders ranges by ascending bitrate. Example: 800 against 1200 gives -400, so 800 sorts
        // first. Equal bitrates compare as 0 whatever their times.
        return this.getBitrate() - another.getBitrate();
    }

    public BitrateRange copy() {
        return new BitrateRange(this.start, this.end, this.bitrate, this.duration);
    }
    
}
