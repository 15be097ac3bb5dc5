// Stand-in for the Bukkit API (no registry here serves it): only the members VelneRix calls.
package org.bukkit;

import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static List<World> worlds = List.of();
    private static BukkitScheduler scheduler;

    private Bukkit() {}

    /** Called by the stand-in server when it starts. */
    public static void setServer(List<World> loadedWorlds, BukkitScheduler mainScheduler) {
        worlds = loadedWorlds;
        scheduler = mainScheduler;
    }

    public static List<World> getWorlds() { return worlds; }

    public static World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
}
