// Stand-in for the Bukkit API's Material: the few materials the stand-in world has.
package org.bukkit;

public enum Material {
    AIR(false), BEDROCK(true), STONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), WATER(false);

    private final boolean occluding;

    Material(boolean occluding) { this.occluding = occluding; }

    public boolean isAir() { return this == AIR; }
    public boolean isOccluding() { return occluding; }
}
