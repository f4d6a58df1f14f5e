/*
 * Value holder for the result of a session-creation request: the session id, the startup time, and
 * whether the session started. A default instance marks the values unknown, and toString prints
 * "N/A" for unknown fields.
 */
package tv.zenmetor.analytics.model;

/**
 *
 * Beans for metric information
 * Holds the session id, the startup time and whether the session has started.
 *
 *
 */

public class CreationMetric {

    /**
     * The -1 sentinel for an unknown startup time. toString compares against it to print "N/A"
     * instead of a number.
     */
    private  final int unknownValue = -1;
    private String sessionID;
    private boolean sessionStarted;
    private int startUpTime;


    public CreationMetric(final String sessionID, final int startupTime, boolean isStarted){
        setSessionID(sessionID);
        setStartUpTime(startupTime);
        setSessionStarted(isStarted);
    }

    public CreationMetric(){
        // The default uses the text "N/A" rather than null, so toString prints it through the
        // non-null branch.
        setSessionID("N/A");
        setStartUpTime(unknownValue);
        setSessionStarted(false);
    }

    public String getSessionID(){
        return this.sessionID;
    }

    public void setSessionID(String sessionID){
        this.sessionID=sessionID;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public void setSessionStarted(boolean isSessionStarted) {
        this.sessionStarted = isSessionStarted;
    }

    public int getStartUpTime() {
        return startUpTime;
    }

    public void setStartUpTime(int startUpTime) {
        this.startUpTime = startUpTime;
    }

    @Override
    public String toString(){
        String toReturn = "Metric description: \n";

        if (sessionID == null ) {
            toReturn += "session id: N/A \n";
        }
        else{
            toReturn += " session id: " + sessionID + "\n";
        }

        // Example: the default instance prints " startup time: N/A", while 350 prints " startup
        // time: 350 ms".
        if (startUpTime == unknownValue){
            toReturn += " startup time: N/A \n";
        }
        else{
            toReturn += " startup time: " + startUpTime + " ms \n";
        }



        return toReturn;
    }

}
