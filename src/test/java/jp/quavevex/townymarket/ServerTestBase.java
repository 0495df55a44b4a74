package jp.quavevex.townymarket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder with the plug-in's main class loaded from
 * target/classes, its web console on a free port with the password "secret". Its clock is stopped:
 * a test runs the scheduler with the console's tick line.
 */
abstract class ServerTestBase {
    @TempDir
    Path folder;
    int port;
    private StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int seen;

    @BeforeEach
    void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path data = Files.createDirectories(folder.resolve("plugins/TownyMarket"));
        Files.writeString(data.resolve("config.yml"), "webconsole:\n  port: " + port + "\n  password: secret\n");
        server = new StandInServer(folder.toFile(), new File("target/classes"), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.execute("freeze");
        server.start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs console lines on the server's main thread and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) {
            server.execute(line);
        }
        String all = output.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    /** Runs one player line and returns its messages without the "[name] " prefixes. */
    String reply(String line) {
        return run(line).replaceAll("(?m)^\\[\\w+] ", "").strip();
    }

    /** Joins a player and returns the UUID the server gave it. */
    String join(String name) {
        return find(run("join " + name), "joined: (\\S+)");
    }

    double balance(String name) {
        return Double.parseDouble(find(run("money " + name), "balance: (\\S+)"));
    }

    static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) {
            throw new AssertionError("no " + regex + " in:\n" + text);
        }
        return matcher.group(1);
    }

    /** Runs SQL on the plug-in's database file; a query returns its first value, or null. */
    Object sql(String sql, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/TownyMarket/townymarket.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            if (!statement.execute()) {
                return null;
            }
            try (ResultSet rs = statement.getResultSet()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    double number(String query, Object... params) throws Exception {
        return ((Number) sql(query, params)).doubleValue();
    }

    HttpResponse<String> http(String method, String path, String body, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
