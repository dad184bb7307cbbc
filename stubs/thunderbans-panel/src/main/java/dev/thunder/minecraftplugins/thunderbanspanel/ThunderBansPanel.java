// Stand-in of the ThunderBans web panel, a server of another project: the five endpoints ThunderBans calls.
package dev.thunder.minecraftplugins.thunderbanspanel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 that keeps what the game servers send: each server's one-time sign-in
 * link and latest snapshot, and each server's queue of action lines, which the server polls and acks.
 * A server is known by its X-ThunderBans-Server id; the first secret hash it presents (Authorization:
 * Bearer) is bound to it, and a later request with another hash gets 401. A fan-out queues a ban or a
 * revoke for every other server of the same network id.
 * <p>
 * {@code java -jar thunderbans-panel.jar [port]} runs it; its standard input takes
 * {@code queue <server-id> <action line>} and {@code stop}.
 */
public final class ThunderBansPanel
{
    private final HttpServer http;
    private final Map<String, String> secretHashes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> webLinks = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> snapshots = new ConcurrentHashMap<>();
    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();
    private final List<Map<String, String>> acks = new ArrayList<>();

    private ThunderBansPanel(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/register", exchange -> handle(exchange, "POST", (id, body) -> keepJson(webLinks, id, body, "web_link")));
        http.createContext("/api/ingest", exchange -> handle(exchange, "POST", (id, body) -> keepJson(snapshots, id, body, "snapshot")));
        http.createContext("/api/poll", exchange -> handle(exchange, "GET", (id, body) -> poll(id, form(exchange.getRequestURI().getRawQuery()))));
        http.createContext("/api/ack", exchange -> handle(exchange, "POST", (id, body) -> ack(id, form(body))));
        http.createContext("/api/fanout", exchange -> handle(exchange, "POST", (id, body) -> fanout(id, form(body))));
        http.start();
    }

    /** Starts it on the port (0: any free one). */
    public static ThunderBansPanel start(int port) throws IOException
    {
        return new ThunderBansPanel(port);
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    /** Queues an action line (URL-encoded fields: id, actor_uuid, actor_name, action, ...) for the server. */
    public void queue(String serverId, String line)
    {
        queues.computeIfAbsent(serverId, ignored -> new ArrayList<>());
        synchronized(queues.get(serverId))
        {
            queues.get(serverId).add(line);
        }
    }

    /** The server's actions still waiting for an ack. */
    public List<String> queued(String serverId)
    {
        List<String> queue = queues.getOrDefault(serverId, List.of());
        synchronized(queue)
        {
            return List.copyOf(queue);
        }
    }

    public Optional<JsonObject> webLink(String serverId)
    {
        return Optional.ofNullable(webLinks.get(serverId));
    }

    public Optional<JsonObject> snapshot(String serverId)
    {
        return Optional.ofNullable(snapshots.get(serverId));
    }

    /** The acks received, in order: server_id, id, success, message. */
    public synchronized List<Map<String, String>> acks()
    {
        return List.copyOf(acks);
    }

    private interface Endpoint
    {
        /** Answers the request of the server with that id: a status and a body. */
        Response answer(String serverId, String body) throws IOException;
    }

    private record Response(int status, String body)
    {
    }

    private void handle(HttpExchange exchange, String method, Endpoint endpoint) throws IOException
    {
        try(exchange)
        {
            String serverId = exchange.getRequestHeaders().getFirst("X-ThunderBans-Server");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Response response;
            if(!method.equals(exchange.getRequestMethod()))
                response = new Response(405, "method not allowed");
            else if(serverId == null || serverId.isBlank() || authorization == null || !authorization.startsWith("Bearer "))
                response = new Response(401, "missing server identity");
            else if(!secretHashes.computeIfAbsent(serverId, ignored -> authorization.substring(7)).equals(authorization.substring(7)))
                response = new Response(401, "wrong secret for " + serverId);
            else
                response = endpoint.answer(serverId, body);
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " from " + serverId + ": " + response.status());
            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(response.status(), bytes.length == 0 ? -1 : bytes.length);
            if(bytes.length > 0)
            {
                try(OutputStream out = exchange.getResponseBody())
                {
                    out.write(bytes);
                }
            }
        }
        catch(RuntimeException exception)
        {
            log("request failed: " + exception);
        }
    }

    private static Response keepJson(Map<String, JsonObject> store, String serverId, String body, String kind)
    {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if(!json.has("kind") || !kind.equals(json.get("kind").getAsString()))
            return new Response(400, "expected kind " + kind);
        store.put(serverId, json);
        return new Response(200, "ok");
    }

    private Response poll(String serverId, Map<String, String> query)
    {
        int max = Integer.parseInt(query.getOrDefault("max", "20"));
        List<String> lines = queued(serverId);
        return new Response(200, String.join("\n", lines.subList(0, Math.min(max, lines.size()))));
    }

    private Response ack(String serverId, Map<String, String> fields)
    {
        synchronized(this)
        {
            acks.add(fields);
        }
        String id = fields.getOrDefault("id", "");
        List<String> queue = queues.getOrDefault(serverId, new ArrayList<>());
        synchronized(queue)
        {
            queue.removeIf(line -> id.equals(form(line).get("id")));
        }
        log("ack " + id + " from " + serverId + ": success=" + fields.get("success") + " " + fields.get("message"));
        return new Response(200, "ok");
    }

    /** The ban or revoke goes to every other server whose latest snapshot names the same network. */
    private Response fanout(String serverId, Map<String, String> fields)
    {
        String type = fields.getOrDefault("action_type", "");
        if(!type.equals("BAN_CREATE") && !type.equals("BAN_REVOKE"))
            return new Response(400, "unknown action_type");
        String network = networkId(serverId);
        StringBuilder line = new StringBuilder("id=" + UUID.randomUUID() + "&action=" + type);
        fields.forEach((key, value) ->
        {
            if(!key.equals("server_id") && !key.equals("action_type"))
                line.append('&').append(encode(key)).append('=').append(encode(value));
        });
        int sent = 0;
        for(String other : snapshots.keySet())
        {
            if(!other.equals(serverId) && !network.isBlank() && network.equals(networkId(other)))
            {
                queue(other, line.toString());
                sent++;
            }
        }
        return new Response(200, "queued " + sent);
    }

    private String networkId(String serverId)
    {
        JsonObject snapshot = snapshots.get(serverId);
        return snapshot == null || !snapshot.has("networkId") ? "" : snapshot.get("networkId").getAsString();
    }

    private static Map<String, String> form(String encoded)
    {
        Map<String, String> values = new LinkedHashMap<>();
        if(encoded == null)
            return values;
        for(String pair : encoded.split("&"))
        {
            int split = pair.indexOf('=');
            if(split > 0)
                values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void log(String line)
    {
        System.out.println("[panel] " + line);
    }

    public static void main(String[] args) throws IOException
    {
        ThunderBansPanel panel = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        log("ThunderBans panel stand-in on http://127.0.0.1:" + panel.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while((line = in.readLine()) != null && !line.trim().equals("stop"))
        {
            String[] parts = line.trim().split("\\s+", 3);
            if(parts.length == 3 && parts[0].equals("queue"))
            {
                panel.queue(parts[1], parts[2]);
                log("queued for " + parts[1] + ": " + parts[2]);
            }
            else if(!line.isBlank())
                log("commands: queue <server-id> <action line> | stop");
        }
        panel.stop();
    }
}
