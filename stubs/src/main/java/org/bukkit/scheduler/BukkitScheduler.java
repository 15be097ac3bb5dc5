// Stand-in for the Bukkit API's scheduler: one main thread that ticks 20 times a second, and a
// new thread for each asynchronous task.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final Queue<Map.Entry<Long, Runnable>> tasks = new ConcurrentLinkedQueue<>();
    private volatile long tick;

    /** Starts the main thread. */
    public BukkitScheduler() {
        Thread main = new Thread(this::tickLoop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    private void tickLoop() {
        while (true) {
            long now = ++tick;
            List<Runnable> due = new ArrayList<>();
            tasks.removeIf(task -> task.getKey() <= now && due.add(task.getValue()));
            for (Runnable task : due) {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskLater(plugin, task, 0); }

    /**
     * The plugin argument is ignored, so null or a disabled plug-in is accepted, whereas Bukkit
     * rejects both with an exception.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(Map.entry(tick + Math.max(1, delay), task));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { new Thread(task, "Async task").start(); }
}
