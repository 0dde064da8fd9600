/*
 * Exercises HttpRequestsTool against a MockWebServer that the JUnit rule starts before each test
 * and shuts down after it. Each test queues canned responses and drives the tool through builder,
 * header and cookie calls. It then reads back what the server received with takeRequest, in
 * arrival order. JUnit makes a fresh tool per test, so headers and cookies persist only across
 * calls within one test.
 */
package tools;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpRequestsToolTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final HttpRequestsTool tool = new HttpRequestsTool();

    /**
     * Queues an empty default response so builder has a reply to read. It closes the returned
     * Response to free the connection and hands back the recorded request.
     */
    private RecordedRequest send(int protocol, JSONObject data) throws Exception {
        server.enqueue(new MockResponse());
        tool.builder(server.url("/").toString(), protocol, data).close();
        return server.takeRequest();
    }

    /**
     * The fixed value "v" makes each sent cookie show up as name=v in the Cookie header.
     */
    private Cookie cookie(String name, String domain) {
        return new Cookie.Builder().name(name).value("v").domain(domain).build();
    }

    @Test
    public void sendsRequestAndReturnsResponse() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        // The body must be read inside the try block, because the Response is closed when the
        // block ends.
        try (Response response = tool.builder(server.url("/items").toString(), HttpRequestsTool.POST, new JSONObject().put("a", 1))) {
            assertEquals(201, response.code());
            assertEquals("created", response.body().string());
        }
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/items", request.getPath());
        // The JSONObject goes out as its compact string, here {"a":1}.
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
    }

    @Test
    public void eachProtocolReachesServerAsItsMethodWithItsBody() throws Exception {
        JSONObject data = new JSONObject().put("k", "v");
        for (int protocol : new int[]{HttpRequestsTool.PUT, HttpRequestsTool.PATCH}) {
            RecordedRequest request = send(protocol, data);
            assertEquals(protocol == HttpRequestsTool.PUT ? "PUT" : "PATCH", request.getMethod());
            assertEquals("{\"k\":\"v\"}", request.getBody().readUtf8());
        }
        // POST with null data still declares JSON but sends zero bytes. GET and DELETE below send
        // neither a body nor a Content-Type, even when data is given.
        RecordedRequest empty = send(HttpRequestsTool.POST, null);
        assertEquals("POST", empty.getMethod());
        assertEquals(0, empty.getBodySize());
        assertTrue(empty.getHeader("Content-Type").startsWith("application/json"));
        for (int protocol : new int[]{HttpRequestsTool.GET, HttpRequestsTool.DELETE}) {
            RecordedRequest request = send(protocol, data);
            assertEquals(protocol == HttpRequestsTool.GET ? "GET" : "DELETE", request.getMethod());
            assertEquals(0, request.getBodySize());
            assertNull(request.getHeader("Content-Type"));
        }
    }

    @Test
    public void headersGoOnEveryRequestUntilRemoved() throws Exception {
        tool.addHeader("X-Token", "t1");
        // Entries put into the map from getHeaders are sent just like ones from addHeader.
        tool.getHeaders().put("X-Live", "l1");
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = send(HttpRequestsTool.GET, null);
            assertEquals("t1", request.getHeader("X-Token"));
            assertEquals("l1", request.getHeader("X-Live"));
        }
        tool.removeHeader("X-Token");
        RecordedRequest request = send(HttpRequestsTool.GET, null);
        assertNull(request.getHeader("X-Token"));
        assertEquals("l1", request.getHeader("X-Live"));
    }

    @Test
    public void serverCookiesCarryAcrossCallsUntilExpired() throws Exception {
        // The responses are used in order: the first sets sid, the second expires it with
        // Max-Age=0 and the third sets nothing. So the Cookie header is absent, then sid=abc, then
        // absent again.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/; Max-Age=0"));
        server.enqueue(new MockResponse());
        String url = server.url("/").toString();
        for (int i = 0; i < 3; i++) {
            tool.builder(url, HttpRequestsTool.GET, null).close();
        }
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
        assertNull(server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void cookiesSetByHandAreSentToMatchingHostUntilRemoved() throws Exception {
        Cookie byName = cookie("a", server.getHostName());
        Cookie byCookie = cookie("b", server.getHostName());
        tool.addCookie(byName);
        tool.setCookies(List.of(byCookie, cookie("other", "example.org")));
        // Both calls add to one store, giving three cookies. The example.org cookie is kept but
        // never sent to this host.
        assertEquals(3, tool.getCookies().size());
        String sent = send(HttpRequestsTool.GET, null).getHeader("Cookie");
        assertTrue(sent, sent.contains("a=v") && sent.contains("b=v") && !sent.contains("other"));

        // Cookies can be removed by name or by Cookie object; once both are gone, no Cookie header
        // is sent.
        tool.removeCookie("a");
        tool.removeCookie(byCookie);
        assertNull(send(HttpRequestsTool.GET, null).getHeader("Cookie"));
    }

    @Test
    public void connectionFailureReturnsNull() throws Exception {
        String url = server.url("/").toString();
        // With the server stopped the connection fails, and builder signals this by returning null
        // rather than throwing.
        server.shutdown();
        assertNull(tool.builder(url, HttpRequestsTool.GET, null));
    }
}
