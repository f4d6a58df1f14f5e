/*
 * Checks the parser singleton for the redirector's JSON reply. The redirect URL and the session ID
 * come back only when status.msg is "success" and the body holds a non-empty value. Every other
 * shape tested gives null, except a status with no msg, which throws JSONException.
 */
package tv.zenmetor.analytics;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseParserTest {

    private final JsonResponseParser parser = JsonResponseParser.getInstance();

    @Test
    public void successResponseGivesTheRedirectUrlAndSessionId() throws JSONException {
        JSONObject response = new JSONObject("{\"status\":{\"msg\":\"success\"},\"body\":{\"redirect_url\":\"http://cdn/[t]/a.mpd\",\"session_id\":\"t\"}}");
        assertEquals("http://cdn/[t]/a.mpd", parser.parseRedirectedUrl(response));
        assertEquals("t", parser.parseSessionId(response));
    }

    @Test
    public void anyOtherResponseGivesNothing() throws JSONException {
        // Any msg other than success gives null, even when the body has values.
        JSONObject refused = new JSONObject("{\"status\":{\"msg\":\"denied\"},\"body\":{\"redirect_url\":\"http://cdn/a\",\"session_id\":\"t\"}}");
        assertNull(parser.parseRedirectedUrl(refused));
        assertNull(parser.parseSessionId(refused));
        // A null response gives null and does not throw.
        assertNull(parser.parseRedirectedUrl(null));
        assertNull(parser.parseSessionId(new JSONObject("{\"body\":{\"session_id\":\"t\"}}")));
        assertNull(parser.parseRedirectedUrl(new JSONObject("{\"status\":{\"msg\":\"success\"}}")));
        // An empty session_id counts as absent.
        assertNull(parser.parseSessionId(new JSONObject("{\"status\":{\"msg\":\"success\"},\"body\":{\"session_id\":\"\"}}")));
        try {
            // A status object is present but has no msg, so the parser throws instead of returning
            // null.
            parser.parseRedirectedUrl(new JSONObject("{\"status\":{}}"));
            fail("a status without msg is not a response");
        } catch (JSONException expected) {
            // thrown to the caller, which logs it
        }
    }
}
