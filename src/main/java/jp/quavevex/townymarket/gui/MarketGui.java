/*
 * Builds the market plugin's chest menus and handles clicks inside them. open shows the main menu.
 * Its buttons lead to the stock, company, crypto and tax sub-menus, which are all built with the
 * same button helper. The click handler knows which menu it is in only by the plain-text title. It
 * cancels clicks in the menu area. It then rebuilds another menu, sends a command hint in chat, or
 * calls MarketService to change tax, mine or stake. No menu state is kept between clicks, so each
 * reopen rebuilds its items from current service data.
 */
package jp.quavevex.townymarket.gui;

import java.util.Arrays;
import java.util.Set;

import jp.quavevex.townymarket.service.MarketService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class MarketGui implements Listener {
    private final JavaPlugin plugin;
    private final MarketService service;
    /**
     * These title strings are the only way click recognises a menu, so changing one changes which
     * open inventories are handled.
     */
    private static final String MAIN = "TownyMarket";
    private static final String STOCK = "株式市場";
    private static final String COMPANY = "企業経営";
    private static final String CRYPTO = "暗号資産";
    private static final String TAX = "国別税率設定";

    public MarketGui(JavaPlugin plugin, MarketService service) {
        this.plugin = plugin;
        this.service = service;
    }

    public void open(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text(MAIN, NamedTextColor.DARK_GREEN));
        button(inv, 10, Material.GOLD_INGOT, STOCK, "注文板、現在値、買い／売り注文");
        button(inv, 12, Material.BOOK, COMPANY, "企業作成、上場、配当金配布");
        button(inv, 14, Material.AMETHYST_SHARD, CRYPTO, "作成、マイニング、ステーキング");
        button(inv, 16, Material.EMERALD, "外資", "国王向け外資発行");
        button(inv, 22, Material.LECTERN, TAX, "国王専用。外資・株・暗号資産");
        p.openInventory(inv);
    }

    private void stocks(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, Component.text(STOCK, NamedTextColor.GOLD));
        button(inv, 49, Material.ARROW, "戻る", "TownyMarketへ戻る");
        // Entries fill slots 0 to 44 in order. The 45-slot cap keeps them off the bottom row,
        // which holds the paper at 46 and the back arrow at 49. With 50 market lines, only the
        // first 45 appear.
        int slot = 0;
        for (String line : service.market()) {
            if (slot >= 45) break;
            button(inv, slot++, Material.GOLD_NUGGET, line, "左クリック: 注文コマンドを表示");
        }
        // The newline becomes two separate lore lines in button.
        button(inv, 46, Material.PAPER, "注文コマンド", "/tm order BUY <企業名> LIMIT <数量> <価格>\n/tm order SELL <企業名> MARKET <数量>");
        p.openInventory(inv);
    }

    private void companies(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text(COMPANY, NamedTextColor.BLUE));
        button(inv, 10, Material.CHEST, "企業を作成", "/tm company <名前> <株数> <株価>");
        button(inv, 12, Material.DIAMOND, "企業を上場", "/tm list <企業名> / 手数料50000");
        button(inv, 14, Material.WRITABLE_BOOK, "経営情報", "企業の株式と注文板は株式市場で確認");
        button(inv, 15, Material.GOLD_INGOT, "配当を配布", "/tm dividend <企業名> <総額>");
        button(inv, 16, Material.ARROW, "戻る", "TownyMarketへ戻る");
        p.openInventory(inv);
    }

    private void crypto(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, Component.text(CRYPTO, NamedTextColor.LIGHT_PURPLE));
        button(inv, 49, Material.ARROW, "戻る", "TownyMarketへ戻る");
        int slot = 0;
        for (String line : service.cryptoList()) {
            if (slot >= 45) break;
            button(inv, slot++, Material.AMETHYST_SHARD, line, "左クリック: マイニング\n右クリック: 1枚ステーキング\nShift右クリック: ステーキング解除");
        }
        button(inv, 46, Material.NETHER_STAR, "作成", "/tm crypto <名前> <記号> <供給量> <開始値>\n手数料10000");
        p.openInventory(inv);
    }

    private void tax(Player p) {
        // The permission check runs on every call, including the refresh after each tax
        // adjustment. A player who is not allowed gets the menu closed and a red message instead.
        if (!service.canManageTax(p)) {
            p.closeInventory();
            p.sendMessage(Component.text("国別税率設定はTowny国王専用です。", NamedTextColor.RED));
            return;
        }
        Inventory inv = Bukkit.createInventory(null, 27, Component.text(TAX, NamedTextColor.RED));
        button(inv, 10, Material.EMERALD, "外資税率", "左クリック:+1% 右クリック:-1%");
        button(inv, 12, Material.GOLD_INGOT, "株式税率", "左クリック:+1% 右クリック:-1%");
        button(inv, 14, Material.AMETHYST_SHARD, "暗号資産税率", "左クリック:+1% 右クリック:-1%");
        button(inv, 16, Material.PAPER, "現在の税率", "/tm taxinfo");
        button(inv, 22, Material.ARROW, "戻る", "TownyMarketへ戻る");
        p.openInventory(inv);
    }

    private void button(Inventory i, int slot, Material m, String name, String lore) {
        ItemStack x = new ItemStack(m);
        ItemMeta meta = x.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GREEN));
        // Each newline-separated part becomes one gray lore line, so a lore without a newline
        // gives a single line.
        meta.lore(Arrays.stream(lore.split("\\n")).map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
        x.setItemMeta(meta);
        i.setItem(slot, x);
    }

    @EventHandler
    public void click(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        String title = Plain.text(e.getView().title());
        // Titles are Components, so they are compared as plain text with colour dropped.
        if (!Set.of(MAIN, STOCK, COMPANY, CRYPTO, TAX).contains(title)) return;
        // Clicks outside the top inventory return before cancellation. These include the player's
        // own inventory and negative raw slots for clicks outside the window, so they proceed
        // normally.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        e.setCancelled(true);
        int slot = e.getRawSlot();

        if (title.equals(MAIN)) {
            // These slot numbers must match the button positions set in open.
            if (slot == 10) stocks(p);
            else if (slot == 12) companies(p);
            else if (slot == 14) crypto(p);
            else if (slot == 16) { p.closeInventory(); p.sendMessage(Component.text("外資発行: /tm foreign <記号> <供給量> <価格>", NamedTextColor.YELLOW)); }
            else if (slot == 22) tax(p);
            return;
        }
        // Both 54-slot menus put their back arrow at slot 49.
        if ((title.equals(STOCK) || title.equals(CRYPTO)) && slot == 49) {
            open(p);
            return;
        }
        if (title.equals(COMPANY)) {
            if (slot == 16) {
                open(p);
                return;
            }
            // Every other company-menu slot closes the menu, even the info button at 14 and empty
            // slots, which send no message.
            p.closeInventory();
            if (slot == 10) p.sendMessage(Component.text("企業作成: /tm company <名前> <株数> <株価> [説明]", NamedTextColor.YELLOW));
            else if (slot == 12) p.sendMessage(Component.text("企業上場: /tm list <企業名>（手数料50000）", NamedTextColor.YELLOW));
            else if (slot == 15) p.sendMessage(Component.text("配当配布: /tm dividend <企業名> <総額>", NamedTextColor.YELLOW));
            return;
        }
        if (title.equals(TAX)) {
            if (slot == 22) {
                open(p);
                return;
            }
            if (slot == 10 || slot == 12 || slot == 14) {
                // The slot maps to the tax type string passed to MarketService: 10 is foreign, 12
                // is stock, 14 is crypto.
                String type = slot == 10 ? "foreign" : slot == 12 ? "stock" : "crypto";
                // A left click, including shift-left, raises the rate by 1. Any other click, such
                // as right or middle, lowers it by 1.
                double delta = e.isLeftClick() ? 1.0 : -1.0;
                p.sendMessage(Component.text(service.adjustTax(p, type, delta), NamedTextColor.YELLOW));
                // Reopening rebuilds the menu and repeats the permission check.
                tax(p);
            }
            return;
        }
        if (title.equals(STOCK) && slot < 45 && e.getCurrentItem() != null) {
            String text = Plain.text(e.getCurrentItem().getItemMeta().displayName());
            // The symbol is taken from the button's display name. A name starting with "株式 " loses
            // those three characters, and the part before " / " is kept: "株式 ABC / 120" gives
            // "ABC". A name without that prefix is used whole.
            String symbol = text.startsWith("株式 ") ? text.substring(3).split(" / ")[0] : text;
            p.closeInventory();
            p.sendMessage(Component.text("注文例: /tm order BUY " + symbol + " LIMIT <数量> <価格> または /tm order SELL " + symbol + " MARKET <数量>", NamedTextColor.YELLOW));
        } else if (title.equals(CRYPTO) && slot == 46) {
            p.closeInventory();
            p.sendMessage(Component.text("暗号資産作成: /tm crypto <名前> <記号> <供給量> <開始値>（手数料10000）", NamedTextColor.YELLOW));
        } else if (title.equals(CRYPTO) && slot < 45 && e.getCurrentItem() != null) {
            String symbol = Plain.text(e.getCurrentItem().getItemMeta().displayName()).split(" / ")[0];
            // Shift-right is checked first, because a shift-right click is also a right click and
            // would otherwise stake. Shift-right unstakes, plain right stakes one unit, and any
            // other click mines.
            String result = e.isShiftClick() && e.isRightClick() ? service.unstake(p, symbol) : e.isRightClick() ? service.stake(p, symbol, 1L) : service.mine(p, symbol);
            p.sendMessage(Component.text(result, NamedTextColor.YELLOW));
            p.closeInventory();
        }
    }

    /**
     * Turns a Component into its unstyled text, for both title matching and reading button names.
     */
    private static final class Plain {
        static String text(Component c) {
            return PlainTextComponentSerializer.plainText().serialize(c);
        }
    }
}
