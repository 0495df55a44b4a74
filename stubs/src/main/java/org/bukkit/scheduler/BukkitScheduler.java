// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: repeating tasks run on the main thread,
// one tick() a server tick; a task's exception is printed to the server's console.
package org.bukkit.scheduler;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    private long currentTick;

    public BukkitScheduler(PrintStream out) {
        this.out = out;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(task);
        return task;
    }

    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.next <= currentTick) {
                task.next += task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException exception) {
                    exception.printStackTrace(out);
                }
            }
        }
    }

    /**
     * The plugin argument is ignored and every scheduled task is dropped, whereas Bukkit cancels
     * only the tasks of the given plug-in.
     */
    public void cancelTasks(Plugin plugin) {
        tasks.clear();
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }
}
