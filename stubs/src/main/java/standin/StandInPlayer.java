// Stand-in for a player connected to a Paper server: what the player would see in chat and in
// chest menus is printed as "[name] text".
package standin;

import java.io.PrintStream;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInPlayer implements Player {
    private final String name;
    private final UUID id;
    private final PrintStream out;
    private volatile boolean online;
    private volatile boolean op;
    private InventoryView view;

    public StandInPlayer(String name, UUID id, PrintStream out) {
        this.name = name;
        this.id = id;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    InventoryView view() {
        return view;
    }

    @Override
    public void sendMessage(Component message) {
        out.println("[" + name + "] " + plain(message));
    }

    /**
     * Any open view is replaced without a close line; Paper closes the previous inventory first
     * and fires its close event.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(this, inventory);
        out.println("[" + name + "] open: " + plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                StringBuilder line = new StringBuilder("[" + name + "]   " + slot + ": ");
                line.append(plain(item.getItemMeta().displayName()));
                for (Component lore : item.getItemMeta().lore()) {
                    line.append(" | ").append(plain(lore));
                }
                out.println(line);
            }
        }
        return view;
    }

    /**
     * Only a line is printed; no close event is fired, unlike Paper.
     */
    @Override
    public void closeInventory() {
        if (view != null) {
            out.println("[" + name + "] close: " + plain(view.title()));
            view = null;
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
