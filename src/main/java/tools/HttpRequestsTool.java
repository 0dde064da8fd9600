/*
 * Sends one HTTP request per builder call through a newly built OkHttp client and waits for it to
 * finish, returning the response or null when the connection fails. Headers stored through
 * addHeader and removeHeader are attached to every request. Cookies live in a map keyed by name
 * that the client's cookie jar both fills from responses and reads for requests, so they carry
 * over between builder calls on the same instance.
 */
package tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class HttpRequestsTool {
    /**
     * Method codes for builder's protocol argument; any value other than POST, DELETE, PUT or
     * PATCH falls through to GET.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int DELETE = 2;
    public static final int PUT = 3;
    public static final int PATCH = 4;
    /**
     * Keyed by cookie name alone, so two cookies with the same name but a different domain or path
     * replace each other.
     */
    private Map<String, Cookie> storage = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    @Nullable
    public Response builder(String url, int protocol, JSONObject data) throws ExecutionException, InterruptedException {
        // A new client is built on every call, with a 2 second connect timeout and no retry after
        // a connection failure.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(@NotNull HttpUrl httpUrl, @NotNull List<Cookie> list) {
                if (storage == null)
                    storage = new HashMap<>();
                for (Cookie cookie : list) {
                    // Whatever the expiry comparison gives, the put below stores the incoming
                    // cookie under its name.
                    if (storage.containsKey(cookie.name()) && (Objects.requireNonNull(storage.get(cookie.name())).expiresAt() < cookie.expiresAt())) {
                        storage.remove(cookie.name());
                    }
                    storage.put(cookie.name(), cookie);
                }
            }

            @NotNull
            @Override
            public List<Cookie> loadForRequest(@NotNull HttpUrl httpUrl) {
                if (storage == null)
                    return new ArrayList<>();
                List<Cookie> ret = new ArrayList<>(storage.values());
                // Expired cookies are dropped only from this copy and stay in storage until
                // replaced or removed; the filter then keeps those whose domain, path and secure
                // flag match the URL.
                ret.removeIf(cookie -> cookie.expiresAt() < System.currentTimeMillis());
                return ret.stream().filter(cookie -> cookie.matches(httpUrl)).collect(Collectors.toList());
            }
        }).connectTimeout(2, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();


        Headers header = Headers.of(headers);
        RequestBody body;
        // A null data object sends an empty JSON-typed body; the GET and DELETE branches do not
        // use the body.
        if (!Objects.isNull(data))
            body = RequestBody.create(data.toString(), MediaType.parse("application/json"));
        else
            body = RequestBody.create("", MediaType.parse("application/json"));
        Request request;
        if (protocol == POST) {
            request = new Request.Builder().url(url).post(body).headers(header).build();
        } else if (protocol == DELETE) {
            request = new Request.Builder().url(url).delete().headers(header).build();
        } else if (protocol == PUT) {
            request = new Request.Builder().url(url).put(body).headers(header).build();
        } else if (protocol == PATCH) {
            request = new Request.Builder().url(url).patch(body).headers(header).build();
        } else {
            request = new Request.Builder().url(url).get().headers(header).build();
        }
        Call call = client.newCall(request);
        CompletableFuture<Response> future = new CompletableFuture<>();
        call.enqueue(new Callback() {
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                future.complete(response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("Connection error");
                e.printStackTrace();
                future.completeExceptionally(e);
            }
        });
        // Block until the asynchronous call has finished
        while (!future.isDone() || client.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(100);
        }
        client.dispatcher().cancelAll();
        // get() returns at once because the loop only exits after completion; the caller owns the
        // returned Response and should close it.
        return future.isCompletedExceptionally() ? null : future.get();
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public void addCookie(Cookie cookie) {
        storage.put(cookie.name(), cookie);
    }

    public void removeCookie(@NotNull Cookie cookie) {
        storage.remove(cookie.name());
    }

    public void removeCookie(String name) {
        storage.remove(name);
    }

    public List<Cookie> getCookies() {
        return new ArrayList<>(storage.values());
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, so changes the caller makes apply to later requests.
        return headers;
    }

    public void setCookies(@NotNull List<Cookie> cookies) {
        // Goes through addCookie, so a later cookie in the list replaces an earlier one with the
        // same name.
        cookies.forEach(this::addCookie);
    }
}
