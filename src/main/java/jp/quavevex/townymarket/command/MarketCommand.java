/*
 * Parses /tm arguments by position and forwards them to four services, using MarketGui only for
 * the bare command. onCommand turns away non-players and lower-cases the subcommand, then run
 * picks the target method. A missing argument or an unparsable number inside run surfaces as an
 * exception, and onCommand turns it into the matching line from USAGE. Each service answers with
 * plain strings, which are sent in yellow.
 */
package jp.quavevex.townymarket.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quavevex.townymarket.gui.MarketGui;
import jp.quavevex.townymarket.service.CorporateOperations;
import jp.quavevex.townymarket.service.FinanceFeatures;
import jp.quavevex.townymarket.service.FundsLedger;
import jp.quavevex.townymarket.service.MarketService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /tm command. With no arguments it opens the menu; each subcommand calls one service method
 * as the sending player and sends back its answer, one message a line.
 */
public final class MarketCommand implements CommandExecutor {
    /**
     * Insertion-ordered, so the unknown-subcommand reply lists names in this order. Its keys match
     * the case labels in run, so usage(sub) has a line to show for each subcommand that can throw.
     */
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        USAGE.put("market", "/tm market");
        USAGE.put("company", "/tm company <名前> <株数> <株価> [説明]");
        USAGE.put("list", "/tm list <企業名>");
        USAGE.put("order", "/tm order <BUY|SELL> <企業名> <LIMIT|MARKET> <数量> [価格]");
        USAGE.put("dividend", "/tm dividend <企業名> <総額>");
        USAGE.put("claim", "/tm claim <配当ID>");
        USAGE.put("foreign", "/tm foreign <記号> <供給量> <価格>");
        USAGE.put("currency", "/tm currency <記号>");
        USAGE.put("exchange", "/tm exchange <数量|all> <記号>");
        USAGE.put("crypto", "/tm crypto <名前> <記号> <供給量> <開始値>");
        USAGE.put("cryptos", "/tm cryptos");
        USAGE.put("mine", "/tm mine <記号>");
        USAGE.put("stake", "/tm stake <記号> <数量>");
        USAGE.put("unstake", "/tm unstake <記号>");
        USAGE.put("wallet", "/tm wallet <記号>");
        USAGE.put("tax", "/tm tax <foreign|stock|crypto> <税率>");
        USAGE.put("taxinfo", "/tm taxinfo");
        USAGE.put("nisa", "/tm nisa <限度額>");
        USAGE.put("rate", "/tm rate <国>");
        USAGE.put("passcode", "/tm passcode <番号>");
        USAGE.put("verify", "/tm verify <番号>");
        USAGE.put("approval", "/tm approval request <取引参照> または /tm approval approve <申請ID>");
        USAGE.put("relation", "/tm relation <自社> <相手企業> <関係> [メモ]");
        USAGE.put("credit", "/tm credit <企業名>");
        USAGE.put("employ", "/tm employ add <企業> <MCID> <役職> <給与> <日数> または /tm employ <hire|fire> <企業> <MCID>");
        USAGE.put("benefit", "/tm benefit <add|remove> <企業> <項目> [詳細]");
        USAGE.put("invoice", "/tm invoice <請求元企業> <請求先企業> <金額> <日数>");
        USAGE.put("info", "/tm info <企業名>");
        USAGE.put("close", "/tm close <企業名> [理由]");
        USAGE.put("balance", "/tm balance <通貨>");
        USAGE.put("reserve", "/tm reserve <金額> <通貨> <参照ID>");
        USAGE.put("transfer", "/tm transfer <相手MCID> <金額> <通貨> <取引キー> [メモ]");
    }

    private final MarketService market;
    private final FinanceFeatures finance;
    private final CorporateOperations corporate;
    private final FundsLedger funds;
    private final MarketGui gui;

    public MarketCommand(
            MarketService market,
            FinanceFeatures finance,
            CorporateOperations corporate,
            FundsLedger funds,
            MarketGui gui
    ) {
        this.market = market;
        this.finance = finance;
        this.corporate = corporate;
        this.funds = funds;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders get this refusal, because every service call below
        // needs a Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("このコマンドはプレイヤーのみ使用できます。", NamedTextColor.RED));
            return true;
        }

        // A bare /tm opens the chest menu instead of running a subcommand.
        if (args.length == 0) {
            gui.open(player);
            return true;
        }

        // Only the subcommand name is made case-insensitive; the later arguments keep their case
        // for the services.
        String sub = args[0].toLowerCase();
        List<String> replies;

        // For example, "/tm order BUY Acme" reads a[3] and throws ArrayIndexOutOfBoundsException,
        // and "/tm company Acme many 100" fails in Long.parseLong. Both end up as the usage line
        // for that subcommand.
        try {
            replies = run(player, sub, args);
        } catch (IndexOutOfBoundsException | NumberFormatException exception) {
            replies = List.of(usage(sub));
        }

        for (String reply : replies) {
            player.sendMessage(Component.text(reply, NamedTextColor.YELLOW));
        }

        // Always true, so Bukkit never prints its own plugin.yml usage text; the usage replies
        // above take its place.
        return true;
    }

    /**
     * a[0] is the subcommand itself, so real arguments start at index 1.
     */
    private List<String> run(Player p, String sub, String[] a) {
        return switch (sub) {
            case "market" -> market.market();
            // The service takes the description before the two numbers. "/tm company Acme 1000 100
            // 良い 会社" gives 1000 shares at 100 with the description "良い 会社".
            case "company" -> List.of(market.createCompany(p, a[1], rest(a, 4), Long.parseLong(a[2]), Long.parseLong(a[3])));
            case "list" -> List.of(market.listCompany(p, a[1]));
            // Arguments are reordered here: the company name a[2] goes before the side a[1]. The
            // price defaults to 0 when omitted, as in "/tm order SELL Acme MARKET 11".
            case "order" -> List.of(market.placeOrder(p, a[2], a[1], a[3], Long.parseLong(a[4]), a.length > 5 ? Long.parseLong(a[5]) : 0L));
            case "dividend" -> List.of(market.payDividend(p, a[1], Double.parseDouble(a[2])));
            case "claim" -> List.of(market.claimDividend(p, a[1]));
            case "foreign" -> List.of(market.issueForeign(p, a[1], Long.parseLong(a[2]), Long.parseLong(a[3])));
            case "currency" -> List.of(market.setForeignCurrency(p, a[1]));
            // The amount is passed through as text, so the service can accept "all" and reject
            // other words itself rather than through the usage line.
            case "exchange" -> List.of(market.exchange(p, a[1], a[2]));
            case "crypto" -> List.of(market.createCrypto(p, a[1], a[2], Long.parseLong(a[3]), Long.parseLong(a[4])));
            case "cryptos" -> market.cryptoList();
            case "mine" -> List.of(market.mine(p, a[1]));
            case "stake" -> List.of(market.stake(p, a[1], Long.parseLong(a[2])));
            case "unstake" -> List.of(market.unstake(p, a[1]));
            case "wallet" -> List.of(market.cryptoInfo(p, a[1]));
            case "tax" -> List.of(market.setTax(p, a[1], Double.parseDouble(a[2])));
            case "taxinfo" -> List.of(market.taxInfo(p));
            case "nisa" -> List.of(market.setNisa(p, Double.parseDouble(a[1])));
            case "rate" -> List.of(finance.rateExplanation(a[1]));
            case "passcode" -> List.of(corporate.setPasscode(p, a[1]));
            // The service answers with a boolean, which is turned into a message here.
            case "verify" -> List.of(corporate.verifyPasscode(p, a[1]) ? "取引パスコードが一致しました。" : "取引パスコードが一致しません。");
            case "approval" -> List.of(approval(p, a));
            case "relation" -> List.of(corporate.setRelation(p, a[1], a[2], a[3], rest(a, 4)));
            case "credit" -> List.of(corporate.calculateCredit(a[1]));
            // a[1] is passed on so the service can tell add, hire and fire apart. Hire and fire
            // take only company and player, so they fill in an empty role, salary 0 and 1 day.
            case "employ" -> List.of(a[1].equalsIgnoreCase("add")
                    ? corporate.employment(p, a[1], a[2], a[3], a[4], Double.parseDouble(a[5]), Long.parseLong(a[6]))
                    : corporate.employment(p, a[1], a[2], a[3], "", 0, 1));
            case "benefit" -> List.of(corporate.benefit(p, a[1], a[2], a[3], rest(a, 4)));
            case "invoice" -> List.of(corporate.createInvoice(p, a[1], a[2], Double.parseDouble(a[3]), Long.parseLong(a[4])));
            case "info" -> List.of(corporate.companyInfo(a[1]));
            case "close" -> List.of(corporate.closeCompany(p, a[1], rest(a, 2)));
            case "balance" -> List.of(funds.balance(p, a[1]));
            case "reserve" -> List.of(funds.reserve(p, Double.parseDouble(a[1]), a[2], a[3]));
            // getPlayerExact returns null unless a player with exactly that name is online, and
            // that null goes straight to the service. The memo is everything from a[5] on.
            case "transfer" -> List.of(funds.transfer(p, Bukkit.getPlayerExact(a[1]), Double.parseDouble(a[2]), a[3], a[4], rest(a, 5)));
            // Unknown subcommands are not an error: they get the list of names instead of a usage
            // line.
            default -> List.of("サブコマンド: " + String.join(", ", USAGE.keySet()));
        };
    }

    /**
     * "/tm approval" alone throws on a[1] and gets the usage line through onCommand. Any other
     * word, such as "reject", reaches the fallback below without throwing.
     */
    private String approval(Player p, String[] a) {
        if (a[1].equalsIgnoreCase("request")) {
            return corporate.requestApproval(p, a[2]);
        }

        if (a[1].equalsIgnoreCase("approve")) {
            return corporate.approve(p, a[2]);
        }

        return usage("approval");
    }

    private static String usage(String sub) {
        return "使い方: " + USAGE.get(sub);
    }

    // The words from index start on, joined by spaces; "" when there are none.
    private static String rest(String[] args, int start) {
        // For example, rest({"close","Acme","事業","終了"}, 2) is "事業 終了", and rest of a four-word
        // array from index 4 is "".
        return start >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }
}
