// Stand-in for the Bukkit API's World: blocks are computed from their coordinates, not stored.
// Land with low hills around spawn, ocean (water over sand) from x = 512 on; chunks within 64
// chunks of 0,0 are generated, none beyond.
package org.bukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class World {
    public enum Environment { NORMAL, NETHER }

    private final String name;
    private final Environment environment;
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0, surface(0, 0) + 1, 0); }

    public boolean isChunkGenerated(int x, int z) { return Math.abs(x) <= 64 && Math.abs(z) <= 64; }
    public boolean isChunkLoaded(int x, int z) { return loaded.contains(key(x, z)); }

    public boolean loadChunk(int x, int z, boolean generate) {
        if (!generate && !isChunkGenerated(x, z)) return false;
        loaded.add(key(x, z));
        return true;
    }

    public boolean unloadChunkRequest(int x, int z) { return loaded.remove(key(x, z)); }
    public Chunk getChunkAt(int x, int z) { return new Chunk(x, z); }

    private static long key(int x, int z) { return (long) x << 32 | (z & 0xffffffffL); }

    static boolean ocean(int x) { return x >= 512; }

    /** The highest non-air block of a column: water over the ocean, grass on land. */
    static int surface(int x, int z) {
        return ocean(x) ? 62 : 64 + (int) Math.round(3 * Math.sin(x / 13.0) + 3 * Math.cos(z / 17.0));
    }

    static Material blockAt(int x, int y, int z) {
        int top = surface(x, z);
        if (y == -64) return Material.BEDROCK;
        if (y > top) return Material.AIR;
        if (ocean(x)) return y > 50 ? Material.WATER : y > 46 ? Material.SAND : Material.STONE;
        return y == top ? Material.GRASS_BLOCK : y > top - 4 ? Material.DIRT : Material.STONE;
    }
}
