/*
 * Raises a player's vanilla kill statistics to the counts stored in KillStatsData without ever
 * lowering them. syncPlayer reads the player's record map by UUID string, resolves each id through
 * the Forge entity registry and lets raiseTo add only the shortfall per type, then does the same
 * for the summed total. awardDeathStats handles a single death, skipping any stat its caller flags
 * as already awarded so the kill is not counted twice.
 */
package com.fenrotro;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 把 FenroTro 记录的击杀补写进原版统计。
 *
 * 重复调用不会降低统计：只在记录值高于当前统计时补上差额。
 */
final class VanillaStatsBridge {
    private VanillaStatsBridge() {
    }

    static void awardDeathStats(ServerPlayer player, EntityType<?> type,
                                boolean typeStatAlreadyAwarded,
                                boolean mobKillsAlreadyAwarded) {
        if (!typeStatAlreadyAwarded) {
            player.m_36246_(Stats.f_12986_.m_12902_(type));
        }
        if (!mobKillsAlreadyAwarded) {
            player.m_36220_(Stats.f_12936_);
        }
    }

    static int syncPlayer(ServerPlayer player, KillStatsData data) {
        Map<String, Integer> kills = data.getKills(player.m_20148_().toString());
        if (kills.isEmpty()) return 0;

        int adjusted = 0;
        for (Map.Entry<String, Integer> entry : kills.entrySet()) {
            // Negative or zero records add nothing and are skipped.
            int recorded = Math.max(0, entry.getValue());
            if (recorded <= 0) continue;

            EntityType<?> type = entityTypeOf(entry.getKey());
            // Ids that do not resolve are skipped here but still count in the total.
            if (type == null) continue;

            adjusted += raiseTo(player, Stats.f_12986_.m_12902_(type), recorded);
        }

        int recordedTotal = data.getTotalKills(player.m_20148_().toString());
        // Takes the larger of the two, not the sum, because both raises describe the same kills:
        // per-type raises of 3 + 2 and a total raise of 4 return 5.
        adjusted = Math.max(adjusted, raiseTo(player, Stats.f_12988_.m_12902_(Stats.f_12936_), recordedTotal));
        return adjusted;
    }

    private static int raiseTo(ServerPlayer player, Stat<?> stat, int target) {
        int current = player.m_8951_().m_13015_(stat);
        // Current 7 and target 10 adds 3; a target at or below the current value adds nothing.
        if (target <= current) return 0;

        int delta = target - current;
        player.m_6278_(stat, delta);
        return delta;
    }

    private static EntityType<?> entityTypeOf(String entityTypeId) {
        ResourceLocation id = ResourceLocation.m_135820_(entityTypeId);
        return id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }
}
