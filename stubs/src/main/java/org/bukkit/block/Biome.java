// Stand-in for the Bukkit API's Biome: the biomes of the stand-in world.
package org.bukkit.block;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, OCEAN;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase()); }
}
