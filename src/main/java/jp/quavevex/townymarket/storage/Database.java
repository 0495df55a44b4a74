package jp.quavevex.townymarket.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's one SQLite connection, shared by every service. A caller that switches autocommit
 * off gets the same connection from every later connection() call in its transaction.
 */
public final class Database {
    private final Connection connection;

    public Database(JavaPlugin plugin) throws SQLException, IOException {
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "townymarket.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());

        String schema;

        try (InputStream in = plugin.getResource("schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        try (Statement statement = connection.createStatement()) {
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    public Connection connection() {
        return connection;
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
    }
}
