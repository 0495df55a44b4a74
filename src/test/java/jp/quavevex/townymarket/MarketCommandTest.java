/*
 * Drives each /tm subcommand through ServerTestBase's scripted lines (join, money, nation, op,
 * quit, tick) and checks both the reply text and the rows it leaves behind. Every test starts from
 * the state built in players(), and tests that need a listed company call listedAcme first. join
 * returns the string the tables store for a player, and the queries bind it as a parameter. Raw
 * SQL is used to set up cases the commands cannot reach and to inject failures through triggers.
 */
package jp.quavevex.townymarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each /tm subcommand as a player in the stand-in server: alice is Yamato's king, bob lives there. */
class MarketCommandTest extends ServerTestBase {
    /**
     * The player keys returned by join, compared against the player and owner columns.
     */
    private String alice;
    private String bob;

    @BeforeEach
    void players() {
        alice = join("alice");
        bob = join("bob");
        // Alice starts with 1,000,000 and bob with 100,000; only alice is king of Yamato.
        run("money alice 1000000", "money bob 100000", "nation alice Yamato king", "nation bob Yamato");
    }

    /**
     * Acme has 1000 shares at 100, all owned by alice once it is listed.
     */
    private void listedAcme() {
        run("alice /tm company Acme 1000 100", "alice /tm list Acme");
    }

    @Test
    void companyGivesTheOwnerEveryShare() throws Exception {
        assertEquals("企業を作成しました。発行株式は所有者に割り当て済みです。上場には /tm list Acme を使用してください。",
                reply("alice /tm company Acme 1000 100 良い 会社"));
        assertEquals("良い 会社", sql("SELECT description FROM companies WHERE name='Acme'"));
        assertEquals(1000, number("SELECT amount FROM holdings WHERE player=?", alice));
        assertEquals("企業名が既に存在します。", reply("bob /tm company Acme 10 10"));
    }

    @Test
    void listChargesTheListingFee() throws Exception {
        run("alice /tm company Acme 1000 100");
        assertEquals("企業を上場しました。", reply("alice /tm list Acme"));
        assertEquals(950000, balance("alice"));
        assertEquals(1, number("SELECT listed FROM companies"));
        assertEquals("自分の企業が見つかりません。", reply("bob /tm list Acme"));
        assertEquals(100000, balance("bob"));
    }

    @Test
    void matchingOrdersMoveSharesMoneyAndStockTax() throws Exception {
        listedAcme();
        run("alice /tm tax stock 10");
        assertTrue(reply("alice /tm order SELL Acme LIMIT 10 100").endsWith("約定 0株"));
        double seller = balance("alice");

        assertTrue(reply("bob /tm order BUY Acme LIMIT 10 100").endsWith("約定 10株"));

        assertEquals(seller + 1000, balance("alice"));
        assertEquals(100000 - 1100, balance("bob"));
        assertEquals(10, number("SELECT amount FROM holdings WHERE player=?", bob));
        assertEquals(990, number("SELECT amount FROM holdings WHERE player=?", alice));
        assertEquals(100, number("SELECT treasury FROM nation_tax WHERE nation='Yamato'"));
        assertEquals(100, number("SELECT price FROM trades"));
        assertEquals("保有株数が不足しています。", reply("bob /tm order SELL Acme MARKET 11"));
    }

    @Test
    void marketShowsPriceAndBook() {
        listedAcme();
        run("alice /tm order SELL Acme LIMIT 10 120");
        assertTrue(reply("alice /tm market").matches("株式 Acme / 現在値=\\d+ / 買い板=0 売り板=10"));
    }

    @Test
    void dividendIsTaxedPastTheNisaAllowanceAndClaimedOnce() throws Exception {
        listedAcme();
        run("alice /tm tax stock 10", "alice /tm nisa 300");
        assertEquals("配当を配布しました。総額=1000.0 1株配当=1.0", reply("alice /tm dividend Acme 1000"));
        String id = (String) sql("SELECT id FROM dividends");
        double before = balance("alice");
        sql("CREATE TRIGGER busy BEFORE UPDATE ON dividend_entitlements BEGIN SELECT RAISE(ABORT,'busy'); END");
        assertEquals("配当受領に失敗しました。", reply("alice /tm claim " + id));
        assertEquals(before, balance("alice"));
        sql("DROP TRIGGER busy");

        assertEquals("配当を受領しました。手取り=930.0 税額=70.0", reply("alice /tm claim " + id));
        assertEquals(before + 930, balance("alice"));
        assertEquals(70, number("SELECT treasury FROM nation_tax"));
        assertEquals("この配当は既に受領済みです。", reply("alice /tm claim " + id));
        assertEquals("自分の上場企業が見つかりません。", reply("bob /tm dividend Acme 10"));
    }

    @Test
    void anOfflineHoldersDividendIsTaxedByTheirNation() throws Exception {
        listedAcme();
        run("alice /tm tax stock 10", "alice /tm order SELL Acme LIMIT 100 100", "bob /tm order BUY Acme LIMIT 100 100", "quit bob");
        run("alice /tm dividend Acme 1000");
        assertEquals(10, number("SELECT tax FROM dividend_entitlements WHERE player=?", bob));
    }

    @Test
    void foreignCurrencyGoesToTheKingsWallet() throws Exception {
        assertEquals("国の外資を発行し、自国の有効通貨をYENへ変更しました。", reply("alice /tm foreign yen 1000 2"));
        assertEquals(900000, balance("alice"));
        assertEquals(1000, number("SELECT amount FROM wallets WHERE player=? AND currency='YEN'", alice));
        assertEquals("その国またはシンボルは既に存在します。", reply("alice /tm foreign EUR 10 2"));
        assertEquals(900000, balance("alice"));
    }

    @Test
    void currencySetsTheNationsActiveSymbol() throws Exception {
        run("alice /tm foreign YEN 1000 2");
        assertEquals("Yamatoの自国通貨をYENに設定しました。", reply("alice /tm currency yen"));
        assertEquals("存在する外資通貨の記号を指定してください。", reply("alice /tm currency EUR"));
        assertEquals("YEN", sql("SELECT active_symbol FROM nation_currency_state"));
    }

    @Test
    void exchangeTurnsWalletCurrencyIntoMoney() throws Exception {
        run("alice /tm foreign YEN 1000 2");
        double before = balance("alice");
        String paid = find(reply("alice /tm exchange 10 YEN"), "^10 YENを(\\d+\\.\\d+)相当へ換金しました。$");
        assertEquals(before + Double.parseDouble(paid), balance("alice"));
        assertEquals(990, number("SELECT amount FROM wallets WHERE currency='YEN'"));
        assertEquals("換金額が残高範囲外です。", reply("alice /tm exchange 991 YEN"));
        assertEquals("金額は整数またはallで指定してください。", reply("alice /tm exchange ten YEN"));
    }

    @Test
    void cryptoIsCreatedForAFeeAndListed() throws Exception {
        assertEquals("暗号資産を作成しました。初期供給量を作成者へ付与しました。", reply("alice /tm crypto Coin cn 100 5"));
        assertEquals(990000, balance("alice"));
        assertEquals(100, number("SELECT amount FROM crypto_balances WHERE player=? AND symbol='CN'", alice));
        assertTrue(reply("bob /tm cryptos").matches("CN / 価格=\\d+ / 供給=100"));
        assertEquals("名前またはシンボルが既に存在します。", reply("bob /tm crypto Coin2 CN 100 5"));
    }

    @Test
    void mineRewardsOnceACooldown() throws Exception {
        run("alice /tm crypto Coin CN 100 5");
        assertEquals("マイニング成功: 1 CN", reply("alice /tm mine CN"));
        assertTrue(reply("alice /tm mine CN").startsWith("マイニング待機中です。残り"));
        assertEquals(101, number("SELECT amount FROM crypto_balances WHERE symbol='CN'"));
        assertEquals("暗号資産が見つかりません。", reply("bob /tm mine XX"));
    }

    @Test
    void stakeAndUnstakeMoveCoinsOutOfTheWalletAndBack() throws Exception {
        run("alice /tm crypto Coin CN 100 5");
        assertEquals("ステーキング開始: 40 CN", reply("alice /tm stake CN 40"));
        assertEquals("CN 残高=60", reply("alice /tm wallet cn"));
        assertEquals("暗号資産残高が不足しています。", reply("alice /tm stake CN 61"));
        assertTrue(reply("alice /tm unstake CN").startsWith("ステーキング解除: 元本=40 報酬=0 "));
        assertEquals("CN 残高=100", reply("alice /tm wallet CN"));
        assertEquals("ステーキング残高がありません。", reply("alice /tm unstake CN"));

        run("alice /tm stake CN 10");
        sql("UPDATE crypto_stakes SET started_at=started_at-86400000");
        run("alice /tm stake CN 50");
        assertTrue(reply("alice /tm unstake CN").startsWith("ステーキング解除: 元本=60 報酬=1 "));
    }

    @Test
    void kingSetsTaxAndNisaAndTaxinfoShowsThem() throws Exception {
        assertEquals("Yamatoのstock税率を5.0%に設定しました。", reply("alice /tm tax stock 5"));
        assertEquals("YamatoのNISA限度額を500.0に設定しました。", reply("alice /tm nisa 500"));
        assertEquals("Yamato 税率: 外資=0.0% 株=5.0% 暗号=0.0% 国庫=0.0", reply("bob /tm taxinfo"));
        assertEquals(500, number("SELECT limit_amount FROM nation_nisa WHERE nation='Yamato'"));
        assertEquals("税率は0〜100%で指定してください。", reply("alice /tm tax stock 101"));
        assertEquals("税種別はforeign、stock、cryptoです。", reply("alice /tm tax land 5"));
    }

    @Test
    void rateAddsTheRatingSpreadToThePolicyRate() throws Exception {
        assertEquals("国=Yamato 融資金利=3.0%（政策金利＋信用格付けスプレッド）", reply("alice /tm rate Yamato"));
        sql("INSERT INTO nation_finance VALUES('Yamato',1.0,'AA')");
        assertEquals("国=Yamato 融資金利=2.5%（政策金利＋信用格付けスプレッド）", reply("alice /tm rate Yamato"));
    }

    @Test
    void passcodeIsVerified() {
        assertEquals("取引パスコードを設定しました。", reply("alice /tm passcode 123456"));
        assertEquals("取引パスコードが一致しました。", reply("alice /tm verify 123456"));
        assertEquals("取引パスコードが一致しません。", reply("alice /tm verify 1234567"));
        assertEquals("取引パスコードが一致しません。", reply("bob /tm verify 123456"));
        assertEquals("取引パスコードは6〜12桁の数字です。", reply("alice /tm passcode 12ab56"));
    }

    @Test
    void approvalNeedsASecondOperator() throws Exception {
        assertEquals("管理者権限が必要です。", reply("alice /tm approval request TX1"));
        run("op alice", "op bob");
        assertEquals("二重承認を申請しました。", reply("alice /tm approval request TX1"));
        String id = (String) sql("SELECT id FROM transaction_approvals");
        assertEquals("承認対象がないか、申請者と承認者が同一です。", reply("alice /tm approval approve " + id));
        assertEquals("承認しました。", reply("bob /tm approval approve " + id));
        assertEquals(bob, sql("SELECT approver FROM transaction_approvals WHERE status='APPROVED'"));
    }

    @Test
    void relationIsSetByTheSourceCompanysOwner() throws Exception {
        run("alice /tm company Acme 1000 100");
        assertEquals("企業関係を更新しました。", reply("alice /tm relation Acme Beta 良 長い 付き合い"));
        assertEquals("長い 付き合い", sql("SELECT note FROM company_relations WHERE relation='良'"));
        assertEquals("関係は 良・普・嫌・同・提・子・親 のいずれかです。", reply("alice /tm relation Acme Beta 敵"));
        assertEquals("管理者権限が必要です。", reply("bob /tm relation Acme Beta 嫌"));
    }

    @Test
    void creditRisesWhenListed() {
        run("alice /tm company Acme 1000 100");
        assertEquals("Acme 信用スコア=500 格付け=BBB", reply("bob /tm credit Acme"));
        run("alice /tm list Acme");
        assertEquals("Acme 信用スコア=600 格付け=A", reply("bob /tm credit Acme"));
        assertEquals("企業が見つかりません。", reply("bob /tm credit Beta"));
    }

    @Test
    void employOffersHiresAndFires() throws Exception {
        run("alice /tm company Acme 1000 100");
        assertEquals("雇用招待を作成しました。対象MCID=bob", reply("alice /tm employ add Acme bob 社員 1000 30"));
        assertEquals("雇用招待を採用しました。", reply("alice /tm employ hire Acme bob"));
        assertEquals("HIRED", sql("SELECT status FROM employment_contracts WHERE player=?", bob));
        assertEquals("雇用契約を終了しました。", reply("alice /tm employ fire Acme bob"));
        assertEquals("対象の雇用契約がありません。", reply("alice /tm employ fire Acme bob"));
        assertEquals("MCID（プレイヤー名）が見つかりません。", reply("alice /tm employ add Acme nobody 社員 1000 30"));
        assertEquals("契約期間はリアル日数1日以上です。", reply("alice /tm employ add Acme bob 社員 1000 0"));
    }

    @Test
    void benefitIsAddedAndRemoved() {
        run("alice /tm company Acme 1000 100");
        assertEquals("福利厚生を追加しました。", reply("alice /tm benefit add Acme 社食 昼食 無料"));
        assertEquals("福利厚生を削除しました。", reply("alice /tm benefit remove Acme 社食"));
        assertEquals("福利厚生が見つかりません。", reply("alice /tm benefit remove Acme 社食"));
    }

    @Test
    void openInvoiceBlocksClosingUntilSettled() throws Exception {
        run("alice /tm company Acme 1000 100");
        assertEquals("企業間請求書を発行しました。支払期限まで残り=7日", reply("alice /tm invoice Acme Beta 500 7"));
        assertEquals("企業権限、正しい金額、1日以上の期限が必要です。", reply("alice /tm invoice Acme Beta 0 7"));
        assertEquals("未決済請求書があるため閉業できません。", reply("alice /tm close Acme"));
        assertEquals("対象企業の社長または社長以上の権限が必要です。", reply("bob /tm close Acme"));

        sql("UPDATE invoices SET status='PAID'");
        assertEquals("企業を閉業しました。", reply("alice /tm close Acme 事業 終了"));
        assertEquals("事業 終了", sql("SELECT reason FROM company_status"));
    }

    @Test
    void infoShowsStatusAndOwner() {
        run("alice /tm company Acme 1000 100");
        assertEquals("企業=Acme 状態=ACTIVE 所有者MCID=" + alice + " 上場=false 株式=1000 株価=100", reply("bob /tm info Acme"));
        run("alice /tm close Acme");
        assertTrue(reply("bob /tm info Acme").startsWith("企業=Acme 状態=CLOSED "));
    }

    @Test
    void fundsAreReservedAndTransferredOnce() throws Exception {
        assertEquals("jpy 残高=0.0 予約=0.0", reply("alice /tm balance jpy"));
        sql("UPDATE fund_accounts SET available=1000 WHERE owner=?", alice);

        assertEquals("資金を予約しました。", reply("alice /tm reserve 300 JPY R1"));
        assertEquals("利用可能残高が不足しています。", reply("alice /tm reserve 701 JPY R2"));
        assertEquals("送金しました。", reply("alice /tm transfer bob 200 JPY K1 家賃"));
        assertEquals("この取引は既に処理済みです。", reply("alice /tm transfer bob 200 JPY K1"));
        assertEquals("送金元の残高が不足しています。", reply("alice /tm transfer bob 501 JPY K2"));

        assertEquals("JPY 残高=500.0 予約=300.0", reply("alice /tm balance JPY"));
        assertEquals("JPY 残高=200.0 予約=0.0", reply("bob /tm balance JPY"));
        assertEquals("家賃", sql("SELECT memo FROM fund_journal"));
    }

    @Test
    void onlyTheKingRunsNationJobs() {
        assertEquals("Townyの国王のみ発行できます。", reply("bob /tm foreign BOB 10 1"));
        assertEquals("Townyの国王のみ設定できます。", reply("bob /tm tax stock 1"));
        assertEquals("自国の国王のみNISAを設定できます。", reply("bob /tm nisa 10"));
        assertEquals("自国の国王のみ変更できます。", reply("bob /tm currency YEN"));
        run("join carol");
        assertEquals("Townyの国に所属していません。", reply("carol /tm taxinfo"));
    }

    @Test
    void aShortBalanceChargesNothing() {
        run("alice /tm company Acme 1000 100", "join carol", "money carol 9999");
        assertEquals("所持金が不足しています。", reply("carol /tm crypto Coin CN 100 5"));
        assertEquals("所持金が不足しています。", reply("carol /tm list Acme"));
        assertEquals(9999, balance("carol"));
    }

    @Test
    void missingArgumentsAndBadNumbersGetTheUsageLine() {
        assertEquals("使い方: /tm company <名前> <株数> <株価> [説明]", reply("alice /tm company Acme many 100"));
        assertEquals("使い方: /tm order <BUY|SELL> <企業名> <LIMIT|MARKET> <数量> [価格]", reply("alice /tm order BUY Acme"));
        assertEquals("使い方: /tm approval request <取引参照> または /tm approval approve <申請ID>", reply("alice /tm approval reject 1"));
        assertTrue(reply("alice /tm bogus").startsWith("サブコマンド: market, company, list, order,"));
    }
}
