// Stand-in for Minecraft's Player: a living entity with a game profile that can be given statistics.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Player extends LivingEntity {

    private final GameProfile profile;

    public Player(Level level, BlockPos pos, GameProfile profile) {
        super(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "player")), level, pos, profile.getId());
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public void m_36246_(Stat<?> stat) {
        m_6278_(stat, 1);
    }

    public void m_36220_(ResourceLocation customStat) {
        m_36246_(Stats.f_12988_.m_12902_(customStat));
    }

    /** Only a player on the server keeps statistics. */
    public void m_6278_(Stat<?> stat, int amount) {
    }
}
