/*
 * Pulls a single string out of a metrics collector JSON reply that is shaped as
 * {"status":{"msg":...},"body":{...}}. The parser is a lazily created singleton, so callers go
 * through getInstance() and then call parseRedirectedUrl or parseSessionId. Both methods walk the
 * same chain of nested checks: the status object, then a "msg" equal to "success", then the body
 * object, then a non-empty target key ("redirect_url" or "session_id"). Each failed check logs a
 * specific error through LoggerManager and makes the method return null. The class holds no state
 * apart from the singleton reference, so the two parse methods can be called in any order.
 */
package tv.zenmetor.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zenmetor.logger.LoggerManager;

/**
 * Parser class to parse the json response from the
 * metrics collector:
 * <br>
 * <ul>
 * <li>parse a metrics collector response to get redirected url</li>
 * <li>parse a metrics collector response to get sessionID</li>
 * </ul>
 *
 */
class JsonResponseParser {

    /**
     * The one shared instance; it stays null until the first getInstance() call creates it.
     */
    private static JsonResponseParser instance = null;


    //this private constructor is called only the first time an instance of JsonResponseParser is created
    private JsonResponseParser() {
    }

    /**
     * singleton design pattern
     */
    public static synchronized JsonResponseParser getInstance() {
        // The method is synchronized, so two threads making the first call at the same moment
        // cannot both see null and build two parsers.
        if (instance == null){
            instance = new JsonResponseParser();
        }

        return instance;
    }

    /**
     * Parse a metrics collector response to get redirected url.
     *
     * @param response the JSONObject response
     * @return the redirected url
     */
    protected String parseRedirectedUrl(final JSONObject response) throws JSONException {
        // Stays null unless every check below passes, so null is the single "no URL" result that
        // callers must handle.
        String redirectedUrl = null;
        LoggerManager.getInstance().printRedirectorDebugLogs("Parsing json response to get redirected url.");

        //verify response is not null
        if (response instanceof JSONObject) {
            // isNull is true both when "status" is absent and when it holds JSON null, so such a
            // reply is logged and returns null instead of throwing.
            if (! response.isNull("status")) {
                if (response.getJSONObject("status") instanceof JSONObject) {
                    // getString throws JSONException when "msg" is absent, and that exception
                    // leaves through the method's throws clause. An empty "msg" is the case that
                    // takes the logged else branch.
                    if (!response.getJSONObject("status").getString("msg").isEmpty()) {
                        if (response.getJSONObject("status").getString("msg") instanceof String) {
                            // The match is exact and case-sensitive: "success" continues, while
                            // "Success" or "error" is logged with its actual value and null is
                            // returned.
                            if (response.getJSONObject("status").getString("msg").equals("success")) {
                                if (!response.isNull("body")) {
                                    if (response.getJSONObject("body") instanceof JSONObject) {
                                        // Like "msg", a missing "redirect_url" makes getString
                                        // throw rather than log. An empty value logs the
                                        // missing-key message.
                                        if (!response.getJSONObject("body").getString("redirect_url").isEmpty()) {
                                            if (response.getJSONObject("body").getString("redirect_url") instanceof String) {
                                                if (!response.getJSONObject("body").getString("redirect_url").equals("")) {
                                                    // Example:
                                                    // {"status":{"msg":"success"},"body":{"redirect_url":"abc"}}
                                                    // reaches this line and returns "abc".
                                                    redirectedUrl = response.getJSONObject("body").getString("redirect_url");
                                                    LoggerManager.getInstance().printRedirectorDebugLogs("redirected URL is " + redirectedUrl);
                                                } else {
                                                    LoggerManager.getInstance().printRedirectorDebugLogs("redirect URL is empty");
                                                }
                                            } else {
                                                LoggerManager.getInstance().printRedirectorErrorLogs("redirected url is not a NSString");
                                                LoggerManager.getInstance().printRedirectorErrorLogs("redirected url type is " + response.getJSONObject("body").getString("redirect_url").getClass());
                                            }
                                        } else {
                                            LoggerManager.getInstance().printRedirectorErrorLogs("Error body does not contain \"redirect_url\" key");
                                        }
                                    } else {
                                        LoggerManager.getInstance().printRedirectorErrorLogs("body is not a JSON object.");
                                    }
                                } else {
                                    LoggerManager.getInstance().printRedirectorErrorLogs("No body dictionnary in response");
                                }
                            } else {
                                LoggerManager.getInstance().printRedirectorErrorLogs("ERROR : Status msg in json is " + response.getJSONObject("status").getString("msg"));
                            }
                        } else {
                            LoggerManager.getInstance().printRedirectorErrorLogs("status msg is not a String");
                            LoggerManager.getInstance().printRedirectorErrorLogs("status msg type is " + response.getJSONObject("status").getString("msg").getClass());
                        }
                    } else {
                        LoggerManager.getInstance().printRedirectorErrorLogs("ERROR : Response does not contain a \"msg\" key");
                    }
                } else {
                    LoggerManager.getInstance().printRedirectorErrorLogs("status dictionnary is not a JSONObject");
                    LoggerManager.getInstance().printRedirectorErrorLogs("Object type is " + response.getJSONObject("status"));
                }
            } else {
                LoggerManager.getInstance().printRedirectorErrorLogs("Response does not contain a \"status\" key");
            }
        } else{
            LoggerManager.getInstance().printRedirectorErrorLogs("the json object is not JSONObject type.");
            // Since the parameter is declared as JSONObject, the instanceof check fails only for
            // null, so this logs "Object type is null".
            LoggerManager.getInstance().printRedirectorErrorLogs("Object type is "+ (response == null ? null : response.getClass()));
        }

        return redirectedUrl;
    }

    /**
    * Parse a metrics collector response to get session id.
    *
    * @param response the JSONObject of the response
    * @return the session id
    */
    protected String parseSessionId(final JSONObject response) throws JSONException {
        // Same result contract as parseRedirectedUrl: null on any failed check, and the body's
        // "session_id" string when all checks pass.
        String sessionId=null;
        LoggerManager.getInstance().printRedirectorDebugLogs("Parsing json response to get session id.");


        if (response instanceof JSONObject) {
            // A missing or JSON-null "status" is logged and gives null, with no exception.
            if (! response.isNull("status")) {
                if (response.getJSONObject("status") instanceof JSONObject) {
                    if (!response.getJSONObject("status").getString("msg").isEmpty()) {
                        if (response.getJSONObject("status").getString("msg") instanceof String) {
                            // Only an exact "success" message continues; any other message is
                            // logged and the method returns null.
                            if (response.getJSONObject("status").getString("msg").equals("success")) {
                                if (!response.isNull("body")) {
                                    if (response.getJSONObject("body") instanceof JSONObject) {
                                        // A missing "session_id" key throws JSONException from
                                        // getString. Only an empty value reaches the logged else
                                        // branch.
                                        if (!response.getJSONObject("body").getString("session_id").isEmpty()) {
                                            if (response.getJSONObject("body").getString("session_id") instanceof String) {
                                                // Get session ID
                                                if (!response.getJSONObject("body").getString("session_id").equals("")) {
                                                    // Example: a body of {"session_id":"s1"} under a
                                                    // "success" status returns "s1".
                                                    sessionId = response.getJSONObject("body").getString("session_id");
                                                    LoggerManager.getInstance().printRedirectorDebugLogs("session ID is " + sessionId);
                                                } else {
                                                    LoggerManager.getInstance().printRedirectorErrorLogs("sessionID is empty");
                                                }
                                            } else {
                                                LoggerManager.getInstance().printRedirectorErrorLogs("sessionID is not a NSString");
                                                LoggerManager.getInstance().printRedirectorErrorLogs("sessionID type is " + response.getJSONObject("body").getString("session_id").getClass());
                                            }
                                        } else {
                                            LoggerManager.getInstance().printRedirectorErrorLogs("Error body does not contain \"session_id\" key");
                                        }
                                    } else {
                                        LoggerManager.getInstance().printRedirectorErrorLogs("body is not a JSON object.");
                                    }
                                } else {
                                    LoggerManager.getInstance().printRedirectorErrorLogs("No body dictionnary in response");
                                }
                            } else {
                                LoggerManager.getInstance().printRedirectorErrorLogs("Status msg in json is " + response.getJSONObject("status").getString("msg"));
                            }
                        } else {
                            LoggerManager.getInstance().printRedirectorErrorLogs("status msg is not a String");
                            LoggerManager.getInstance().printRedirectorErrorLogs("status msg type is " + response.getJSONObject("status").getString("msg").getClass());
                        }
                     }else {
                        LoggerManager.getInstance().printRedirectorErrorLogs("Response does not contain a \"msg\" key");
                    }
                } else {
                    LoggerManager.getInstance().printRedirectorErrorLogs("status dictionnary is not a JSONObject");
                    LoggerManager.getInstance().printRedirectorErrorLogs("Object type is " + response.getJSONObject("status"));
                }
            } else {
                LoggerManager.getInstance().printRedirectorErrorLogs("Response does not contain a \"status\" key");
            }
        } else{
            LoggerManager.getInstance().printRedirectorErrorLogs("the json object is not JSONObject type.");
            LoggerManager.getInstance().printRedirectorErrorLogs("Object type is "+ (response == null ? null : response.getClass()));
        }

        // Callers must treat null as "no session id"; the reason is only written to the logs.
        return sessionId;
    }



}
