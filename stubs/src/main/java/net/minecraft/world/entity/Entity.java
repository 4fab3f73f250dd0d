// Stand-in for Minecraft's Entity: its level, type, block position, UUID, and whether it is removed.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Entity {

    private final EntityType<?> type;
    private final Level level;
    private final BlockPos pos;
    private final UUID uuid;
    private boolean removed;

    public Entity(EntityType<?> type, Level level, BlockPos pos, UUID uuid) {
        this.type = type;
        this.level = level;
        this.pos = pos;
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public BlockPos m_20183_() {
        return pos;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    /**
     * Only marks it removed; unlike Minecraft, the entity stays in its level's entity list.
     */
    public void discard() {
        removed = true;
    }
}
