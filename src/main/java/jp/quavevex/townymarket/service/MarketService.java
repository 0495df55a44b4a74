/*
 * Runs an in-game market on top of a SQL database: nation currencies, player-made crypto assets,
 * company shares with an order book, per-nation taxes, NISA tax exemptions and dividends. Every
 * public method checks its input, uses TownyHook for nation and king checks, moves Vault money
 * through economy, writes rows through db.connection(), and returns a message string for the
 * player. SQLException is caught and turned into a failure message, never rethrown. Balance
 * changes go through read-then-upsert helpers that refuse to go below zero. placeOrder runs match,
 * which settles each fill, collects tax, moves the price and records trades.
 */
package jp.quavevex.townymarket.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.quavevex.townymarket.storage.Database;
import jp.quavevex.townymarket.towny.TownyHook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class MarketService {
    /**
     * Fees in Vault money: LISTING_FEE is charged by listCompany, FOREIGN_FEE by issueForeign and
     * CRYPTO_FEE by createCrypto. Each of those methods pays the fee back through depositPlayer on
     * its failure paths.
     */
    public static final long LISTING_FEE = 50_000L;
    public static final long FOREIGN_FEE = 100_000L;
    public static final long CRYPTO_FEE = 10_000L;
    private final Database db;
    /**
     * May be null. charge then returns false, so every fee-paying action stops before touching the
     * database, and placeOrder refuses up front.
     */
    private final Economy economy;
    private final TownyHook towny;

    /**
     * Optional and null until attachPriceEngine is called. placeOrder reads it on each call and
     * skips the trend update while it is null.
     */
    private PriceEngine priceEngine;

    public MarketService(Database db, Economy economy, TownyHook towny) {
        this.db = db;
        this.economy = economy;
        this.towny = towny;
    }

    /**
     * Can be called at any time after construction. The new engine is used from the next
     * placeOrder on.
     */
    public void attachPriceEngine(PriceEngine priceEngine) {
        this.priceEngine = priceEngine;
    }

    /**
     * Lets a nation's king pick which of the nation's issued currencies is active. The symbol is
     * matched without regard to case. The stored spelling, not the typed one, is written into
     * nation_currency_state.
     */
    public String setForeignCurrency(Player king, String symbol) {
        String nation = towny.nationOf(king);

        if (nation == null || !towny.isKing(king, nation)) {
            return "自国の国王のみ変更できます。";
        }

        // upper() on both sides makes "abc" match a stored "ABC". The nation filter limits the
        // choice to this king's own currencies.
        try (PreparedStatement query = db.connection().prepareStatement(
                "SELECT symbol FROM nation_currencies WHERE nation=? AND upper(symbol)=upper(?)"
        )) {
            query.setString(1, nation);
            query.setString(2, symbol);

            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) {
                    return "存在する外資通貨の記号を指定してください。";
                }

                // Takes the symbol as stored, so the state row holds the same spelling as
                // nation_currencies and wallets.
                String active = rs.getString(1);

                // Upsert keyed on nation: a nation has a single state row, and each change
                // replaces the active symbol and its timestamp.
                try (PreparedStatement update = db.connection().prepareStatement(
                        """
                        INSERT INTO nation_currency_state(nation,active_symbol,changed_at)
                        VALUES(?,?,?)
                        ON CONFLICT(nation)
                        DO UPDATE SET active_symbol=excluded.active_symbol,changed_at=excluded.changed_at
                        """
                )) {
                    update.setString(1, nation);
                    update.setString(2, active);
                    update.setLong(3, System.currentTimeMillis());
                    update.executeUpdate();
                }

                return nation + "の自国通貨を" + active + "に設定しました。";
            }
        } catch (SQLException exception) {
            return "自国通貨の設定に失敗しました。";
        }
    }

    /**
     * Turns units of a currency held in wallets into Vault money at the currency's current price.
     * It reads the balance, resolves the amount, looks up the price, debits the wallet and then
     * deposits. If the deposit fails, the units are put back.
     */
    public String exchange(Player player, String amount, String symbol) {
        // Wallet rows are keyed by the upper-case symbol that issueForeign writes. The later
        // changeWallet calls use this same normalized value.
        symbol = symbol.toUpperCase();

        try {
            long wallet;

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT amount FROM wallets WHERE player=? AND currency=?"
            )) {
                query.setString(1, player.getUniqueId().toString());
                query.setString(2, symbol);

                try (ResultSet rs = query.executeQuery()) {
                    // No wallet row counts as a balance of 0. Any amount then fails the range
                    // check below, including "all".
                    wallet = rs.next() ? rs.getLong(1) : 0L;
                }
            }

            // "all" means the whole balance, in any case. Any other text goes to Long.parseLong,
            // which throws NumberFormatException for non-integers. That exception is caught below
            // and answered with a format message.
            long quantity = "all".equalsIgnoreCase(amount)
                    ? wallet
                    : Long.parseLong(amount);

            // With a wallet of 10: "all" gives 10 and passes, "11" fails, and "0" or a negative
            // number fails.
            if (quantity < 1 || quantity > wallet) {
                return "換金額が残高範囲外です。";
            }

            long price;

            // Looks for the symbol among nation currencies and then crypto assets, both without
            // regard to case, and keeps the first row returned. A symbol in neither table ends the
            // method before any balance changes.
            try (PreparedStatement query = db.connection().prepareStatement(
                    """
                    SELECT price FROM nation_currencies WHERE upper(symbol)=upper(?)
                    UNION ALL
                    SELECT price FROM cryptos WHERE upper(symbol)=upper(?)
                    LIMIT 1
                    """
            )) {
                query.setString(1, symbol);
                query.setString(2, symbol);

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        return "指定通貨が見つかりません。";
                    }

                    price = rs.getLong(1);
                }
            }

            // Multiplies in double, so a large quantity times price cannot overflow a long. For
            // example, 3 units at price 1500 deposit 4500.0.
            double deposit = quantity * (double) price;

            // Debits before paying out, so the units are gone before money is created.
            // changeWallet returns false only if the balance would go negative.
            if (!changeWallet(player, symbol, -quantity)) {
                return "換金残高の更新に失敗しました。";
            }

            if (economy != null && economy.depositPlayer(player, deposit)
                    .transactionSuccess()) {
                return quantity + " " + symbol + "を" + deposit + "相当へ換金しました。";
            }

            // Deposit failed or economy is null: the debited quantity is credited back before the
            // failure message is returned.
            changeWallet(player, symbol, quantity);
            return "Vaultへの換金に失敗しました。";
        } catch (NumberFormatException exception) {
            return "金額は整数またはallで指定してください。";
        } catch (SQLException exception) {
            return "換金処理に失敗しました。";
        }
    }

    /**
     * Sets a player's wallet balance for one currency to the old amount plus delta. A missing row
     * is treated as 0. The method returns false and writes nothing when the result would be
     * negative. Otherwise it upserts the new absolute amount.
     */
    private boolean changeWallet(Player player, String symbol, long delta)
            throws SQLException {
        try (PreparedStatement query = db.connection().prepareStatement(
                "SELECT amount FROM wallets WHERE player=? AND currency=?"
        )) {
            query.setString(1, player.getUniqueId().toString());
            query.setString(2, symbol);

            try (ResultSet rs = query.executeQuery()) {
                long old = rs.next() ? rs.getLong(1) : 0L;

                // For example, an old balance of 5 with delta -7 would give -2, so the method
                // refuses and leaves the row as it is.
                if (old + delta < 0) {
                    return false;
                }

                // The conflict branch stores excluded.amount, the total computed in Java, rather
                // than adding to the stored value.
                try (PreparedStatement update = db.connection().prepareStatement(
                        """
                        INSERT INTO wallets(player,currency,amount)
                        VALUES(?,?,?)
                        ON CONFLICT(player,currency)
                        DO UPDATE SET amount=excluded.amount
                        """
                )) {
                    update.setString(1, player.getUniqueId().toString());
                    update.setString(2, symbol);
                    update.setLong(3, old + delta);
                    update.executeUpdate();
                }

                return true;
            }
        }
    }

    /**
     * Withdraws fee only when economy exists and has() confirms the funds. Short-circuit
     * evaluation means withdrawPlayer is never reached when either check fails. A withdrawal the
     * economy rejects also yields false.
     */
    public boolean charge(Player player, double fee) {
        return economy != null
                && economy.has(player, fee)
                && economy.withdrawPlayer(player, fee).transactionSuccess();
    }

    /**
     * Creates an unlisted company and gives its owner every issued share. Both rows are written in
     * one transaction. Any SQLException rolls back and returns the same "name already exists"
     * message, whatever the real cause was.
     */
    public String createCompany(
            Player owner,
            String name,
            String description,
            long totalShares,
            long initialPrice
    ) {
        // Shares and price must be at least 1, and the name 2 to 32 chars long. A one-letter name
        // is rejected. name must not be null, because length() is called on it outside the try
        // block.
        if (totalShares < 1
                || initialPrice < 1
                || name.length() < 2
                || name.length() > 32) {
            return "入力値が不正です。";
        }

        try {
            Connection connection = db.connection();
            // With autocommit off, the company row and the owner's holding commit together. If the
            // holding insert fails, the company insert is rolled back as well.
            connection.setAutoCommit(false);
            // The random id is the key that holdings, orders and dividends use. The name is what
            // players type.
            String id = UUID.randomUUID().toString();

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO companies(id,owner,name,description,listed,total_shares,share_price) VALUES(?,?,?,?,0,?,?)"
            )) {
                insert.setString(1, id);
                insert.setString(2, owner.getUniqueId().toString());
                insert.setString(3, name);
                insert.setString(4, description);
                insert.setLong(5, totalShares);
                insert.setLong(6, initialPrice);
                insert.executeUpdate();
            }

            // The owner's holding starts at totalShares, so a later payDividend counts every share
            // as held and pays the owner for all shares they still own.
            try (PreparedStatement holding = connection.prepareStatement(
                    "INSERT INTO holdings(player,asset,kind,amount) VALUES(?,?,?,?)"
            )) {
                holding.setString(1, owner.getUniqueId().toString());
                holding.setString(2, id);
                holding.setString(3, "STOCK");
                holding.setLong(4, totalShares);
                holding.executeUpdate();
            }

            connection.commit();
            // Autocommit is turned back on only after a successful commit. The catch block does
            // the same after its rollback.
            connection.setAutoCommit(true);
            return "企業を作成しました。発行株式は所有者に割り当て済みです。上場には /tm list "
                    + name + " を使用してください。";
        } catch (SQLException exception) {
            // Rollback errors are ignored, so the caller always gets a message.
            try {
                db.connection().rollback();
                db.connection().setAutoCommit(true);
            } catch (SQLException ignored) {
            }

            return "企業名が既に存在します。";
        }
    }

    /**
     * Charges the listing fee first, then flips listed to 1 on the company that has this name and
     * this owner. If no row matches, the fee is paid back.
     */
    public String listCompany(Player owner, String name) {
        if (!charge(owner, LISTING_FEE)) {
            return "所持金が不足しています。";
        }

        try {
            try (PreparedStatement statement = db.connection().prepareStatement(
                    "UPDATE companies SET listed=1 WHERE name=? AND owner=?"
            )) {
                statement.setString(1, name);
                statement.setString(2, owner.getUniqueId().toString());

                // Zero updated rows means the player owns no company by that name, so the fee is
                // returned before the message.
                if (statement.executeUpdate() == 0) {
                    economy.depositPlayer(owner, LISTING_FEE);
                    return "自分の企業が見つかりません。";
                }

                return "企業を上場しました。";
            }
        } catch (SQLException exception) {
            return "処理に失敗しました。";
        }
    }

    /**
     * Lets a king issue a nation currency. The method checks kingship and positive values, charges
     * FOREIGN_FEE, inserts the currency with its symbol upper-cased and trend_rate 0, and credits
     * the whole supply to the king's wallet. The new symbol also becomes the nation's active
     * currency. Any SQLException pays the fee back.
     */
    public String issueForeign(
            Player king,
            String symbol,
            long supply,
            long initialPrice
    ) {
        String nation = towny.nationOf(king);

        if (nation == null || !towny.isKing(king, nation)) {
            return "Townyの国王のみ発行できます。";
        }

        if (supply < 1 || initialPrice < 1) {
            return "供給量と価格は1以上にしてください。";
        }

        if (!charge(king, FOREIGN_FEE)) {
            return "所持金が不足しています。";
        }

        try {
            try (PreparedStatement insert = db.connection().prepareStatement(
                    "INSERT INTO nation_currencies(nation,issuer,symbol,supply,price,trend_rate) VALUES(?,?,?,?,?,0)"
            )) {
                insert.setString(1, nation);
                insert.setString(2, king.getUniqueId().toString());
                insert.setString(3, symbol.toUpperCase());
                insert.setLong(4, supply);
                insert.setLong(5, initialPrice);
                insert.executeUpdate();
            }

            // Unlike changeWallet, the conflict branch adds the supply to an existing balance
            // instead of replacing it.
            try (PreparedStatement wallet = db.connection().prepareStatement(
                    """
                    INSERT INTO wallets(player,currency,amount)
                    VALUES(?,?,?)
                    ON CONFLICT(player,currency)
                    DO UPDATE SET amount=amount+excluded.amount
                    """
            )) {
                wallet.setString(1, king.getUniqueId().toString());
                wallet.setString(2, symbol.toUpperCase());
                wallet.setLong(3, supply);
                wallet.executeUpdate();
            }

            // Same upsert as in setForeignCurrency, so the symbol just issued becomes the nation's
            // active currency.
            try (PreparedStatement state = db.connection().prepareStatement(
                    """
                    INSERT INTO nation_currency_state(nation,active_symbol,changed_at)
                    VALUES(?,?,?)
                    ON CONFLICT(nation)
                    DO UPDATE SET active_symbol=excluded.active_symbol,changed_at=excluded.changed_at
                    """
            )) {
                state.setString(1, nation);
                state.setString(2, symbol.toUpperCase());
                state.setLong(3, System.currentTimeMillis());
                state.executeUpdate();
            }

            return "国の外資を発行し、自国の有効通貨を"
                    + symbol.toUpperCase()
                    + "へ変更しました。";
        } catch (SQLException exception) {
            economy.depositPlayer(king, FOREIGN_FEE);
            return "その国またはシンボルは既に存在します。";
        }
    }

    /**
     * Creates a crypto asset with a random id and an upper-cased symbol, then credits the whole
     * starting supply to the creator. The fee is taken before the insert and paid back on any
     * SQLException.
     */
    public String createCrypto(
            Player player,
            String name,
            String symbol,
            long supply,
            long price
    ) {
        if (supply < 1 || price < 1) {
            return "供給量と開始値は1以上にしてください。";
        }

        if (!charge(player, CRYPTO_FEE)) {
            return "所持金が不足しています。";
        }

        try {
            try (PreparedStatement insert = db.connection().prepareStatement(
                    "INSERT INTO cryptos(id,creator,name,symbol,supply,price,trend_rate) VALUES(?,?,?,?,?,?,0)"
            )) {
                insert.setString(1, UUID.randomUUID().toString());
                insert.setString(2, player.getUniqueId().toString());
                insert.setString(3, name);
                insert.setString(4, symbol.toUpperCase());
                insert.setLong(5, supply);
                insert.setLong(6, price);
                insert.executeUpdate();
            }

            // A positive delta can never make the balance negative, so only a SQL error can stop
            // this credit, and such an error reaches the refund path.
            changeCrypto(
                    player.getUniqueId(),
                    symbol.toUpperCase(),
                    supply
            );

            return "暗号資産を作成しました。初期供給量を作成者へ付与しました。";
        } catch (SQLException exception) {
            economy.depositPlayer(player, CRYPTO_FEE);
            return "名前またはシンボルが既に存在します。";
        }
    }

    /**
     * Mining attempt for one crypto asset. A 60-second cooldown is measured from the last
     * successful mine. Success in a given minute depends on a deterministic score and a difficulty
     * that comes from supply. The reward also scales with supply and is capped.
     */
    public String mine(Player player, String symbol) {
        try {
            long now = System.currentTimeMillis();
            long cooldown = 60_000L;
            // A player who has never mined this symbol keeps last at 0, so now - last is far above
            // the cooldown and the attempt goes ahead.
            long last = 0L;

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT last_mined FROM mining_stats WHERE player=? AND symbol=?"
            )) {
                query.setString(1, player.getUniqueId().toString());
                query.setString(2, symbol.toUpperCase());

                try (ResultSet rs = query.executeQuery()) {
                    if (rs.next()) {
                        last = rs.getLong(1);
                    }
                }
            }

            // Example: last success 45,500 ms ago leaves 14,500 ms, and integer division shows 14
            // seconds.
            if (now - last < cooldown) {
                return "マイニング待機中です。残り"
                        + ((cooldown - (now - last)) / 1000)
                        + "秒";
            }

            long reward = 1L;

            // Matches the symbol exactly after upper-casing. createCrypto stores symbols
            // upper-cased, so typing in lower case still finds the asset.
            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT supply FROM cryptos WHERE symbol=?"
            )) {
                query.setString(1, symbol.toUpperCase());

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        return "暗号資産が見つかりません。";
                    }

                    long supply = rs.getLong(1);
                    // difficulty is supply/100, clamped to the range 1 to 1,000,000. Supply 50
                    // gives 0, which becomes 1, so every score passes. Supply 10,000 gives 100.
                    // Supply 500,000,000 hits the cap, and then only score 0 passes, because
                    // scores are below 1,000,000.
                    long difficulty = Math.max(
                            1L,
                            Math.min(1_000_000L, supply / 100L)
                    );

                    // epoch is the index of the current 60-second window. Repeating an attempt in
                    // the same window hashes the same string, so it gets the same score and the
                    // same outcome. A failed attempt writes no last_mined, so it does not start a
                    // cooldown.
                    long epoch = now / cooldown;

                    // Deterministic score per player, symbol and cooldown window;
                    // mining succeeds only when it is a multiple of the difficulty.
                    int score = Math.floorMod(
                            (
                                    player.getUniqueId().toString()
                                            + ":"
                                            + symbol.toUpperCase()
                                            + ":"
                                            + epoch
                            ).hashCode(),
                            1_000_000
                    );

                    // With difficulty 100, a score of 123400 passes and 123456 fails, because the
                    // remainder is 56.
                    if (score % difficulty > 0) {
                        return "採掘失敗: 難易度=" + difficulty + " スコア=" + score;
                    }

                    // The reward is supply/1000, clamped to 1 to 100. Supply 10,000 gives 10,
                    // supply 500 gives 1, and supply 5,000,000 gives 100.
                    reward = Math.max(
                            1L,
                            Math.min(100L, supply / 1000L)
                    );
                }
            }

            changeCrypto(
                    player.getUniqueId(),
                    symbol.toUpperCase(),
                    reward
            );

            // Reached only on success. last_mined becomes now, which starts the next cooldown, and
            // total_mined grows by the reward in the conflict branch.
            try (PreparedStatement update = db.connection().prepareStatement(
                    """
                    INSERT INTO mining_stats(player,symbol,last_mined,total_mined)
                    VALUES(?,?,?,?)
                    ON CONFLICT(player,symbol)
                    DO UPDATE SET last_mined=excluded.last_mined,total_mined=total_mined+excluded.total_mined
                    """
            )) {
                update.setString(1, player.getUniqueId().toString());
                update.setString(2, symbol.toUpperCase());
                update.setLong(3, now);
                update.setLong(4, reward);
                update.executeUpdate();
            }

            return "マイニング成功: " + reward + " " + symbol;
        } catch (SQLException exception) {
            return "マイニングに失敗しました。";
        }
    }

    /**
     * Moves amount from the player's crypto balance into a stake row. The debit happens first, so
     * a short balance returns before any stake is written.
     */
    public String stake(Player player, String symbol, long amount) {
        if (amount < 1) {
            return "ステーキング数量は1以上です。";
        }

        try {
            if (!changeCrypto(
                    player.getUniqueId(),
                    symbol.toUpperCase(),
                    -amount
            )) {
                return "暗号資産残高が不足しています。";
            }

            long now = System.currentTimeMillis();

            // Adding to an existing stake moves started_at toward now, weighted by the added
            // amount. The SET expressions read the old row values. Example: 100 staked at t=0 plus
            // 100 at t=1000 gives 0 + 1000*100/200 = 500, then amount 200. The columns hold
            // integers, so the division truncates. last_reward is set only when the row is first
            // inserted.
            try (PreparedStatement update = db.connection().prepareStatement(
                    """
                    INSERT INTO crypto_stakes(player,symbol,amount,started_at,last_reward)
                    VALUES(?,?,?,?,?)
                    ON CONFLICT(player,symbol)
                    DO UPDATE SET started_at=started_at+(excluded.started_at-started_at)*excluded.amount/(amount+excluded.amount),
                    amount=amount+excluded.amount
                    """
            )) {
                update.setString(1, player.getUniqueId().toString());
                update.setString(2, symbol.toUpperCase());
                update.setLong(3, amount);
                update.setLong(4, now);
                update.setLong(5, now);
                update.executeUpdate();
            }

            return "ステーキング開始: " + amount + " " + symbol;
        } catch (SQLException exception) {
            return "ステーキングに失敗しました。";
        }
    }

    /**
     * Ends the whole stake for one symbol. It reads amount and started_at, computes a reward from
     * elapsed whole seconds, credits principal plus reward, and deletes the stake row.
     */
    public String unstake(Player player, String symbol) {
        try {
            long amount = 0L;
            long started = 0L;

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT amount,started_at FROM crypto_stakes WHERE player=? AND symbol=?"
            )) {
                query.setString(1, player.getUniqueId().toString());
                query.setString(2, symbol.toUpperCase());

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        return "ステーキング残高がありません。";
                    }

                    amount = rs.getLong(1);
                    started = rs.getLong(2);
                }
            }

            // Clamped at zero, so a started_at later than the current clock gives no negative
            // time.
            long elapsedSeconds = Math.max(
                    0L,
                    (System.currentTimeMillis() - started) / 1000L
            );

            // 12% of the staked amount per 86400 elapsed seconds
            long reward = Math.max(
                    0L,
                    amount * 12L * elapsedSeconds / 8_640_000L
            );

            // Example: 1,000 staked for 43,200 seconds gives 1000*12*43200/8,640,000 = 60, so
            // 1,060 is credited.
            changeCrypto(
                    player.getUniqueId(),
                    symbol.toUpperCase(),
                    amount + reward
            );

            // The delete runs only after the credit has succeeded. A SQL error in the credit
            // leaves the stake row in place.
            try (PreparedStatement delete = db.connection().prepareStatement(
                    "DELETE FROM crypto_stakes WHERE player=? AND symbol=?"
            )) {
                delete.setString(1, player.getUniqueId().toString());
                delete.setString(2, symbol.toUpperCase());
                delete.executeUpdate();
            }

            return "ステーキング解除: 元本="
                    + amount
                    + " 報酬="
                    + reward
                    + " 経過秒="
                    + elapsedSeconds
                    + " APR=12%";
        } catch (SQLException exception) {
            return "ステーキング解除に失敗しました。";
        }
    }

    /**
     * Shows the player's balance for one symbol, reading 0 when no balance row exists.
     */
    public String cryptoInfo(Player player, String symbol) {
        try {
            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT amount FROM crypto_balances WHERE player=? AND symbol=?"
            )) {
                query.setString(1, player.getUniqueId().toString());
                query.setString(2, symbol.toUpperCase());

                try (ResultSet rs = query.executeQuery()) {
                    long balance = rs.next() ? rs.getLong(1) : 0L;
                    return symbol.toUpperCase() + " 残高=" + balance;
                }
            }
        } catch (SQLException exception) {
            return "情報取得に失敗しました。";
        }
    }

    /**
     * Same read-check-upsert pattern as changeWallet, applied to crypto_balances. It returns false
     * without writing when old + delta would be negative.
     */
    private boolean changeCrypto(UUID player, String symbol, long delta)
            throws SQLException {
        try (PreparedStatement query = db.connection().prepareStatement(
                "SELECT amount FROM crypto_balances WHERE player=? AND symbol=?"
        )) {
            query.setString(1, player.toString());
            query.setString(2, symbol);

            try (ResultSet rs = query.executeQuery()) {
                long old = rs.next() ? rs.getLong(1) : 0L;

                if (old + delta < 0) {
                    return false;
                }

                try (PreparedStatement update = db.connection().prepareStatement(
                        """
                        INSERT INTO crypto_balances(player,symbol,amount)
                        VALUES(?,?,?)
                        ON CONFLICT(player,symbol)
                        DO UPDATE SET amount=excluded.amount
                        """
                )) {
                    update.setString(1, player.toString());
                    update.setString(2, symbol);
                    update.setLong(3, old + delta);
                    update.executeUpdate();
                }

                return true;
            }
        }
    }

    /**
     * Uses the same test that the tax setters apply: the player must be the king of the nation
     * Towny reports.
     */
    public boolean canManageTax(Player player) {
        String nation = towny.nationOf(player);
        return nation != null && towny.isKing(player, nation);
    }

    /**
     * Moves one tax rate by delta. It reads the current column, adds delta and passes the sum to
     * setTax, which applies the 0 to 100 range. Example: a current 5.0 with delta -7 gives -2,
     * which setTax rejects.
     */
    public String adjustTax(Player king, String type, double delta) {
        String nation = towny.nationOf(king);

        if (nation == null || !towny.isKing(king, nation)) {
            return "Townyの国王のみ設定できます。";
        }

        // Only foreign, stock or crypto pass, in any case. The column name below is built from
        // this string.
        if (type == null || !Set.of("foreign", "stock", "crypto").contains(type.toLowerCase())) {
            return "税種別はforeign、stock、cryptoです。";
        }

        try {
            // Makes sure the nation has a tax row, so the SELECT normally finds one.
            ensureTax(nation);

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT " + type + "_rate FROM nation_tax WHERE nation=?"
            )) {
                query.setString(1, nation);

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        return "税率を取得できません。";
                    }

                    return setTax(king, type, rs.getDouble(1) + delta);
                }
            }
        } catch (SQLException exception) {
            return "税率調整に失敗しました。";
        }
    }

    /**
     * Sets one tax rate, a percentage from 0 to 100 inclusive. The range is checked before
     * kingship. The lower-cased type must be one of the three allowed names before it becomes part
     * of the column name.
     */
    public String setTax(Player king, String type, double rate) {
        if (rate < 0 || rate > 100) {
            return "税率は0〜100%で指定してください。";
        }

        String nation = towny.nationOf(king);

        if (nation == null || !towny.isKing(king, nation)) {
            return "Townyの国王のみ設定できます。";
        }

        type = type.toLowerCase();

        if (!Set.of("foreign", "stock", "crypto").contains(type)) {
            return "税種別はforeign、stock、cryptoです。";
        }

        try {
            ensureTax(nation);
            String col = type + "_rate";

            try (PreparedStatement statement = db.connection().prepareStatement(
                    "UPDATE nation_tax SET " + col + "=? WHERE nation=?"
            )) {
                statement.setDouble(1, rate);
                statement.setString(2, nation);
                statement.executeUpdate();
            }

            return nation + "の" + type + "税率を" + rate + "%に設定しました。";
        } catch (SQLException exception) {
            return "税率設定に失敗しました。";
        }
    }

    /**
     * Reports the player's nation's three rates and its treasury. Because ensureTax runs first,
     * the row exists and the result of rs.next() is not checked.
     */
    public String taxInfo(Player player) {
        String nation = towny.nationOf(player);

        if (nation == null) {
            return "Townyの国に所属していません。";
        }

        try {
            ensureTax(nation);

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT foreign_rate,stock_rate,crypto_rate,treasury FROM nation_tax WHERE nation=?"
            )) {
                query.setString(1, nation);

                try (ResultSet rs = query.executeQuery()) {
                    rs.next();

                    return nation
                            + " 税率: 外資="
                            + rs.getDouble(1)
                            + "% 株="
                            + rs.getDouble(2)
                            + "% 暗号="
                            + rs.getDouble(3)
                            + "% 国庫="
                            + rs.getDouble(4);
                }
            }
        } catch (SQLException exception) {
            return "税制情報を取得できません。";
        }
    }

    /**
     * Inserts a nation_tax row holding only the nation, so the other columns take their table
     * defaults. An existing row is left untouched.
     */
    private void ensureTax(String nation) throws SQLException {
        try (PreparedStatement statement = db.connection().prepareStatement(
                "INSERT OR IGNORE INTO nation_tax(nation) VALUES(?)"
        )) {
            statement.setString(1, nation);
            statement.executeUpdate();
        }
    }

    /**
     * Returns a nation's rate for type as a percentage, and 0 for a player with no nation. Callers
     * divide the value by 100.
     */
    private double taxRate(String nation, String type) throws SQLException {
        if (nation == null) {
            return 0;
        }

        ensureTax(nation);

        try (PreparedStatement statement = db.connection().prepareStatement(
                "SELECT " + type + "_rate FROM nation_tax WHERE nation=?"
        )) {
            statement.setString(1, nation);

            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0;
            }
        }
    }

    /**
     * Sets a nation's NISA limit, which must be at least 0. A new row starts with used_amount 0.
     * On update, a limit of 0 resets used_amount to 0. Any other limit caps used_amount: used 800
     * with a new limit of 500 becomes 500, and with 1,000 it stays 800.
     */
    public String setNisa(Player king, double limit) {
        String nation = towny.nationOf(king);

        if (nation == null || !towny.isKing(king, nation)) {
            return "自国の国王のみNISAを設定できます。";
        }

        if (limit < 0) {
            return "限度額は0以上です。";
        }

        try {
            try (PreparedStatement statement = db.connection().prepareStatement(
                    """
                    INSERT INTO nation_nisa(nation,limit_amount,used_amount,updated_at)
                    VALUES(?,?,0,?)
                    ON CONFLICT(nation)
                    DO UPDATE SET limit_amount=excluded.limit_amount,
                    used_amount=CASE WHEN excluded.limit_amount=0 THEN 0 ELSE MIN(used_amount,excluded.limit_amount) END,
                    updated_at=excluded.updated_at
                    """
            )) {
                statement.setString(1, nation);
                statement.setDouble(2, limit);
                statement.setLong(3, System.currentTimeMillis());
                statement.executeUpdate();
            }

            return nation + "のNISA限度額を" + limit + "に設定しました。";
        } catch (SQLException exception) {
            return "NISA設定に失敗しました。";
        }
    }

    /**
     * Takes the tax-exempt part of gross from the nation's remaining NISA allowance, records it as
     * used and writes a ledger row. The allowance is shared by everyone in the nation. The result
     * is 0 for no nation, non-positive gross, no NISA row, a limit of 0 or less, or an allowance
     * already used up.
     */
    private double useNisa(
            String nation,
            String player,
            String type,
            double gross
    ) throws SQLException {
        if (nation == null || gross <= 0) {
            return 0;
        }

        try (PreparedStatement query = db.connection().prepareStatement(
                "SELECT limit_amount,used_amount FROM nation_nisa WHERE nation=?"
        )) {
            query.setString(1, nation);

            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next() || rs.getDouble(1) <= 0) {
                    return 0;
                }

                // exempt is min(gross, limit - used), with a floor of 0. Example: limit 1000, used
                // 900 and gross 250 give exempt 100.
                double exempt = Math.min(
                        gross,
                        Math.max(0, rs.getDouble(1) - rs.getDouble(2))
                );

                if (exempt <= 0) {
                    return 0;
                }

                try (PreparedStatement update = db.connection().prepareStatement(
                        "UPDATE nation_nisa SET used_amount=used_amount+?,updated_at=? WHERE nation=?"
                )) {
                    update.setDouble(1, exempt);
                    update.setLong(2, System.currentTimeMillis());
                    update.setString(3, nation);
                    update.executeUpdate();
                }

                // The ledger stores taxable as gross - exempt and tax as 0. The caller works out
                // the actual tax afterward from the taxable part.
                try (PreparedStatement ledger = db.connection().prepareStatement(
                        "INSERT INTO nisa_ledger(nation,player,asset_type,gross,exempt,taxable,tax,created_at) VALUES(?,?,?,?,?,?,?,?)"
                )) {
                    ledger.setString(1, nation);
                    ledger.setString(2, player);
                    ledger.setString(3, type);
                    ledger.setDouble(4, gross);
                    ledger.setDouble(5, exempt);
                    ledger.setDouble(6, gross - exempt);
                    ledger.setDouble(7, 0);
                    ledger.setLong(8, System.currentTimeMillis());
                    ledger.executeUpdate();
                }

                return exempt;
            }
        }
    }

    /**
     * Adds tax to the nation's treasury and writes a tax_ledger row. It does nothing when there is
     * no nation or when tax is 0 or less.
     */
    private void collectTax(
            String nation,
            String type,
            String payer,
            double gross,
            double tax
    ) throws SQLException {
        if (nation == null || tax <= 0) {
            return;
        }

        ensureTax(nation);

        try (PreparedStatement update = db.connection().prepareStatement(
                "UPDATE nation_tax SET treasury=treasury+? WHERE nation=?"
        )) {
            update.setDouble(1, tax);
            update.setString(2, nation);
            update.executeUpdate();
        }

        try (PreparedStatement ledger = db.connection().prepareStatement(
                "INSERT INTO tax_ledger(nation,asset_type,payer,gross,tax,created_at) VALUES(?,?,?,?,?,?)"
        )) {
            ledger.setString(1, nation);
            ledger.setString(2, type);
            ledger.setString(3, payer);
            ledger.setDouble(4, gross);
            ledger.setDouble(5, tax);
            ledger.setLong(6, System.currentTimeMillis());
            ledger.executeUpdate();
        }
    }

    /**
     * Funds a dividend from the owner's Vault balance and records what each shareholder is owed.
     * The company must be listed and belong to the owner. Per-share value is the total over all
     * STOCK holdings, the owner's included. Each holder gets an unclaimed entitlement with gross,
     * tax and net. No money reaches holders until claimDividend.
     */
    public String payDividend(Player owner, String company, double total) {
        if (total <= 0) {
            return "配当総額は0より大きくしてください。";
        }

        try {
            String id = null;

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT id FROM companies WHERE name=? AND owner=? AND listed=1"
            )) {
                query.setString(1, company);
                query.setString(2, owner.getUniqueId().toString());

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        return "自分の上場企業が見つかりません。";
                    }

                    id = rs.getString(1);
                }
            }

            // Charged only after the company is confirmed, so a wrong name costs nothing.
            if (!charge(owner, total)) {
                return "配当原資が不足しています。";
            }

            String dividend = UUID.randomUUID().toString();

            // Positional insert with no column list, so the six values must follow the dividends
            // table's column order.
            try (PreparedStatement insert = db.connection().prepareStatement(
                    "INSERT INTO dividends VALUES(?,?,?,?,?,?)"
            )) {
                insert.setString(1, dividend);
                insert.setString(2, id);
                insert.setString(3, owner.getUniqueId().toString());
                insert.setDouble(4, total);
                insert.setDouble(5, total);
                insert.setLong(6, System.currentTimeMillis());
                insert.executeUpdate();
            }

            long shares = 0L;

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT COALESCE(SUM(amount),0) FROM holdings WHERE asset=? AND kind='STOCK'"
            )) {
                query.setString(1, id);

                try (ResultSet rs = query.executeQuery()) {
                    rs.next();
                    shares = rs.getLong(1);
                }
            }

            // With no shares held, the charged total is paid back to the owner.
            if (shares < 1) {
                economy.depositPlayer(owner, total);
                return "保有株主がいないため配当を中止しました。";
            }

            // Example: a total of 1000 over 400 shares gives 2.5 per share.
            double per = total / shares;

            try (PreparedStatement perShare = db.connection().prepareStatement(
                    "UPDATE dividends SET per_share=? WHERE id=?"
            )) {
                perShare.setDouble(1, per);
                perShare.setString(2, dividend);
                perShare.executeUpdate();
            }

            try (PreparedStatement query = db.connection().prepareStatement(
                    "SELECT player,amount FROM holdings WHERE asset=? AND kind='STOCK' AND amount>0"
            )) {
                query.setString(1, id);

                try (ResultSet rs = query.executeQuery()) {
                    while (rs.next()) {
                        String holder = rs.getString(1);
                        long held = rs.getLong(2);
                        // Example: 40 shares give a gross of 100. If NISA exempts 30 and the stock
                        // rate is 10%, taxable is 70, tax is 7 and net is 93.
                        double gross = per * held;
                        // Looked up through the offline player, so holders who are not online
                        // still get an entitlement taxed by their own nation.
                        String holderNation = towny.nationOf(
                                Bukkit.getOfflinePlayer(UUID.fromString(holder))
                        );
                        // The holder's nation's NISA allowance is used up now, at distribution
                        // time, whether or not the dividend is ever claimed.
                        double exempt = useNisa(
                                holderNation,
                                holder,
                                "stock",
                                gross
                        );
                        double taxable = Math.max(0, gross - exempt);
                        double tax = taxable * taxRate(holderNation, "stock") / 100;
                        double net = Math.max(0, gross - tax);

                        try (PreparedStatement entitlement = db.connection().prepareStatement(
                                "INSERT INTO dividend_entitlements(dividend_id,player,shares,gross,tax,net,claimed) VALUES(?,?,?,?,?,?,0)"
                        )) {
                            entitlement.setString(1, dividend);
                            entitlement.setString(2, holder);
                            entitlement.setLong(3, held);
                            entitlement.setDouble(4, gross);
                            entitlement.setDouble(5, tax);
                            entitlement.setDouble(6, net);
                            entitlement.executeUpdate();
                        }
                    }
                }
            }

            return "配当を配布しました。総額=" + total + " 1株配当=" + per;
        } catch (SQLException exception) {
            return "配当処理に失敗しました。";
        }
    }

    /**
     * Pays out one entitlement in a transaction. It rejects a missing or already claimed
     * entitlement, marks it claimed, credits the tax to the treasury and deposits net. Every
     * failure rolls back. finally always turns autocommit back on.
     */
    public String claimDividend(Player player, String dividendId) {
        try {
            Connection connection = db.connection();
            connection.setAutoCommit(false);

            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT net,tax,claimed FROM dividend_entitlements WHERE dividend_id=? AND player=?"
            )) {
                query.setString(1, dividendId);
                query.setString(2, player.getUniqueId().toString());

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        connection.rollback();
                        return "未受領の配当が見つかりません。";
                    }

                    // A non-zero claimed flag means the entitlement was already paid, so the
                    // method rolls back and returns.
                    if (rs.getInt(3) != 0) {
                        connection.rollback();
                        return "この配当は既に受領済みです。";
                    }

                    double net = rs.getDouble(1);
                    double tax = rs.getDouble(2);

                    // claimed=0 in the WHERE clause means only one of two overlapping claims can
                    // update the row. The other sees a count other than 1 and rolls back.
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE dividend_entitlements SET claimed=1,claimed_at=? WHERE dividend_id=? AND player=? AND claimed=0"
                    )) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, dividendId);
                        update.setString(3, player.getUniqueId().toString());

                        if (update.executeUpdate() != 1) {
                            connection.rollback();
                            return "配当状態を更新できません。";
                        }
                    }

                    String nation = towny.nationOf(player);
                    // net + tax rebuilds the gross for the ledger. With the earlier example, 93 +
                    // 7 gives 100.
                    collectTax(
                            nation,
                            "stock",
                            player.getUniqueId().toString(),
                            net + tax,
                            tax
                    );

                    // If the deposit fails or there is no economy, the rollback undoes the claimed
                    // flag, so the entitlement can be claimed again.
                    if (economy == null
                            || !economy.depositPlayer(player, net)
                            .transactionSuccess()) {
                        connection.rollback();
                        return "配当の送金に失敗しました。";
                    }

                    connection.commit();
                    return "配当を受領しました。手取り="
                            + net
                            + " 税額="
                            + tax;
                }
            }
        } catch (Exception exception) {
            // Catches every Exception, runtime ones included, so a failure during payout still
            // rolls back.
            try {
                db.connection().rollback();
            } catch (SQLException ignored) {
            }

            return "配当受領に失敗しました。";
        } finally {
            try {
                db.connection().setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Lists crypto assets by symbol with price and supply. A SQL error is swallowed and returns
     * the rows read so far, which may be none.
     */
    public List<String> cryptoList() {
        List<String> out = new ArrayList<>();

        try (
                Statement statement = db.connection().createStatement();
                ResultSet rs = statement.executeQuery(
                        "SELECT symbol,price,supply FROM cryptos ORDER BY symbol"
                )
        ) {
            while (rs.next()) {
                out.add(
                        rs.getString(1)
                                + " / 価格="
                                + rs.getLong(2)
                                + " / 供給="
                                + rs.getLong(3)
                );
            }
        } catch (SQLException ignored) {
        }

        return out;
    }

    /**
     * Places a BUY or SELL order, LIMIT or MARKET, on a listed company found by name through the
     * symbol parameter. It runs in one transaction. SELL orders take the shares out of the
     * seller's holding up front, BUY orders reserve no money, and the buyer pays inside match. The
     * order is inserted OPEN, matched right away, and the message reports the filled count.
     */
    public String placeOrder(
            Player player,
            String symbol,
            String side,
            String type,
            long quantity,
            long limitPrice
    ) {
        if (economy == null) {
            return "Vault経済が利用できません。";
        }

        // limitPrice 0 is allowed here for MARKET orders. LIMIT orders are held to 1 or more just
        // below.
        if (quantity < 1 || limitPrice < 0) {
            return "数量は1以上、価格は0以上です。";
        }

        side = side.toUpperCase();
        type = type.toUpperCase();

        if (!side.equals("BUY") && !side.equals("SELL")) {
            return "売買区分はBUYまたはSELLです。";
        }

        if (!type.equals("LIMIT") && !type.equals("MARKET")) {
            return "注文種別はLIMITまたはMARKETです。";
        }

        if (type.equals("LIMIT") && limitPrice < 1) {
            return "指値は1以上です。";
        }

        Connection connection = db.connection();

        try {
            connection.setAutoCommit(false);

            String id = null;
            long lastPrice = 0L;

            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT id,share_price FROM companies WHERE name=? AND listed=1"
            )) {
                query.setString(1, symbol);

                try (ResultSet rs = query.executeQuery()) {
                    if (!rs.next()) {
                        connection.rollback();
                        return "上場株式が見つかりません。";
                    }

                    id = rs.getString(1);
                    lastPrice = rs.getLong(2);
                }
            }

            // Shares being sold are taken out of the holding at once, so they cannot be sold
            // twice. The seller is paid only when a buyer matches.
            if (side.equals("SELL")
                    && !changeHolding(player, id, "STOCK", -quantity)) {
                connection.rollback();
                return "保有株数が不足しています。";
            }

            String orderId = UUID.randomUUID().toString();

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO orders(id,asset,owner,side,type,price,quantity,remaining,status,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)"
            )) {
                insert.setString(1, orderId);
                insert.setString(2, id);
                insert.setString(3, player.getUniqueId().toString());
                insert.setString(4, side);
                insert.setString(5, type);
                insert.setLong(6, limitPrice);
                insert.setLong(7, quantity);
                insert.setLong(8, quantity);
                insert.setString(9, "OPEN");
                insert.setLong(10, System.currentTimeMillis());
                insert.executeUpdate();
            }

            // Called before matching, with the full order quantity.
            if (priceEngine != null) {
                priceEngine.applyOrderTrend(id, side, quantity);
            }

            // The company's current share_price is the fallback trade price for MARKET counter
            // orders.
            long filled = match(connection, id, orderId, lastPrice);
            connection.commit();

            return "注文を受付: "
                    + orderId
                    + " / 約定 "
                    + filled
                    + "株";
        } catch (Exception exception) {
            // Any failure, including ArithmeticException from match, undoes the order, the share
            // debit and every fill in this transaction.
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }

            return "注文処理に失敗しました。";
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Fills the new order against open orders on the opposite side. Best price comes first, then
     * oldest. For each counter order it fills the smaller of the two remaining quantities, charges
     * the buyer value plus tax, credits shares, pays the seller, collects tax, reduces the counter
     * order, moves the price and records the trade. After the loop it saves the new order's
     * remaining and the final price, and returns the quantity filled.
     */
    private long match(
            Connection connection,
            String asset,
            String orderId,
            long baseline
    ) throws SQLException {
        long filled = 0;

        String side;
        String orderType;
        long price;
        long remaining;
        String owner;

        try (PreparedStatement incoming = connection.prepareStatement(
                "SELECT side,price,type,remaining,owner FROM orders WHERE id=?"
        )) {
            incoming.setString(1, orderId);

            try (ResultSet rs = incoming.executeQuery()) {
                if (!rs.next()) {
                    return 0;
                }

                side = rs.getString("side");
                orderType = rs.getString("type");
                price = rs.getLong("price");
                remaining = rs.getLong("remaining");
                owner = rs.getString("owner");
            }
        }

        String opposite = side.equals("BUY") ? "SELL" : "BUY";

        String predicate;

        // A MARKET order accepts any price. A LIMIT BUY accepts sells at or below its price, and a
        // LIMIT SELL accepts buys at or above it. Resting MARKET orders always qualify.
        if (orderType.equals("MARKET")) {
            predicate = "1=1";
        } else if (side.equals("BUY")) {
            predicate = "(type='MARKET' OR price<=?)";
        } else {
            predicate = "(type='MARKET' OR price>=?)";
        }

        String sort;

        // A BUY sees the cheapest sells first, with MARKET sells last through the largest long. A
        // SELL sees the highest buys first, with MARKET buys last through 0. Equal keys go by
        // created_at.
        if (side.equals("BUY")) {
            sort = "CASE WHEN type='LIMIT' THEN price ELSE 9223372036854775807 END ASC";
        } else {
            sort = "CASE WHEN type='LIMIT' THEN price ELSE 0 END DESC";
        }

        String sql =
                "SELECT id,price,remaining,owner FROM orders WHERE asset=? AND side=? AND status='OPEN' AND remaining>0 AND "
                        + predicate
                        + " ORDER BY "
                        + sort
                        + ",created_at ASC";

        long lastPrice = baseline;

        try (
                PreparedStatement counterOrders = connection.prepareStatement(sql)
        ) {
            counterOrders.setString(1, asset);
            counterOrders.setString(2, opposite);

            // Parameter 3 exists only in the LIMIT predicates. A MARKET order's predicate has no
            // placeholder.
            if (!orderType.equals("MARKET")) {
                counterOrders.setLong(3, price);
            }

            try (ResultSet rs = counterOrders.executeQuery()) {
                // Stops as soon as the new order is filled or the candidates run out. Skipped
                // candidates do not reduce remaining.
                while (remaining > 0 && rs.next()) {
                    long qty = Math.min(
                            remaining,
                            rs.getLong("remaining")
                    );

                    // The counter order's limit price is used when positive. Resting MARKET orders
                    // carry 0 and trade at lastPrice instead. Example: a MARKET sell with
                    // lastPrice 120 trades at 120.
                    long tradePrice = rs.getLong("price") > 0
                            ? rs.getLong("price")
                            : lastPrice;

                    if (tradePrice < 1) {
                        tradePrice = lastPrice;
                    }

                    // multiplyExact throws ArithmeticException on overflow. That exception ends
                    // matching and reaches placeOrder's rollback.
                    long value = Math.multiplyExact(qty, tradePrice);

                    String other = rs.getString("owner");
                    // The buyer is the new order's owner for a BUY and the counter order's owner
                    // for a SELL. Bukkit.getPlayer finds only online players, so a counter order
                    // owned by an offline buyer is skipped and left untouched.
                    Player buyer =
                            Bukkit.getPlayer(
                                    UUID.fromString(
                                            side.equals("BUY")
                                                    ? owner
                                                    : other
                                    )
                            );

                    if (buyer == null) {
                        continue;
                    }

                    String buyerNation = towny.nationOf(buyer);
                    // The tax comes from the buyer's nation stock rate and is added on top of the
                    // price. Example: value 1,000 at 5% gives tax 50 and a charge of 1,050.
                    double tax = value * taxRate(buyerNation, "stock") / 100.0D;
                    double totalCharge = value + tax;

                    // A buyer who cannot pay skips this counter order, and matching goes on with
                    // the next one.
                    if (!economy.has(buyer, totalCharge)
                            || !economy.withdrawPlayer(buyer, totalCharge)
                            .transactionSuccess()) {
                        continue;
                    }

                    if (!changeHoldingByUuid(
                            buyer.getUniqueId(),
                            asset,
                            "STOCK",
                            qty
                    )) {
                        continue;
                    }

                    // The seller gets value without the tax. The seller is the counter owner for a
                    // BUY and the new order's owner for a SELL, found as an offline player.
                    economy.depositPlayer(
                            Bukkit.getOfflinePlayer(
                                    UUID.fromString(
                                            side.equals("BUY")
                                                    ? other
                                                    : owner
                                    )
                            ),
                            value
                    );

                    collectTax(
                            buyerNation,
                            "stock",
                            buyer.getUniqueId().toString(),
                            value,
                            tax
                    );

                    // Reduces the counter order by qty. The CASE reads the old remaining, so
                    // remaining 10 with qty 10 marks the order FILLED.
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE orders SET remaining=remaining-?,status=CASE WHEN remaining-?=0 THEN 'FILLED' ELSE 'OPEN' END WHERE id=?"
                    )) {
                        update.setLong(1, qty);
                        update.setLong(2, qty);
                        update.setString(3, rs.getString("id"));
                        update.executeUpdate();
                    }

                    remaining -= qty;
                    filled += qty;

                    // lastPrice becomes this trade's price pushed up for a BUY or down for a SELL.
                    // The next MARKET fill and the final company price use it.
                    lastPrice = adjustPrice(
                            lastPrice,
                            side,
                            qty,
                            tradePrice
                    );

                    recordTrade(
                            connection,
                            asset,
                            tradePrice,
                            qty
                    );
                }
            }
        }

        // Saves the new order's remaining once, after the loop. 0 marks it FILLED. Otherwise it
        // stays OPEN in the book.
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE orders SET remaining=?,status=CASE WHEN ?=0 THEN 'FILLED' ELSE 'OPEN' END WHERE id=?"
        )) {
            update.setLong(1, remaining);
            update.setLong(2, remaining);
            update.setString(3, orderId);
            update.executeUpdate();
        }

        // Runs even when nothing was filled. In that case lastPrice still equals the baseline, so
        // the price is rewritten unchanged.
        updatePrice(connection, asset, lastPrice);

        return filled;
    }

    /**
     * Sets the next price from the trade price alone. pressure is qty/10,000, capped at 0.10.
     * Example: qty 500 at 200 gives 0.05, so 210 for a BUY and 190 for a SELL. Qty 2,000 is capped
     * at 0.10. The result is rounded and never below 1.
     */
    private long adjustPrice(
            long old,
            String side,
            long qty,
            long trade
    ) {
        double pressure = Math.min(
                0.10D,
                qty / 10_000.0D
        );

        double next = side.equals("BUY")
                ? trade * (1 + pressure)
                : trade * (1 - pressure);

        return Math.max(1L, Math.round(next));
    }

    /**
     * Writes one trades row per fill, with its price, quantity and time.
     */
    private void recordTrade(
            Connection connection,
            String asset,
            long price,
            long qty
    ) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO trades(asset,price,quantity,executed_at) VALUES(?,?,?,?)"
        )) {
            insert.setString(1, asset);
            insert.setLong(2, price);
            insert.setLong(3, qty);
            insert.setLong(4, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /**
     * Writes the company's share_price. market() later shows this value as the current price.
     */
    private void updatePrice(
            Connection connection,
            String id,
            long price
    ) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE companies SET share_price=? WHERE id=?"
        )) {
            update.setLong(1, price);
            update.setString(2, id);
            update.executeUpdate();
        }
    }

    /**
     * Uses the player's UUID to call changeHoldingByUuid, with the same rules.
     */
    private boolean changeHolding(
            Player player,
            String asset,
            String kind,
            long delta
    ) throws SQLException {
        return changeHoldingByUuid(
                player.getUniqueId(),
                asset,
                kind,
                delta
        );
    }

    /**
     * Same read-check-upsert pattern as changeWallet, keyed by player, asset and kind. It returns
     * false without writing when old + delta would be negative, so a SELL larger than the holding
     * is refused.
     */
    private boolean changeHoldingByUuid(
            UUID player,
            String asset,
            String kind,
            long delta
    ) throws SQLException {
        try (PreparedStatement query = db.connection().prepareStatement(
                "SELECT amount FROM holdings WHERE player=? AND asset=? AND kind=?"
        )) {
            query.setString(1, player.toString());
            query.setString(2, asset);
            query.setString(3, kind);

            try (ResultSet rs = query.executeQuery()) {
                long old = rs.next() ? rs.getLong(1) : 0L;

                if (old + delta < 0) {
                    return false;
                }

                try (PreparedStatement update = db.connection().prepareStatement(
                        """
                        INSERT INTO holdings(player,asset,kind,amount)
                        VALUES(?,?,?,?)
                        ON CONFLICT(player,asset,kind)
                        DO UPDATE SET amount=excluded.amount
                        """
                )) {
                    update.setString(1, player.toString());
                    update.setString(2, asset);
                    update.setString(3, kind);
                    update.setLong(4, old + delta);
                    update.executeUpdate();
                }

                return true;
            }
        }
    }

    /**
     * Lists listed companies by name with their current price and order-book depth. It runs one
     * book query per company. A SQL error returns the lines built so far.
     */
    public List<String> market() {
        List<String> out = new ArrayList<>();

        try (
                Statement statement = db.connection().createStatement();
                ResultSet rs = statement.executeQuery(
                        "SELECT name,share_price FROM companies WHERE listed=1 ORDER BY name"
                )
        ) {
            while (rs.next()) {
                out.add(
                        "株式 "
                                + rs.getString(1)
                                + " / 現在値="
                                + rs.getLong(2)
                                + " / "
                                + book(rs.getString(1))
                );
            }
        } catch (SQLException ignored) {
        }

        return out;
    }

    /**
     * Sums the remaining quantity of OPEN orders on each side for the named company, LIMIT and
     * MARKET alike. A side with no orders shows 0, and a SQL error shows both sides as 0.
     */
    private String book(String name) {
        try (PreparedStatement query = db.connection().prepareStatement(
                "SELECT side,COALESCE(SUM(remaining),0) FROM orders o JOIN companies c ON c.id=o.asset WHERE c.name=? AND o.status='OPEN' GROUP BY side"
        )) {
            query.setString(1, name);

            long buy = 0L;
            long sell = 0L;

            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    if (rs.getString(1).equals("BUY")) {
                        buy = rs.getLong(2);
                    } else {
                        sell = rs.getLong(2);
                    }
                }
            }

            return "買い板=" + buy + " 売り板=" + sell;
        } catch (SQLException exception) {
            return "買い板=0 売り板=0";
        }
    }
}
