package tv.zenmetor.analytics.model;

/**
 * Holds one snapshot of the periodic playback metrics for a session. Any metric equal to -1 is
 * printed as N/A by toString.
 */
public class MetricTimeFrame {

    /**
     * Sentinel for a metric with no value. It is compared against every int metric in toString, so
     * -1 can never be a real reading.
     */
    private final int unsetValue = -1; //unset value
    private String sessionId; // current session id
    /**
     * Fields start at Java's default of 0, not -1. The constructor always overwrites them, so N/A
     * appears only when a caller passes -1 explicitly.
     */
    private int numberOfStalls; // contain number of stalls metric value
    /**
     * Printed in milliseconds by toString.
     */
    private int stallDuration; // contain total time of stalls periods metric value
    private int numberOfRebufferings; // contain number of rebufferings metric value
    /**
     * Printed in milliseconds by toString.
     */
    private int rebufferingDuration; // contain total time of rebufferings periods metric value
    /**
     * Printed in kbps by toString.
     */
    private int instantBitrate; // contain instant bitrate metric value
    private int numberOfSwitch; // contain number of bitrate switching metric value
    /**
     * Printed in seconds by toString.
     */
    private int durationPlayed; // contain video duration played metric value

    /**
     * Getter of current session id
     *
     * @return Current session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Setter to set the current session id
     *
     * @param sessionId the current session id
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Getter to get Number of stalls metric value
     *
     * @return The number Number of stalls metric value
     */
    public int getNumberOfStalls() {
        return numberOfStalls;
    }

    /**
     * Setter to set the Number of stalls metric value
     *
     * @param numberOfStalls the Number of stalls metric value
     */
    public void setNumberOfStalls(int numberOfStalls) {
        this.numberOfStalls = numberOfStalls;
    }

    /**
     * Getter to get the Total time of stalls periods metric value
     *
     * @return The Total time of stalls periods metric value
     */
    public int getStallDuration() {
        return stallDuration;
    }

    /**
     * Setter to set the Total time of stalls periods metric value
     *
     * @param stallDuration the Total time of stalls periods metric value
     */
    public void setStallDuration(int stallDuration) {
        this.stallDuration = stallDuration;
    }

    /**
     * Getter to get the Number of rebufferings metric value
     *
     * @return The number Number of rebufferings metric value
     */
    public int getNumberOfRebuffering() {
        return numberOfRebufferings;
    }

    /**
     * Setter to set the Number of rebufferings metric value
     *
     * @param numberOfRebuffering the Number of rebufferings metric value
     */
    public void setNumberOfRebuffering(int numberOfRebuffering) {
        this.numberOfRebufferings = numberOfRebuffering;
    }

    /**
     * Getter to get the Total time of rebufferings periods metric value
     *
     * @return The Total time of rebufferings periods metric value
     */
    public int getRebufferingDuration() {
        return rebufferingDuration;
    }

    /**
     * Setter to set the Total time of rebufferings periods metric value
     *
     * @param rebufferingDuration the Total time of rebufferings periods metric value
     */
    public void setRebufferingDuration(int rebufferingDuration) {
        this.rebufferingDuration = rebufferingDuration;
    }

    /**
     * Getter to get the Instant bitrate metric value
     *
     * @return The Instant bitrate metric value
     */
    public int getInstantBitrate() {
        return instantBitrate;
    }

    /**
     * Setter to set the Instant bitrate metric value
     *
     * @param instantBitrate the Instant bitrate metric value
     */
    public void setInstantBitrate(int instantBitrate) {
        this.instantBitrate = instantBitrate;

    }

    /**
     * Getter to get the Number of bitrate switching metric value
     *
     * @return The Number of bitrate switching metric value
     */
    public int getNumberOfSwitch() {
        return numberOfSwitch;
    }

    /**
     * Setter to set the Number of bitrate switching metric value
     *
     * @param numberOfSwitch the Number of bitrate switching metric value
     */
    public void setNumberOfSwitch(int numberOfSwitch) {
        this.numberOfSwitch = numberOfSwitch;
    }

    /**
     * Getter to get the video duration played metric value
     *
     * @return The video duration played metric value
     */
    public int getDurationPlayed() {
        return durationPlayed;
    }

    /**
     * Setter to set the video duration played metric value
     *
     * @param durationPlayed the video duration played metric value
     */
    public void setDurationPlayed(int durationPlayed) {
        this.durationPlayed = durationPlayed;
    }

    /**
     * Constructor
     *
     * @param sessionId           the current session id
     * @param numberOfStalls      the Number of stalls metric value
     * @param stallDuration       the Total time of stalls periods metric value
     * @param numberOfRebufferings the Number of rebufferings metric value
     * @param rebufferingDuration the Total time of rebufferings periods metric value
     * @param instantBitrate      the instant bitrate metric value
     * @param numberOfSwitch      the Number of bitrate switching metric value
     * @param durationPlayed      the video duration played metric value
     */
    public MetricTimeFrame(String sessionId, int numberOfStalls, int stallDuration, int numberOfRebufferings, int rebufferingDuration, int instantBitrate, int numberOfSwitch, int durationPlayed) {
        // Setters are called instead of plain field writes, so any logic added to a setter also
        // applies at construction.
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
     * Constructs and returns as a string the values of the parameters of the current session. Also, it shows values of the parameters of the MetricTimeFrame  instance
     *
     * @return Value of periodic metric
     */
    @Override
    public String toString() {
        // Each line is labelled with its unit (ms, kbps, secs) or shows N/A for -1. Changing a
        // field's unit means changing the label here too.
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
        // Unlike the other lines, the N/A text for this last metric has no trailing newline.
        if (durationPlayed == unsetValue)
            stringToDisplay += "duration played : N/A";
        else
            stringToDisplay += "duration played : " + durationPlayed + " secs \n";
        return stringToDisplay;
    }
}
