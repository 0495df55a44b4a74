/*
 * Drives the web console over real HTTP against the server that ServerTestBase starts, with each
 * test beginning from the same state: alice joined, funded, king of Yamato, owner of the listed
 * company Acme with 1000 shares, and logged in with the configured password. Requests go through
 * get and post, which send the session cookie. Console lines sent with run change game state
 * between requests. The sql helper reads the plug-in's database to fetch generated ids or check
 * stored values. Assertions compare exact JSON bodies, or status codes where a request is refused.
 */
package jp.quavevex.townymarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The web console that the main class starts, over HTTP with alice online and logged in. */
class WebConsoleTest extends ServerTestBase {
    private String alice;
    /**
     * Holds only the name=value pair of the login's Set-Cookie header, because the attributes
     * after the first ";" must not be sent back in a Cookie header.
     */
    private String cookie;

    @BeforeEach
    void login() throws Exception {
        alice = join("alice");
        // These lines run before login, so every test starts with exactly one company;
        // /api/summary later reports it as companies:1.
        run("money alice 1000000", "nation alice Yamato king", "alice /tm company Acme 1000 100", "alice /tm list Acme");
        HttpResponse<String> response = http("POST", "/api/login", "{\"password\":\"secret\"}", null);
        // A correct password logs in with the admin role.
        assertEquals("{\"ok\":true,\"role\":\"admin\",\"version\":\"0.1.0\"}", response.body());
        cookie = response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    private String get(String path) throws Exception {
        return http("GET", path, null, cookie).body();
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        return http("POST", path, body, cookie);
    }

    @Test
    void pageIsServedWithAFormForEveryRoute() throws Exception {
        // The page is fetched without a cookie, so it needs no session. Each route must appear as
        // a quoted "/api/..." string somewhere in it.
        String page = http("GET", "/", null, null).body();
        for (String route : new String[] {"login", "health", "summary", "me", "market", "tax", "dividends", "dividends/claim",
                "meetings", "meetings/vote", "order", "admin/meeting", "admin/autodividend"}) {
            assertTrue(page.contains("\"/api/" + route + "\""), route);
        }
    }

    @Test
    void loginNeedsTheConfiguredPasswordAndApiRoutesNeedTheSession() throws Exception {
        // An empty password and a near miss of "secret" are both refused.
        assertEquals(401, http("POST", "/api/login", "{\"password\":\"\"}", null).statusCode());
        assertEquals(401, http("POST", "/api/login", "{\"password\":\"secrets\"}", null).statusCode());
        assertEquals(405, http("GET", "/api/login", null, null).statusCode());
        // Without a session, or with a cookie value the server never issued, an API route answers
        // 401.
        assertEquals(401, http("GET", "/api/health", null, null).statusCode());
        assertEquals(401, http("GET", "/api/health", null, "tm_session=forged").statusCode());
    }

    @Test
    void healthSummaryAndMe() throws Exception {
        assertEquals("{\"ok\":true,\"version\":\"0.1.0\"}", get("/api/health"));
        // The counts reflect only the setup: one company, and no orders, cryptos or trades.
        assertEquals("{\"companies\":1,\"orders\":0,\"cryptos\":0,\"trades\":0}", get("/api/summary"));
        assertEquals("{\"mcid\":\"" + alice + "\",\"player\":\"alice\",\"nation\":\"Yamato\",\"towny\":true}", get("/api/me?mcid=" + alice));
    }

    @Test
    void marketAndTax() throws Exception {
        // The price is matched as any run of digits, so this assertion does not depend on its
        // value.
        assertTrue(get("/api/market?mcid=" + alice).matches(
                "\\{\"nation\":\"Yamato\",\"exchange\":\"Yamato National Exchange\",\"stocks\":\\[\\{\"symbol\":\"Acme\",\"price\":\\d+,\"shares\":1000}]}"));
        run("alice /tm tax stock 3");
        // A stock rate of 3 appears as 3.0%, and the other rates are still zero.
        assertEquals("{\"nation\":\"Yamato\",\"message\":\"Yamato 税率: 外資=0.0% 株=3.0% 暗号=0.0% 国庫=0.0\"}", get("/api/tax?mcid=" + alice));
    }

    @Test
    void dividendsAreListedAndClaimed() throws Exception {
        run("alice /tm dividend Acme 1000");
        // The dividend just paid is the only row, so the first value is its id.
        String id = (String) sql("SELECT id FROM dividends");
        assertTrue(get("/api/dividends?mcid=" + alice).startsWith(
                "{\"items\":[{\"id\":\"" + id + "\",\"company\":\"Acme\",\"gross\":1000.0,\"tax\":0.0,\"net\":1000.0,\"claimed\":false,"));
        String claim = "{\"mcid\":\"" + alice + "\",\"dividendId\":\"" + id + "\"}";
        assertEquals("{\"result\":\"配当を受領しました。手取り=1000.0 税額=0.0\"}", post("/api/dividends/claim", claim).body());
        // Repeating the same claim is refused in the result message, not with an error status.
        assertEquals("{\"result\":\"この配当は既に受領済みです。\"}", post("/api/dividends/claim", claim).body());
        assertTrue(get("/api/dividends?mcid=" + alice).contains("\"claimed\":true"));
    }

    @Test
    void meetingVotesCountSharesHeldAndOnlyOnce() throws Exception {
        // Only an operator may create a meeting; bob, who is not one, gets 403 for the same
        // request at the end.
        run("op alice");
        String meeting = "{\"adminMcid\":\"" + alice + "\",\"company\":\"Acme\",\"title\":\"増資\",\"description\":\"新株発行\",\"durationSeconds\":\"600\"}";
        assertEquals("{\"result\":\"株主総会議案を作成しました。\"}", post("/api/admin/meeting", meeting).body());
        String id = (String) sql("SELECT id FROM shareholder_meetings");
        assertTrue(get("/api/meetings?mcid=" + alice).contains("\"title\":\"増資\",\"description\":\"新株発行\""));

        String vote = "{\"mcid\":\"" + alice + "\",\"meetingId\":\"" + id + "\",\"choice\":\"for\"}";
        // The voting power equals the 1000 Acme shares alice holds.
        assertEquals("{\"ok\":true,\"votingPower\":1000}", post("/api/meetings/vote", vote).body());
        // A second vote by the same player on the same meeting answers 409.
        assertEquals(409, post("/api/meetings/vote", vote).statusCode());
        assertTrue(get("/api/meetings?mcid=" + alice).contains("\"votingPower\":1000,\"voted\":true"));

        String bob = join("bob");
        // bob has just joined and holds no Acme shares, so his vote is forbidden.
        assertEquals(403, post("/api/meetings/vote", vote.replace(alice, bob)).statusCode());
        assertEquals(403, post("/api/admin/meeting", meeting.replace(alice, bob)).statusCode());
    }

    @Test
    void orderTakesUnquotedNumbers() throws Exception {
        // Quantity and price are sent as bare JSON numbers, whereas the admin routes here send
        // numbers as strings.
        String order = "{\"mcid\":\"" + alice + "\",\"symbol\":\"Acme\",\"side\":\"SELL\",\"type\":\"LIMIT\",\"quantity\":5,\"price\":120}";
        assertTrue(post("/api/order", order).body().matches("\\{\"result\":\"注文を受付: \\S+ / 約定 0株\"}"));
        assertEquals(120, number("SELECT price FROM orders WHERE quantity=5"));
        // "5," occurs only after "quantity", so this turns that value into the invalid token five
        // and the request answers 400.
        assertEquals(400, post("/api/order", order.replace("5,", "five,")).statusCode());
    }

    @Test
    void autoDividendIsConfiguredByAnOperator() throws Exception {
        String rule = "{\"adminMcid\":\"" + alice + "\",\"company\":\"Acme\",\"amount\":\"500\",\"intervalSeconds\":\"3600\"}";
        assertEquals(403, post("/api/admin/autodividend", rule).statusCode());
        run("op alice");
        assertEquals("{\"result\":\"自動配当を設定しました。\"}", post("/api/admin/autodividend", rule).body());
        assertEquals(3600, number("SELECT interval_seconds FROM auto_dividend_rules"));
        // 59 seconds is below the 60-second minimum, so the rule is refused with a message.
        assertEquals("{\"result\":\"配当額は正数、間隔は60秒以上にしてください。\"}",
                post("/api/admin/autodividend", rule.replace("3600", "59")).body());
    }

    @Test
    void unknownOrOfflineMcidAndWrongMethodAreRefused() throws Exception {
        String unknown = "{\"error\":\"MCID must belong to an online player\"}";
        // A malformed MCID gets the same error as an MCID whose player has gone offline.
        assertEquals(unknown, get("/api/me?mcid=not-a-uuid"));
        run("quit alice");
        assertEquals(unknown, get("/api/market?mcid=" + alice));
        assertEquals(400, post("/api/order", "{\"mcid\":\"" + alice + "\"}").statusCode());
        // /api/order accepts only POST.
        assertEquals(405, http("GET", "/api/order", null, cookie).statusCode());
    }
}
