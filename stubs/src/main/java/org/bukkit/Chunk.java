// Stand-in for the Bukkit API's Chunk.
package org.bukkit;

public final class Chunk {
    private final int x, z;

    Chunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * The three flags are ignored here, unlike Bukkit, where they decide whether heights and
     * biomes are captured.
     */
    public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemperature) {
        return new ChunkSnapshot(x, z);
    }
}
