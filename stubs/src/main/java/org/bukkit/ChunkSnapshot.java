// Stand-in for the Bukkit API's ChunkSnapshot: local x and z (0..15) within the chunk.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public final class ChunkSnapshot {
    private final int baseX, baseZ;

    ChunkSnapshot(int chunkX, int chunkZ) {
        baseX = chunkX * 16;
        baseZ = chunkZ * 16;
    }

    public int getHighestBlockYAt(int x, int z) { return World.surface(baseX + x, baseZ + z); }
    public Material getBlockType(int x, int y, int z) { return World.blockAt(baseX + x, y, baseZ + z); }

    public BlockData getBlockData(int x, int y, int z) {
        Material type = getBlockType(x, y, z);
        return () -> NamespacedKey.minecraft(type.name().toLowerCase()).toString();
    }

    /**
     * Depends on x alone here; in Bukkit the biome can vary with y and z.
     */
    public Biome getBiome(int x, int y, int z) { return World.ocean(baseX + x) ? Biome.OCEAN : Biome.PLAINS; }
}
