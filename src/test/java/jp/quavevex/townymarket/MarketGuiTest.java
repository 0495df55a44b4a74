/*
 * Opens the /tm chest menus as alice and clicks their slots through ServerTestBase, checking menu
 * titles, slot labels and what each click replies. run output carries an "[alice]" prefix, while
 * reply returns alice's lines without it. A click may add right, shift_right or middle to change
 * the click type.
 */
package jp.quavevex.townymarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chest menus, opened with /tm and clicked through the stand-in server's inventory clicks. */
class MarketGuiTest extends ServerTestBase {
    @BeforeEach
    void alice() {
        join("alice");
        run("money alice 1000000");
    }

    @Test
    void mainMenuHasItsFiveButtons() {
        String menu = run("alice /tm");
        assertTrue(menu.startsWith("[alice] open: TownyMarket\n"), menu);
        for (String button : new String[] {"10: 株式市場", "12: 企業経営", "14: 暗号資産", "16: 外資", "22: 国別税率設定"}) {
            assertTrue(menu.contains("[alice]   " + button + " | "), button);
        }
    }

    @Test
    void stockMarketListsCompaniesAndShowsTheirOrderCommand() {
        run("alice /tm company Acme 1000 100", "alice /tm list Acme", "alice /tm");
        String list = run("alice click 10");
        assertTrue(list.startsWith("[alice] open: 株式市場\n"), list);
        assertTrue(list.contains("[alice]   0: 株式 Acme / 現在値="), list);
        assertEquals("""
                close: 株式市場
                注文例: /tm order BUY Acme LIMIT <数量> <価格> または /tm order SELL Acme MARKET <数量>""", reply("alice click 0"));

        run("alice /tm", "alice click 10");
        assertTrue(run("alice click 49").startsWith("[alice] open: TownyMarket\n"));
    }

    @Test
    void companyMenuButtonsGiveTheirCommands() {
        run("alice /tm");
        assertTrue(run("alice click 12").startsWith("[alice] open: 企業経営\n"));
        assertEquals("close: 企業経営\n配当配布: /tm dividend <企業名> <総額>", reply("alice click 15"));
    }

    @Test
    void cryptoClicksMineStakeAndUnstake() {
        run("alice /tm crypto Coin CN 100 5", "alice /tm");
        assertTrue(run("alice click 14").contains("[alice]   0: CN / 価格="));
        assertEquals("マイニング成功: 1 CN\nclose: 暗号資産", reply("alice click 0"));
        run("alice /tm", "alice click 14");
        assertEquals("ステーキング開始: 1 CN\nclose: 暗号資産", reply("alice click 0 right"));
        run("alice /tm", "alice click 14");
        assertTrue(reply("alice click 0 shift_right").startsWith("ステーキング解除: 元本=1 "));
        assertEquals("CN 残高=101", reply("alice /tm wallet CN"));
    }

    @Test
    void foreignButtonShowsTheIssueCommand() {
        run("alice /tm");
        assertEquals("close: TownyMarket\n外資発行: /tm foreign <記号> <供給量> <価格>", reply("alice click 16"));
    }

    @Test
    void taxMenuIsForKingsAndStepsTheRateByOne() throws Exception {
        run("alice /tm");
        assertEquals("close: TownyMarket\n国別税率設定はTowny国王専用です。", reply("alice click 22"));

        run("nation alice Yamato king", "alice /tm");
        assertTrue(run("alice click 22").startsWith("[alice] open: 国別税率設定\n"));
        assertTrue(reply("alice click 12").startsWith("Yamatoのstock税率を1.0%に設定しました。\nopen: 国別税率設定"));
        assertTrue(reply("alice click 14").startsWith("Yamatoのcrypto税率を1.0%に設定しました。"));
        assertTrue(reply("alice click 12 right").startsWith("Yamatoのstock税率を0.0%に設定しました。"));
        assertTrue(reply("alice click 12 middle").startsWith("税率は0〜100%で指定してください。"));
        assertEquals(0, number("SELECT stock_rate FROM nation_tax"));
        assertEquals(1, number("SELECT crypto_rate FROM nation_tax"));
    }
}
