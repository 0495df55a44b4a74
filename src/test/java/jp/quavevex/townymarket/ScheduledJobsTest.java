package jp.quavevex.townymarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tasks the main class schedules, run by the stand-in server's 20 ticks a second. */
class ScheduledJobsTest extends ServerTestBase {
    private String alice;

    @BeforeEach
    void listedCompany() {
        alice = join("alice");
        run("money alice 100000", "alice /tm company Acme 1000 1000000", "alice /tm list Acme");
    }

    /** Polls a query for up to ten seconds while it still gives the old value; returns the last. */
    private double awaitChange(String query, double old) throws Exception {
        long end = System.currentTimeMillis() + 10_000L;
        double value = number(query);
        while (value == old && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
            value = number(query);
        }
        return value;
    }

    @Test
    void priceTicksAreWrittenBackToTheDatabase() throws Exception {
        assertNotEquals(1_000_000, awaitChange("SELECT share_price FROM companies", 1_000_000));
    }

    @Test
    void dueAutoDividendIsPaidOutOnlyWhileTheOwnerIsOnline() throws Exception {
        sql("INSERT INTO auto_dividend_rules VALUES((SELECT id FROM companies),60,500,0,1,?)", alice);
        assertEquals(1, awaitChange("SELECT COUNT(*) FROM dividends", 0));
        assertEquals(500, number("SELECT total FROM dividends"));
        assertTrue(number("SELECT next_run FROM auto_dividend_rules") > System.currentTimeMillis() + 50_000);

        run("quit alice");
        sql("UPDATE auto_dividend_rules SET next_run=0");
        Thread.sleep(1_500L);
        assertEquals(1, number("SELECT COUNT(*) FROM dividends"));
        assertEquals(0, number("SELECT next_run FROM auto_dividend_rules"));
    }
}
