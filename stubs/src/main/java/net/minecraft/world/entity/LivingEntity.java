// Stand-in for Minecraft's LivingEntity: an entity that can die, and who gets the credit for its kill.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {

    private LivingEntity killCredit;
    private boolean dead;

    public LivingEntity(EntityType<?> type, Level level, BlockPos pos, UUID uuid) {
        super(type, level, pos, uuid);
    }

    /** The entity that last hurt this one. */
    public void hurtBy(LivingEntity attacker) {
        killCredit = attacker;
    }

    public LivingEntity m_21232_() {
        return killCredit;
    }

    public void die() {
        dead = true;
    }

    public boolean m_21224_() {
        return dead;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !dead;
    }
}
