// Stand-in for Minecraft's ServerPlayer: a player on the server, with its statistics and its chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(ServerLevel level, BlockPos pos, GameProfile profile) {
        super(level, pos, profile);
    }

    public ServerStatsCounter m_8951_() {
        return stats;
    }

    @Override
    public void m_6278_(Stat<?> stat, int amount) {
        stats.add(stat, amount);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /**
     * Ignores actionBar and prints to the console; Minecraft instead shows it on the player's
     * screen.
     */
    public void m_5661_(Component message, boolean actionBar) {
        m_284548_().m_7654_().sendMessage(m_36316_().getName(), message);
    }
}
