/*
 * Runs the scheduler with tick lines against Acme listed at 1,000,000,000 to check the two
 * repeating tasks set up in onEnable. Price changes reach the table only on the twentieth tick.
 * Trend from orders must survive both a write-back and one that a trigger makes fail. A due
 * auto-dividend pays out and moves next_run forward only while its owner is online.
 */
package jp.quavevex.townymarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tasks the main class schedules, run by the stand-in server's tick line. */
class ScheduledJobsTest extends ServerTestBase {
    private String alice;

    @BeforeEach
    void listedCompany() {
        alice = join("alice");
        run("money alice 100000", "alice /tm company Acme 1000 1000000000", "alice /tm list Acme");
    }

    @Test
    void priceTicksAreWrittenBackToTheDatabase() throws Exception {
        run("tick 19");
        // Nineteen ticks leave the stored price untouched; the next tick writes it back.
        assertEquals(1_000_000_000, number("SELECT share_price FROM companies"));
        run("tick 1");
        assertNotEquals(1_000_000_000, number("SELECT share_price FROM companies"));
    }

    @Test
    void anOrdersTrendOutlivesTheWriteBackAndAFailedOne() throws Exception {
        run("tick 20", "alice /tm order BUY Acme LIMIT 1 1", "tick 20");
        double trend = number("SELECT trend_rate FROM companies");
        assertTrue(trend > 0);

        run("alice /tm order BUY Acme LIMIT 1 1");
        sql("CREATE TRIGGER busy BEFORE UPDATE ON companies BEGIN SELECT RAISE(ABORT,'busy'); END");
        assertTrue(run("tick 20").contains("busy"));
        sql("DROP TRIGGER busy");
        run("tick 20");
        // The second order's trend is kept through the failed write-back, so after a good one the
        // trend is more than 1.5 times the first value.
        assertTrue(number("SELECT trend_rate FROM companies") > trend * 1.5);
    }

    @Test
    void dueAutoDividendIsPaidOutOnlyWhileTheOwnerIsOnline() throws Exception {
        // Only the total of 500 and the owner are checked here; next_run must move more than
        // 50,000 ms ahead after paying.
        sql("INSERT INTO auto_dividend_rules VALUES((SELECT id FROM companies),60,500,0,1,?)", alice);
        run("tick 20");
        assertEquals(1, number("SELECT COUNT(*) FROM dividends"));
        assertEquals(500, number("SELECT total FROM dividends"));
        assertTrue(number("SELECT next_run FROM auto_dividend_rules") > System.currentTimeMillis() + 50_000);

        run("quit alice");
        // With alice offline the due rule neither pays nor moves its next_run from 0.
        sql("UPDATE auto_dividend_rules SET next_run=0");
        run("tick 20");
        assertEquals(1, number("SELECT COUNT(*) FROM dividends"));
        assertEquals(0, number("SELECT next_run FROM auto_dividend_rules"));
    }
}
