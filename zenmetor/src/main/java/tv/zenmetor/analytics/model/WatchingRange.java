/*
 * Represents a played span from start to end together with its length, ordered by start and then
 * end so that a sorted list runs from left to right. duration is set to end minus start only in
 * the constructor; setStart and setEnd leave it unchanged.
 */
package tv.zenmetor.analytics.model;

public class WatchingRange implements Comparable<WatchingRange>{

    private long start;
   	private long end;
    private long duration;

    public WatchingRange(long start, long end) {
        this.setStart(start);
        this.setEnd(end);
        this.setDuration(end - start);
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public int compareTo(WatchingRange another) {
        // Duration plays no part in the ordering; ranges with equal start and end compare as 0.
        if ((start < another.start) || ((start == another.start) && (end < another.end)))
            return -1;
        if ((start > another.start) || ((start == another.start) && (end > another.end)))
            return 1;
        return 0;
    }

    @Override
    public String toString() {
        return "WatchingRange{" +
                "mStart=" + start +
                ", mEnd=" + end +
                ", mDuration=" + duration +
                '}';
    }
}
