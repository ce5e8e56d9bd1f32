/*
 * Runs the app's request classes against a local WebServer on a free port, reached through the
 * JVM's HTTP proxy settings. Each helper clears result, starts a task whose listeners store the
 * JSON or the error text in fields, and waits until one of them is set. Four RequestTaskTab calls
 * share server state in order: check, send, bag, join, check again. The other tests cover the
 * error listener, the field encoding of RequestTaskMelvaTec for two base URLs, and a CresotyHexa
 * round trip.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;

import stubs.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The request classes against the web stand-in, and the request encoding. */
@RunWith(AppTestRunner.class)
public class RequestClassesTest {
    private WebServer web;
    private Context context;
    private JSONObject result;
    /**
     * Set by the listener lambdas and read by await; error is never reset, so it must stay null
     * for await to keep waiting.
     */
    private String tag, error;

    @Before
    public void start() throws Exception {
        web = new WebServer(0);
        web.start();
        // Plain-HTTP connections made by the JVM now go through the local server; stop clears both
        // properties so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        context = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        web.close();
    }

    /**
     * Fails the test if neither listener has fired within 10000 ms of idling.
     */
    private void await() {
        assertTrue(AppHost.idleUntil(10000, () -> result != null || error != null));
    }

    private JSONObject tab(String url, String data, String bizno, int type) {
        result = null;
        RequestTaskTab task = new RequestTaskTab(context, url, "request", data, bizno, type,
                (json, tag, params) -> { result = json; this.tag = tag; }, (e, tag) -> error = e);
        task.setTag("tab" + type);
        task.execute();
        await();
        // The tag given to setTag must come back to the success listener unchanged.
        assertEquals("tab" + type, tag);
        return result;
    }

    @Test
    public void requestTaskTabPostsEachOfItsFourRequests() {
        String phone = "01099998888", bizno = "1234567890";
        assertEquals("N", tab(API.TAB_MEMBERSHIP_CHECK_URL, phone, null, 0).optString("join_yn"));

        JSONObject alim = tab(API.TAB_MEMBERSHIP_NOT_TAKINGMEDICINE_SEND_URL, phone, bizno, 3);
        assertEquals("0000", alim.optString("responseCode"));
        // NO_WRAP keeps the Base64 text on one line before the ACTION_CD, PHONE and AlimTALK
        // fields are appended to it; the server is expected to answer with the decoded RX42 in
        // data.
        String msg = Base64.encodeToString("RX42".getBytes(), Base64.NO_WRAP);
        JSONObject bag = tab(API.TAB_MEMBERSHIP_MEDICINE_BAG_SEND_URL,
                msg + "&ACTION_CD=CRESA10&PHONE=" + phone + "&AlimTALK=" + alim.optString("alim_id"), "", 2);
        assertEquals("0000", bag.optString("code"));
        assertEquals("RX42", bag.optString("data"));

        // After type 1 joins the number, the next type 0 check returns Y and a custId, where the
        // first check returned N.
        assertEquals("0000", tab(API.TAB_MEMBERSHIP_JOINING_SEND_URL, phone, bizno, 1).optString("responseCode"));
        JSONObject check = tab(API.TAB_MEMBERSHIP_CHECK_URL, phone, null, 0);
        assertEquals("Y", check.optString("join_yn"));
        assertFalse(check.optString("custId").isEmpty());
        assertNull(error);
    }

    @Test
    public void unreachableServiceReachesTheErrorListener() {
        // With the server closed the request cannot get a reply, and the error listener is
        // expected to receive text naming a NullPointerException.
        web.close();
        new RequestTaskTab(context, API.TAB_MEMBERSHIP_CHECK_URL, "request", "01012345678",
                (json, tag, params) -> result = json, (e, tag) -> error = e).execute();
        await();

        assertNull(result);
        assertTrue(error, error.contains("NullPointerException"));
    }

    private JSONObject melvaTec(String base, HashMap<String, String> params) {
        result = null;
        new RequestTaskMelvaTec(context, base, API.CLIENT, "getMember.jsp", API.GET_MEMBER, params,
                (json, tag, p) -> result = json, (e, tag) -> error = e).execute();
        await();
        return result;
    }

    @Test
    public void requestTaskMelvaTecSendsEncodedFieldsAndReadsTheJson() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("TaxNo", "1234567890");
        params.put("json", "{\"n\":1}");
        // The null memo is dropped, so two fields are sent. With CATPOS_URL_0 the keys arrive
        // lowercased and the code comes in CODE; with CATPOS_URL_1 they arrive uppercased and the
        // code comes in rescode.
        params.put("memo", null);

        JSONObject lower = melvaTec(API.CATPOS_URL_0, params);
        assertEquals("0000", lower.getString("CODE"));
        assertEquals("getMember", lower.getString("request"));
        // The echoed page is API.CLIENT's folder joined to the page name.
        assertEquals("client/getMember.jsp", lower.getString("page"));
        JSONObject sent = lower.getJSONObject("params");
        assertEquals(2, sent.length());
        assertEquals("1234567890", sent.getString("taxno"));
        assertEquals("{\"n\":1}", sent.getString("json"));

        JSONObject upper = melvaTec(API.CATPOS_URL_1, params);
        assertEquals("0000", upper.getString("rescode"));
        assertEquals("getMember", upper.getString("request"));
        sent = upper.getJSONObject("params");
        assertEquals(2, sent.length());
        assertEquals("1234567890", sent.getString("TAXNO"));
        assertEquals("{\"n\":1}", sent.getString("JSON"));
        assertNull(error);
    }

    @Test
    public void cresotyHexaRoundTrip() throws Exception {
        // Mixes Hangul, a tab, JSON quotes and a newline so that non-ASCII and control characters
        // go through the round trip.
        String text = "복약 안내\t{\"phone\":\"010-1234-5678\"}\n";
        String encoded = CresotyHexa.encode(API.ENC_KEY, text);

        // Encoded text is two runs of digits joined by a caret.
        assertTrue(encoded, encoded.matches("\\d+\\^\\d+"));
        assertEquals(text, CresotyHexa.decode(API.ENC_KEY, encoded));
        // A null input encodes to an empty string, not an exception.
        assertEquals("", CresotyHexa.encode(API.ENC_KEY, null));
    }
}
