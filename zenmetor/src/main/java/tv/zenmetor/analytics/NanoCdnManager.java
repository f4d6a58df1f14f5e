package tv.zenmetor.analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import tv.zenmetor.NanoCdnLib;

/**
 * This class runs the NanoCdn library
 */
public class NanoCdnManager {
    /** log level of nanoCDN library */
    public static final int NANOCDN_LOG_LEVEL_PANIC = 1;
    public static final int NANOCDN_LOG_LEVEL_FATAL = 2;
    public static final int NANOCDN_LOG_LEVEL_ERROR = 3;
    public static final int NANOCDN_LOG_LEVEL_WARN = 4;
    public static final int NANOCDN_LOG_LEVEL_NOTICE = 5;
    public static final int NANOCDN_LOG_LEVEL_INFO = 6;
    public static final int NANOCDN_LOG_LEVEL_DEBUG = 7;
    /** logcat tag of nanoCDN library */
    public static final String LOGCAT_TAG = "NanoCdnLib";

    /**
     * instance of the manager
     */
    private static NanoCdnManager instance;

    /**
     * instance of the nanoCDN library
     */
    private static NanoCdnLib nanoCdnLib = null;

    /**
     * nanoCDN params
     */
    private static int logLevel = NANOCDN_LOG_LEVEL_ERROR;
    /**
     * In Kbit/s; zero means no WAN limit is passed to the library.
     */
    private static int maxBitrate = 0;
    private static String advOptions = "";


    private NanoCdnManager() {
    }


    /**
     * To change the log level of nanoCDN
     * @param iLevel log level of nanoCDN
     */
    public void setLogLevel(int iLevel) {
        // Applied immediately when the library is running, and used for the start options
        // otherwise.
        logLevel = iLevel;
        if (nanoCdnLib != null)
            nanoCdnLib.setLogLevel(logLevel);

    }

    /**
     * To set the advanced options given to the nanoCDN library
     * @param sAdvOption nanoCDN advOption
     */
    public void setAdvOptions(String sAdvOption) {
        advOptions = sAdvOption;
    }

    /**
     * To set the max WAN bitrate of the nanoCDN library
     * @param iMaxBitrate max bitrate in Kbit/s
     */
    public void setMaxBitrate(int iMaxBitrate){
        maxBitrate = iMaxBitrate;
    }

    /**
     * To get the instance of the nanoCDN lib manager
     * @return Singleton instance
     */
    public static synchronized NanoCdnManager getInstance() {
        if (instance == null)
            instance = new NanoCdnManager();

        return instance;
    }

    /**
     * Initialize the nanoCDN lib if needed with the given log level, max bitrate and advanced options
     */
    public synchronized void init() {
        // The wrapper doubles as the started flag, so release must set it back to null for a later
        // init to restart.
        if (nanoCdnLib == null) {
            nanoCdnLib = new NanoCdnLib();

            //test if the library is correctly loaded
            String sVersion = nanoCdnLib.getVersion();
            if (sVersion == null)
                sVersion = "nanocdnlib get version not working";

            if (logLevel >= NANOCDN_LOG_LEVEL_INFO) {
                nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_INFO, LOGCAT_TAG, "NanoCdnManager: " + sVersion);
            }

            // An empty result still produces "--multicast " with no value.
            String multicastInterface = getMulticastNetworkInterface();
            String sOpts = " --lan-if lo --log-level " + logLevel + " --multicast " + multicastInterface;
            sOpts += " --bkstba_params=SocketMulticastRcvBufSize=1048576;MaxInputRateKbits=32000 ";
            sOpts += " --hls-wait-live 1 --dash-wait-live 1 --dash-obs-factor 2 ";
            // Converted to bit/s, e.g. 5000 Kbit/s becomes 5000000.
            if (maxBitrate != 0)
                sOpts += " --max-wanbps "+maxBitrate*1000+" --wanbps-rate-ctrl 1 --hls_wan-rate-flt 1 ";

            // Compares references, so an empty string built elsewhere is still appended.
            if (advOptions != "") {
                sOpts += " " + advOptions;
            }

            int iRet = nanoCdnLib.startLib(sOpts);
            // Zero is success here, unlike multipath whose success value is a positive port.
            if (iRet != 0) {
                if (logLevel >= NANOCDN_LOG_LEVEL_ERROR)
                    nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_ERROR, LOGCAT_TAG, "NanoCdnManager: Init lib nanocdn failed, status:" + iRet + " (options:" + sOpts + ")");
                // Cleared so that the next init tries to start the library again.
                nanoCdnLib = null;
            } else {
                if (logLevel >= NANOCDN_LOG_LEVEL_INFO)
                    nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_INFO, LOGCAT_TAG, "NanoCdnManager: Init lib nanocdn Successfull (options:" + sOpts + ")");
            }
        }
    }

    /**
     * To get the nanoCDN library logs from logcat
     *
     * @return nanoCDN library logs
     */
    public String getLogs() {
        StringBuilder log = new StringBuilder();

        if (nanoCdnLib != null) {
            try {
                // Reads the device log once (-d) and keeps only lines with this manager's tag,
                // silencing all others.
                String cmd = "logcat -d -v brief " + LOGCAT_TAG + ":* *:S";

                Process proc = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                // Blocks until the logcat process closes its output.
                while ((line = reader.readLine()) != null) {
                    log.append(line);
                    log.append("\n");
                }
                proc.destroy();
            }  catch (IOException e) {
                log.append("getLogs error:" + e.toString());
            }

            return log.toString();
        } else
            return "";
    }

    /**
     * To get the network interface used for multicast usage
     *
     * @return multicast network interface found
     */
    public String getMulticastNetworkInterface() {

        String res = "";
        try {
            // Stops at the first up, multicast-capable interface; the loop test relies on res
            // staying the literal "" until one is found.
            for (Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces(); enumNetworkInterfaces.hasMoreElements() && res=="";) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                if (networkInterface.isUp() && networkInterface.supportsMulticast()) {
                    res = networkInterface.getDisplayName();
                    if (logLevel >= NANOCDN_LOG_LEVEL_DEBUG) {
                        if (nanoCdnLib != null)
                            nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_DEBUG, LOGCAT_TAG, "NanoCdnManager: getMulticastNetworkInterface found if: " + res);
                    }
                }
            }
        } catch (SocketException ex) {
            // On failure the empty name is returned and only logged when the library exists.
            String sMess = ex.getMessage();
            if (logLevel >= NANOCDN_LOG_LEVEL_ERROR) {
                if (nanoCdnLib != null)
                    nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_ERROR, LOGCAT_TAG, "NanoCdnManager: getMulticastNetworkInterface exception: " + sMess);
            }
        }
        return res;
    }

    /**
     * To get the version of the nanoCDN library
     * @return nanoCDN lib version
     */
    public String getVersion(){
        // Returns an empty string before init or after release.
        if (nanoCdnLib != null)
            return nanoCdnLib.getVersion();
        else
            return "";
    }

    /**
     * To release the nanocdn library
     */
    public void release() {
        if (nanoCdnLib != null) {
            nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_INFO, LOGCAT_TAG, "NanoCdnManager: Stopping Lib");
            nanoCdnLib.stopLib();
            nanoCdnLib.printNanoCdnLog(NANOCDN_LOG_LEVEL_WARN, LOGCAT_TAG, "NanoCdnManager: Lib Stopped");
            // Cleared so that a later init loads and starts a new instance.
            nanoCdnLib = null;
        }
    }
}
