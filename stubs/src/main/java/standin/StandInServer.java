// Stand-in for a Paper server: loads one plug-in from its jar (or classes folder) as Paper does,
// hands it the Vault economy and Towny stand-ins, ticks the scheduler 20 times a second on one main
// thread (until the console's freeze line; tick <n> then runs n ticks at once), and runs console
// lines on that thread. It is a console program, not a game server.
package standin;

import com.palmergames.bukkit.towny.TownyAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private final File root;
    private final File pluginFile;
    private final PrintStream out;
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final StandInEconomy economy = new StandInEconomy();
    private final PluginManager pluginManager = new PluginManager(Set.of("Vault", "Towny"));
    private final BukkitScheduler scheduler;
    private final ServicesManager services = new ServicesManager();
    private final ScheduledExecutorService mainThread =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "Server thread"));
    private JavaPlugin plugin;
    private ScheduledFuture<?> clock;
    private boolean frozen;

    public StandInServer(File root, File pluginFile, PrintStream out) {
        this.root = root;
        this.pluginFile = pluginFile;
        this.out = out;
        scheduler = new BukkitScheduler(out);
        Bukkit.setServer(this);
        TownyAPI.reset();
        services.register(Economy.class, economy);
    }

    public static void main(String[] args) throws Exception {
        PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), new File(args[0]), console);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.execute(line);
        }
        server.stop();
    }

    public void start() throws Exception {
        plugin = new PluginClassLoader(pluginFile, getClass().getClassLoader(), this, root).loadPlugin();
        // Paper calls the plug-in's onLoad before onEnable, but here only onEnable is called.
        onMainThread(plugin::onEnable);
        if (!frozen) {
            clock = mainThread.scheduleAtFixedRate(scheduler::tick, 50L, 50L, TimeUnit.MILLISECONDS);
        }
    }

    public void execute(String line) {
        onMainThread(() -> {
            try {
                run(line.trim().split("\\s+"));
            } catch (RuntimeException exception) {
                out.println("error: " + exception);
            }
        });
    }

    public void stop() {
        onMainThread(() -> {
            // Tasks are cancelled before onDisable runs, whereas Paper calls onDisable first and
            // cancels the plug-in's tasks afterwards.
            scheduler.cancelTasks(plugin);
            plugin.onDisable();
        });
        mainThread.shutdownNow();
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException exception) {
            exception.getCause().printStackTrace(out);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void run(String[] words) {
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                StandInPlayer player = players.computeIfAbsent(offlineId(words[1]),
                        id -> new StandInPlayer(words[1], id, out));
                player.setOnline(true);
                out.println(words[1] + " joined: " + player.getUniqueId());
            }
            case "op" -> {
                known(words[1]).setOp(true);
                out.println(words[1] + " is now an operator");
            }
            case "money" -> {
                StandInPlayer player = known(words[1]);
                if (words.length > 2) {
                    economy.depositPlayer(player, Double.parseDouble(words[2]));
                }
                out.println(words[1] + " balance: " + economy.getBalance(player));
            }
            case "nation" -> {
                TownyAPI.getInstance().joinNation(known(words[1]), words[2], words.length > 3 && words[3].equals("king"));
                out.println(words[1] + " is in nation " + words[2]);
            }
            case "freeze" -> {
                frozen = true;
                if (clock != null) {
                    clock.cancel(false);
                }
                out.println("the clock is stopped");
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    scheduler.tick();
                }
                out.println(words[1] + " ticks run");
            }
            case "quit" -> {
                StandInPlayer player = known(words[1]);
                player.closeInventory();
                player.setOnline(false);
                out.println(words[1] + " left");
            }
            default -> playerLine(words);
        }
    }

    private void playerLine(String[] words) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(words[0]);
        if (player == null || words.length < 2) {
            out.println("unknown line, or " + words[0] + " is not online");
        } else if (words[1].startsWith("/")) {
            String label = words[1].substring(1);
            PluginCommand command = plugin.getCommand(label);
            if (command == null) {
                out.println("unknown command: " + label);
            } else {
                command.execute(player, label, Arrays.copyOfRange(words, 2, words.length));
            }
        } else if (words[1].equals("click") && player.view() != null) {
            ClickType click = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase()) : ClickType.LEFT;
            pluginManager.callEvent(new InventoryClickEvent(player.view(), Integer.parseInt(words[2]), click));
        } else {
            out.println(words[0] + " has no open inventory");
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer player = players.get(offlineId(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.isOnline() && player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.get(id);
        // A UUID that never joined gets a new player whose name is the UUID text, while Bukkit's
        // offline player for an unknown UUID may give a null name.
        return player != null ? player : new StandInPlayer(id.toString(), id, out);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The owner argument is dropped here, while in Bukkit the inventory keeps it and getHolder
        // returns it.
        return new Inventory(size, title);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }
}
