package com.fenrotro;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.apache.logging.log4j.LogManager;

/**
 * 玩家登录时把 FenroTro 的历史击杀记录补写进原版统计。
 */
public final class VanillaStatsRepair {

    private VanillaStatsRepair() {
    }

    /** 安全补写：统计接口异常不应阻断玩家登录。 */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Catches Throwable so that any failure while syncing is logged and never propagates out
        // of the login handler.
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            int adjusted = syncQuietly(player);
            // The count is the larger of the kills added to the per-type stats and to the mob-kill
            // total, each record being one kill in both, and the message is only sent when
            // something changed.
            if (adjusted > 0) {
                player.m_5661_(Component.m_237113_("FenroTro：已把 " + adjusted
                        + " 条历史击杀记录补写进原版统计信息").m_130940_(ChatFormatting.GRAY), false);
            }
        } catch (Throwable t) {
            LogManager.getLogger("FenroTro").warn(
                "FenroTro：登录时补写原版统计失败（不影响进服与后续记录）", t);
        }
    }

    /**
     * Unlike the login handler, this does not catch failures.
     */
    public static int syncQuietly(ServerPlayer player) {
        return VanillaStatsBridge.syncPlayer(player,
            DeathWatcher.getStats(player.m_284548_()));
    }
}
