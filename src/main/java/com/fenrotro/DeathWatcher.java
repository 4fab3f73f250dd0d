/*
 * Records mob deaths for every player standing near the victim. onLivingDeath wraps handleDeath so
 * that errors are only logged. handleDeath checks the victim and level, finds the chunk square
 * around the death, and for each player inside it writes a kill into the shared KillStatsData and
 * calls VanillaStatsBridge. It then passes the collected players to FTBQuestsCompat when that
 * layer reports itself enabled. getStats is also used by FenroTroCommand, so both read and write
 * the same data object.
 */
package com.fenrotro;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 监听生物死亡：以死亡位置所在区块为中心、{@link FenroTroMod#RADIUS_CHUNKS} 个区块半径的正方形范围内的
 * 所有玩家，都在独立的 {@link KillStatsData} 中按实体类型记录一次击杀，并通过 {@link VanillaStatsBridge}
 * 计入原版统计。若启用了 FTB Quests 兼容（见 {@link FTBQuestsCompat}），还会把本次击杀交给它处理。
 *
 * <p>处理过程中的任何异常都只记日志，不会上浮干扰游戏本身。
 */
public final class DeathWatcher {

    private static final Logger LOGGER = LogManager.getLogger("FenroTro");

    private DeathWatcher() {
    }

    /**
     * Registered on the Forge event bus by FenroTroMod; catching Throwable keeps errors from
     * handleDeath, including Errors, inside this listener.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            handleDeath(event);
        } catch (Throwable t) {
            // 本模组内部任何未预料的问题都不允许干扰游戏，只记日志。
            LOGGER.warn("FenroTro：处理一次生物死亡的统计记录时出错（已跳过本次记录，不影响游戏）", t);
        }
    }

    private static void handleDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof Mob)) return; // 只统计 Mob，不含玩家等

        // When level.m_5776_() is true nothing is recorded; otherwise the level is cast to
        // ServerLevel.
        Level level = victim.m_9236_();
        if (level.m_5776_()) return;
        ServerLevel serverLevel = (ServerLevel) level;

        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        // A victim whose type has no registry key is skipped entirely, with no stats and no FTB
        // call.
        if (typeKey == null) return;
        String mobTypeId = typeKey.toString();

        ChunkPos center = new ChunkPos(victim.m_20183_());

        DamageSource damageSource = event.getSource();
        Entity killer = damageSource.m_7639_();               // 真实击杀者，可为 null（环境/自然死亡等）
        LivingEntity creditedPlayer = victim.m_21232_();      // 击杀署名，可为 null

        // 确定本次击杀归属的玩家，以及他是作为真实击杀者还是击杀署名获得的。
        ServerPlayer attributedPlayer = attributedPlayer(killer, creditedPlayer);
        // Both flags can be true at once when the real killer is also the kill-credit entity; when
        // neither is a ServerPlayer, both are false.
        boolean awardedAsKiller = attributedPlayer != null && attributedPlayer == killer;
        boolean awardedAsCredit = attributedPlayer != null && attributedPlayer == creditedPlayer;
        boolean ftbEnabled = FTBQuestsCompat.isEnabled();

        // 收集范围内本次被记录的玩家，供 FTB Quests 兼容层统一处理。
        List<ServerPlayer> creditedPlayers = new ArrayList<>();

        // Fetched lazily, so a death with no player in range never touches the saved data.
        KillStatsData stats = null;
        // Iterates over a copy, so changes to the level's player list made by calls inside the
        // loop cannot disturb the iteration.
        for (ServerPlayer player : new ArrayList<>(serverLevel.m_6907_())) {
            ChunkPos playerChunk = new ChunkPos(player.m_20183_());
            // Square test on both chunk coordinates: with radius 16 and the death in chunk (0,0),
            // a player in chunk (16,-16) is counted but one in (17,0) is not.
            if (Math.abs(playerChunk.f_45578_ - center.f_45578_) <= FenroTroMod.RADIUS_CHUNKS
                    && Math.abs(playerChunk.f_45579_ - center.f_45579_) <= FenroTroMod.RADIUS_CHUNKS) {
                if (stats == null) stats = getStats(serverLevel);
                stats.recordDeath(player.m_20148_().toString(), mobTypeId);
                // Every in-range player gets the death stat, but the killer/credit flags can only
                // be true for the one attributed player.
                VanillaStatsBridge.awardDeathStats(player, victim.m_6095_(),
                        awardedAsKiller && player == attributedPlayer,
                        awardedAsCredit && player == attributedPlayer);
                creditedPlayers.add(player);
            }
        }

        // FTB Quests 同步：仅在兼容层启用且范围内有玩家时进行。
        if (ftbEnabled && !creditedPlayers.isEmpty()) {
            // Only a real killing ServerPlayer is passed on; a player known only through kill
            // credit gives null here.
            ServerPlayer nativeKiller = (killer instanceof ServerPlayer k) ? k : null;
            FTBQuestsCompat.creditDeathToFTB(victim, creditedPlayers, nativeKiller);
        }
    }

    /**
     * 决定本次击杀「应该算到谁头上」：真实击杀者是玩家就归他；否则击杀署名是玩家就归他；都不是则为 null。
     */
    private static ServerPlayer attributedPlayer(Entity killer, LivingEntity killCredit) {
        // The real killer takes priority, so a player killer wins over a different player holding
        // kill credit.
        if (killer instanceof ServerPlayer pk) return pk;
        if (killCredit instanceof ServerPlayer p) return p;
        return null;
    }

    /**
     * The level argument only supplies the server; the data always comes from server.m_129783_()'s
     * storage under KillStatsData.NAME, so deaths in any level share one object.
     */
    static KillStatsData getStats(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        return server.m_129783_().m_8895_()
                .m_164861_(KillStatsData::load, KillStatsData::new, KillStatsData.NAME);
    }
}
