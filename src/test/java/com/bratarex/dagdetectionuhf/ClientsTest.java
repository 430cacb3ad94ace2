/*
 * Tests ApiDAG and UWebService against a local HttpServer that each test starts on a free loopback
 * port. The server's handler records the last exchange and its decoded body in fields, then
 * answers with whatever code and reply the test has set. run executes a task and waits until the
 * listener has filled done with status, message and result. The listener also asserts that it runs
 * on the main looper. SOAP tests reach the server by setting the JVM HTTP proxy properties, and
 * tearDown clears those properties so they do not carry over into later tests.
 */
package com.bratarex.dagdetectionuhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import dag.LlrpClient;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    HttpServer server;
    HttpExchange last;
    String lastBody;
    /**
     * Each test may change code and reply before calling run, and the next request is answered
     * with them.
     */
    int code = 200;
    /**
     * The default reply has two lines, so the expected "line1line2" shows that ApiDAG joins lines
     * with no separator.
     */
    String reply = "line1\nline2";
    /**
     * Holds {status, message, result} from the listener; it stays null until the listener has been
     * called.
     */
    Object[] done;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which url() reads back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The whole request body is read before the reply is sent, so lastBody always holds
            // the full form or SOAP text.
            ex.getRequestBody().transferTo(b);
            lastBody = b.toString("UTF-8");
            last = ex;
            byte[] r = reply.getBytes("UTF-8");
            // The length passed is the number of UTF-8 bytes, not characters, so a reply with
            // accented text is not cut short.
            ex.sendResponseHeaders(code, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lance la tâche et attend que son écouteur soit appelé, sur le fil principal. */
    Object[] run(AsyncTask<Object, ?, ?> task, Object... params) throws Exception {
        // Resetting done matters when a test calls run twice; otherwise the wait would end at once
        // on the previous result.
        done = null;
        task.execute(params);
        // Returns only once the listener has stored its arguments in done.
        LlrpClient.idleUntil(() -> done != null);
        return done;
    }

    OnTaskCompleted listener() {
        return (statut, message, retour) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            done = new Object[] {statut, message, retour};
        };
    }

    @Test
    public void apiDagGetJoinsLines() throws Exception {
        // Parameters are method, tag and URL; r[0] false means no error, and the tag comes back
        // unchanged as the message.
        Object[] r = run(new ApiDAG(listener()), "get", "tag", url("/status"));
        assertEquals(false, r[0]);
        assertEquals("tag", r[1]);
        assertEquals("line1line2", r[2]);
        assertEquals("GET", last.getRequestMethod());
    }

    @Test
    public void apiDagGetExtendedSendsHeaders() throws Exception {
        // The fourth parameter holds the user agent and the credential separated by a tab; the
        // credential is sent after "Basic ".
        Object[] r = run(new ApiDAG(listener()), "GET_EXTENDED", "ext", url("/me"), "DAGApp/1\tdG9rZW4=");
        assertEquals(false, r[0]);
        assertEquals("line1line2", r[2]);
        assertEquals("DAGApp/1", last.getRequestHeaders().getFirst("User-Agent"));
        assertEquals("application/json", last.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("Basic dG9rZW4=", last.getRequestHeaders().getFirst("Authorization"));

        // When the tab is missing, the call reports an error and the connection message instead of
        // sending.
        r = run(new ApiDAG(listener()), "GET_EXTENDED", "ext", url("/me"), "no tab");
        assertEquals(true, r[0]);
        assertEquals("No internet connection : Did not work!", r[2]);
    }

    @Test
    public void apiDagPostUnescapesFormValues() throws Exception {
        // The decoded body expected here shows escaped separators inside values turned back into &
        // and =, a bare key c given an empty value, and d=p=q kept only as d=.
        Object[] r = run(new ApiDAG(listener()), "POST", "post", url("/api"), "a=1/0x262&b=x/0x3dy&c&d=p=q");
        assertEquals(false, r[0]);
        assertEquals("POST", last.getRequestMethod());
        assertEquals("a=1&2&b=x=y&c=&d=", URLDecoder.decode(lastBody, "UTF-8"));
    }

    @Test
    public void apiDagUnreachableSetsError() throws Exception {
        String closed = url("/api");
        // Stopping the server first makes the connection fail, which must take the same error path
        // as the malformed header.
        server.stop(0);
        Object[] r = run(new ApiDAG(listener()), "POST", "post", closed, "a=1");
        assertEquals(true, r[0]);
        assertEquals("No internet connection : Did not work!", r[2]);
    }

    /**
     * UWebService calls a fixed service host, so the proxy settings route that request to the
     * local server instead.
     */
    void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    @Test
    public void uWebServiceCallsSoapMethod() throws Exception {
        proxy();
        reply = envelope("<GetInfoResponse xmlns=\"U-WebService\"><GetInfoResult>OK42</GetInfoResult></GetInfoResponse>");
        // After the method name, parameters come as name/value pairs; the value a&b must be
        // XML-escaped in the body.
        Object[] r = run(new UWebService(listener()), "GetInfo", "login", "bob", "pwd", "a&b");
        assertEquals(false, r[0]);
        assertEquals("GetInfo", r[1]);
        assertEquals("OK42", r[2]);
        // The request line holds the absolute URL because the request went through a proxy.
        assertEquals("http://test.service.example/U-WebService.soap", last.getRequestURI().toString());
        assertTrue(last.getRequestHeaders().getFirst("SOAPAction").contains("U-WebService.soap"));
        assertTrue(lastBody, lastBody.contains("<GetInfo xmlns=\"U-WebService\"><login>bob</login><pwd>a&amp;b</pwd></GetInfo>"));
    }

    @Test
    public void uWebServiceReportsFaultsAndMissingServer() throws Exception {
        proxy();
        // A 500 reply carrying a SOAP Fault gives the error flag and a result of "error" followed
        // by the faultstring.
        code = 500;
        reply = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Login refused</faultstring></soap:Fault>");
        Object[] r = run(new UWebService(listener()), "GetInfo");
        assertEquals(true, r[0]);
        assertEquals("errorLogin refused", r[2]);

        // With no server listening, the result becomes "url not found" rather than a fault text.
        server.stop(0);
        r = run(new UWebService(listener()), "GetInfo");
        assertEquals(true, r[0]);
        assertEquals("url not found", r[2]);
    }
}
