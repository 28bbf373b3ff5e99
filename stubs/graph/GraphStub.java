/*
 * Stand-in for the Graph API, a server that can't be had here: an HTTP server on 127.0.0.1 that holds
 * one page's posts, read anew from a JSON file ({"data":[post, ...]}) at each request.
 * GET /<page id>?fields=posts.limit(N){...} answers {"id":"<page id>","posts":{"data":[...]}} with the
 * N newest posts, newest first; a photo src without a host gets this server's. Any other path answers
 * with the file of that name beside the posts file (the photo host), 404 when there is none.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphStub {
    private static final Pattern LIMIT = Pattern.compile("posts\\.limit\\((\\d+)\\)");
    private final File postsFile;
    private final HttpServer server;

    public GraphStub(File postsFile) throws IOException {
        this.postsFile = postsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        Matcher limit = LIMIT.matcher(query == null ? "" : query);
        File file = new File(postsFile.getParentFile(), name);
        byte[] body;
        if (limit.find()) {
            body = posts(name, Integer.parseInt(limit.group(1))).getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String posts(String pageId, int limit) throws IOException {
        try {
            JSONArray all = new JSONObject(new String(Files.readAllBytes(postsFile.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("data");
            List<JSONObject> newest = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) newest.add(all.getJSONObject(i));
            newest.sort((a, b) -> Long.compare(b.optLong("created_time"), a.optLong("created_time")));
            JSONArray data = new JSONArray(newest.subList(0, Math.min(limit, newest.size())));
            String answer = new JSONObject().put("id", pageId)
                    .put("posts", new JSONObject().put("data", data)).toString();
            return answer.replaceAll("\"src\":\"(?!http)", "\"src\":\"" + url() + "/");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
