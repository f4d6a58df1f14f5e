/*
 * Holds one sample of playback quality metrics for a session (stall and rebuffering counts and
 * durations, bitrate, switch count and time played) and renders it as a multi-line text report.
 * Values come in through the constructor or the setters, which store them unchanged. toString()
 * then turns each one into a labelled line, printing N/A for any field equal to -1.
 */
package tv.zenmetor.analytics.model;

public class PeriodicMetric {

    /**
     * Sentinel that toString() compares every int metric against; a field holding -1 prints as N/A
     * instead of a number, so -1 is how a metric is marked as having no value.
     */
    private final int unsetValue = -1;
    private String sessionId;
    private int numberOfStalls;
    private int stallDuration;
    private int numberOfRebufferings;
    private int rebufferingDuration;
    private int instantBitrate;
    private int numberOfSwitch;
    private int durationPlayed;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getNumberOfStalls() {
        return numberOfStalls;
    }

    public void setNumberOfStalls(int numberOfStalls) {
        this.numberOfStalls = numberOfStalls;
    }

    public int getStallDuration() {
        return stallDuration;
    }

    public void setStallDuration(int stallDuration) {
        this.stallDuration = stallDuration;
    }

    /**
     * Reads the plural field numberOfRebufferings even though the getter and setter names are
     * singular.
     */
    public int getNumberOfRebuffering() {
        return numberOfRebufferings;
    }

    public void setNumberOfRebuffering(int numberOfRebuffering) {
        this.numberOfRebufferings = numberOfRebuffering;
    }

    public int getRebufferingDuration() {
        return rebufferingDuration;
    }

    public void setRebufferingDuration(int rebufferingDuration) {
        this.rebufferingDuration = rebufferingDuration;
    }

    public int getInstantBitrate() {
        return instantBitrate;
    }

    public void setInstantBitrate(int instantBitrate) {
        this.instantBitrate = instantBitrate;

    }

    public int getNumberOfSwitch() {
        return numberOfSwitch;
    }

    public void setNumberOfSwitch(int numberOfSwitch) {
        this.numberOfSwitch = numberOfSwitch;
    }

    public int getDurationPlayed() {
        return durationPlayed;
    }

    public void setDurationPlayed(int durationPlayed) {
        this.durationPlayed = durationPlayed;
    }

    /**
     * Every argument goes through its setter, and the setters store values as given with no range
     * check, so negative numbers other than -1 are printed as they are.
     */
    public PeriodicMetric(String sessionId, int numberOfStalls, int stallDuration, int numberOfRebufferings, int rebufferingDuration, int instantBitrate, int numberOfSwitch, int durationPlayed) {
        this.setSessionId(sessionId);
        this.setNumberOfStalls(numberOfStalls);
        this.setStallDuration(stallDuration);
        this.setNumberOfRebuffering(numberOfRebufferings);
        this.setRebufferingDuration(rebufferingDuration);
        this.setInstantBitrate(instantBitrate);
        this.setNumberOfSwitch(numberOfSwitch);
        this.setDurationPlayed(durationPlayed);
    }
    /**
     * Override of toString()
     * Constructs and returns as a string the values of the parameters of the current session. Also, it shows values of the parameters of the PeriodicMetric  instance
     * @return Value of periodic metric
     */
    @Override
    public String toString() {
        // Builds the report by string concatenation, one line per metric in a fixed order, with
        // ms, kbps or secs appended where a unit applies; for example numberOfStalls 2 gives
        // "number of stalls : 2 " and -1 gives "number of stalls : N/A ". The session id is not
        // part of the output.
        String stringToDisplay = "periodic metrics : \n";
        if (numberOfStalls == unsetValue)
            stringToDisplay += "number of stalls : N/A \n";
        else
            stringToDisplay += "number of stalls : " + numberOfStalls + " \n";
        if (stallDuration == unsetValue)
            stringToDisplay += "stall duration : N/A \n";
        else
            stringToDisplay += "stall duration : " + stallDuration + " ms \n";
        if (numberOfRebufferings == unsetValue)
            stringToDisplay += "number of rebufferings : N/A \n";
        else
            stringToDisplay += "number of rebufferings : " + numberOfRebufferings + " \n";
        if (rebufferingDuration == unsetValue)
            stringToDisplay += "rebuffering duration : N/A \n";
        else
            stringToDisplay += "rebuffering duration : " + rebufferingDuration + " ms \n";
        if (instantBitrate == unsetValue)
            stringToDisplay += "instant bitrate : N/A \n";
        else
            stringToDisplay += "instant bitrate : " + instantBitrate + " kbps \n";
        if (numberOfSwitch == unsetValue)
            stringToDisplay += "number of switch : N/A \n";
        else
            stringToDisplay += "number of switch : " + numberOfSwitch + "\n";
        if (durationPlayed == unsetValue)
            stringToDisplay += "duration played : N/A";
        else
            stringToDisplay += "duration played : " + durationPlayed + " secs \n";
        return stringToDisplay;
    }
}
