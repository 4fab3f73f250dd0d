// Stand-in for Minecraft's Stats: entity killed by type, custom stats, and the mob-kills id.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class Stats {

    public static final StatType<EntityType<?>> f_12986_ = new StatType<>();
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    public static final ResourceLocation f_12936_ = new ResourceLocation("minecraft", "mob_kills");
}
