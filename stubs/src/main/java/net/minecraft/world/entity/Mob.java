// Stand-in for Minecraft's Mob: a living entity that is no player.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {

    public Mob(EntityType<?> type, Level level, BlockPos pos) {
        super(type, level, pos, UUID.randomUUID());
    }
}
