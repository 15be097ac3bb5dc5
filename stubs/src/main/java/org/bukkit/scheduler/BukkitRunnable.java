// Stand-in for the Bukkit API's BukkitRunnable: a repeating main-thread task until cancel().
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private volatile boolean cancelled;

    /**
     * Bukkit throws if the task was never scheduled; here it only sets the flag.
     */
    public void cancel() { cancelled = true; }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                if (cancelled) return;
                BukkitRunnable.this.run();
                if (!cancelled) Bukkit.getScheduler().runTaskLater(plugin, this, period);
            }
        }, delay);
    }
}
