// Stand-in for Minecraft's DamageSources: the damage sources a level makes.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {

    /** A player's attack. */
    public DamageSource m_269075_(Player player) {
        return new DamageSource(player);
    }
}
