/*
 * Wires the plug-in together when it is enabled. It opens the SQLite store, builds MarketService
 * with the Vault economy and the Towny hook, links a PriceEngine to it, and hands the services to
 * the /tm command and the menu listener. Two repeating scheduler tasks then drive the price ticks
 * and the due auto-dividends, and the web console starts last. Disabling stops the console before
 * closing the database, which is the reverse of the setup order.
 */
package jp.quavevex.townymarket;

import java.io.IOException;
import java.sql.SQLException;

import jp.quavevex.townymarket.command.MarketCommand;
import jp.quavevex.townymarket.gui.MarketGui;
import jp.quavevex.townymarket.service.CorporateOperations;
import jp.quavevex.townymarket.service.FinanceFeatures;
import jp.quavevex.townymarket.service.FundsLedger;
import jp.quavevex.townymarket.service.MarketService;
import jp.quavevex.townymarket.service.PriceEngine;
import jp.quavevex.townymarket.storage.Database;
import jp.quavevex.townymarket.towny.TownyHook;
import jp.quavevex.townymarket.web.WebConsoleServer;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class TownyMarketPlugin extends JavaPlugin {
    private Database database;
    private WebConsoleServer webConsole;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        try {
            database = new Database(this);
        } catch (SQLException | IOException exception) {
            // Rethrowing unchecked ends onEnable here, so no service is ever built without a
            // database; the database field stays null, which is why onDisable checks it.
            throw new IllegalStateException("TownyMarket database could not be opened", exception);
        }

        // Without an economy plug-in MarketService gets null and refuses the jobs that take money.
        RegisteredServiceProvider<Economy> economy = getServer().getServicesManager().getRegistration(Economy.class);
        MarketService market = new MarketService(database, economy == null ? null : economy.getProvider(), new TownyHook(this));
        PriceEngine prices = new PriceEngine(database);
        // The engine is attached here, before the command and the tick tasks are registered below,
        // so no command or tick can reach the market without it.
        market.attachPriceEngine(prices);
        FinanceFeatures finance = new FinanceFeatures(database, market);
        MarketGui gui = new MarketGui(this, market);
        // The menu only receives inventory click events once it is registered as a listener.
        getServer().getPluginManager().registerEvents(gui, this);
        getCommand("tm").setExecutor(new MarketCommand(market, finance, new CorporateOperations(database), new FundsLedger(database), gui));

        // PriceEngine counts ticks itself and writes prices back every 20 of them.
        getServer().getScheduler().runTaskTimer(this, prices::tick, 1L, 1L);
        // Checks for due automatic dividends every 20 ticks, starting 20 ticks after enable.
        getServer().getScheduler().runTaskTimer(this, finance::runDueAutoDividends, 20L, 20L);

        // Starts last, so every service it is given already exists.
        webConsole = new WebConsoleServer(this, database, market, finance);
        webConsole.start();
    }

    @Override
    public void onDisable() {
        // Either field can still be null if enabling stopped part way, for example when the
        // database failed to open.
        if (webConsole != null) {
            webConsole.stop();
        }

        if (database != null) {
            database.close();
        }
    }
}
