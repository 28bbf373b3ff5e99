/*
 * Stand-in for the Graph API, a server that can't be had here: an HTTP server on 127.0.0.1 that holds
 * one page's posts, read anew from a JSON file ({"data":[post, ...]}) at each request.
 * GET /<page id>?fields=posts.limit(N){...} answers {"id":"<page id>","posts":{"data":[...]}} with the
 * N newest posts, newest first; a photo src without a host gets this server's. Any other path answers
 * with the file of that name beside the posts file (the photo host), 404 when there is none.
 */
package graph;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain socket server: the app's request names "|" unencoded, which the JDK's HttpServer refuses.
 */
public class GraphStub extends Thread {
    private static final Pattern LIMIT = Pattern.compile("posts\\.limit\\((\\d+)\\)");
    private final File postsFile;
    private final ServerSocket server;

    public GraphStub(File postsFile) throws IOException {
        this.postsFile = postsFile;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                // The server was closed, or a client went away.
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String target = in.readLine().split(" ")[1];
        while (!in.readLine().isEmpty()) {
            // The headers are not needed.
        }
        String name = target.replaceFirst("\\?.*", "").substring(1);
        Matcher limit = LIMIT.matcher(target);
        File file = new File(postsFile.getParentFile(), name);
        String status = "200 OK";
        byte[] body = new byte[0];
        if (limit.find()) {
            body = posts(name, Integer.parseInt(limit.group(1))).getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = "404 Not Found";
            body = status.getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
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
