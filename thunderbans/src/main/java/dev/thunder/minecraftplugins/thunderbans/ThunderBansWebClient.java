package dev.thunder.minecraftplugins.thunderbans;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The calls to the web panel. Each request names this server (X-ThunderBans-Server) and proves it
 * with the SHA-256 of its secret as a bearer token: the panel never sees the secret itself.
 */
final class ThunderBansWebClient {
    private ThunderBansWebClient() {
    }

    record WebResponse(int status, String body) {
        boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    /** Sync runs only when it is switched on and the server has an id and a full-length secret. */
    static boolean ready(ThunderBansSettings.WebSettings web) {
        return web.enabled()
                && web.syncEnabled()
                && !web.serverId().isBlank()
                && web.serverSecret() != null
                && web.serverSecret().length() >= 32;
    }

    /** The queued actions, one URL-encoded action per line. */
    static WebResponse poll(ThunderBansSettings.WebSettings web) throws IOException, InterruptedException {
        String url = web.pollUrl() + "?server_id=" + encode(web.serverId()) + "&max=" + web.maxActionsPerPoll();
        return send(web, request(web, url).GET());
    }

    static WebResponse postJson(ThunderBansSettings.WebSettings web, String url, String json) throws IOException, InterruptedException {
        return send(web, request(web, url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
    }

    static WebResponse postForm(ThunderBansSettings.WebSettings web, String url, Map<String, String> fields) throws IOException, InterruptedException {
        String form = fields.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
        return send(web, request(web, url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)));
    }

    /** A bad URL throws IllegalArgumentException (URI.create and the builder both do). */
    private static HttpRequest.Builder request(ThunderBansSettings.WebSettings web, String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(web.requestTimeoutMillis()))
                .header("X-ThunderBans-Server", web.serverId())
                .header("Authorization", "Bearer " + ThunderBansWebSync.sha256(web.serverSecret()));
    }

    private static WebResponse send(ThunderBansSettings.WebSettings web, HttpRequest.Builder request) throws IOException, InterruptedException {
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(web.requestTimeoutMillis())).build()) {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new WebResponse(response.statusCode(), response.body());
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
