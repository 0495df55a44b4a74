/*
 * Checks that enabling creates 33 tables (sqlite_sequence excluded), that the web console answers
 * a bare health request with status 401, and that stopping the server closes its port.
 */
package jp.quavevex.townymarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends ServerTestBase {
    @Test
    void enablesWithEveryTableAndTheWebConsoleThenDisables() throws Exception {
        assertEquals(33, number("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name<>'sqlite_sequence'"));
        assertEquals(401, http("GET", "/api/health", null, null).statusCode());

        stopServer();

        assertThrows(ConnectException.class, () -> http("GET", "/api/health", null, null));
    }
}
