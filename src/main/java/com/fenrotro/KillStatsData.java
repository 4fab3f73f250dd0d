/*
 * Keeps, as world saved data, a kill count per player UUID string and entity type id, plus an FTB
 * Quests sync flag that defaults to on. load rebuilds both from the "kills" compound and the
 * "ftbSync" key, and m_7176_ writes them back in the same layout. recordDeath adds kills, the
 * clear methods remove them, and the read methods sum them with negatives counted as zero. Each
 * mutator that changes something calls m_77762_ so the change gets saved.
 */
package com.fenrotro;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 统计数据库：玩家 UUID → (实体类型注册名 → 死亡次数)。
 * 以 Minecraft 原生 SavedData 存盘，随存档持久化。
 */
public class KillStatsData extends SavedData {

    public static final String NAME = "fenrotro_stats";

    /**
     * Outer key is the player UUID string and inner key the entity type id; recordDeath creates
     * inner maps lazily, so a player with no kills has no entry.
     */
    private final Map<String, Map<String, Integer>> killsByPlayer = new HashMap<>();
    /**
     * FTB Quests 击杀同步开关，随存档数据保存；默认开启。
     */
    private boolean ftbSyncEnabled = true;

    public static KillStatsData load(CompoundTag tag) {
        KillStatsData data = new KillStatsData();
        CompoundTag players = tag.m_128469_("kills");
        for (String uuid : players.m_128431_()) {
            CompoundTag perMob = players.m_128469_(uuid);
            Map<String, Integer> map = new HashMap<>();
            for (String id : perMob.m_128431_()) {
                map.put(id, perMob.m_128451_(id));
            }
            data.killsByPlayer.put(uuid, map);
        }
        // Only an explicit key overrides the default, so saves lacking "ftbSync" keep sync
        // enabled.
        if (tag.m_128441_("ftbSync")) {
            data.ftbSyncEnabled = tag.m_128471_("ftbSync");
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<String, Map<String, Integer>> playerEntry : killsByPlayer.entrySet()) {
            CompoundTag perMob = new CompoundTag();
            for (Map.Entry<String, Integer> mobEntry : playerEntry.getValue().entrySet()) {
                perMob.m_128405_(mobEntry.getKey(), mobEntry.getValue());
            }
            players.m_128365_(playerEntry.getKey(), perMob);
        }
        tag.m_128365_("kills", players);
        tag.m_128379_("ftbSync", ftbSyncEnabled);
        return tag;
    }

    /** 记录一次击杀，并标记脏以便落盘。 */
    public void recordDeath(String playerUuid, String entityTypeId) {
        // The first kill of a type inserts 1 and later ones add 1, so two zombie deaths give
        // "minecraft:zombie" → 2.
        killsByPlayer.computeIfAbsent(playerUuid, k -> new HashMap<>()).merge(entityTypeId, 1, Integer::sum);
        m_77762_();
    }

    public Map<String, Integer> getKills(String playerUuid) {
        // Returns a read-only view of the live map rather than a copy, so later recordDeath calls
        // show through it; unknown players get an empty map.
        return Collections.unmodifiableMap(killsByPlayer.getOrDefault(playerUuid, Collections.emptyMap()));
    }

    /** 玩家累计击杀总数（各实体死亡次数求和；负值按 0 计）。 */
    public int getTotalKills(String playerUuid) {
        int total = 0;
        // For {zombie: 3, skeleton: -2} the total is 3, since the negative count adds 0.
        for (int n : getKills(playerUuid).values()) total += Math.max(0, n);
        return total;
    }

    /**
     * 清零某玩家的全部击杀记录。
     * @return 被清掉的击杀总数；本就无记录时返回 0（不打脏，避免无谓落盘）。
     */
    public int clearKills(String playerUuid) {
        Map<String, Integer> removed = killsByPlayer.remove(playerUuid);
        // Null means the player had no entry; in either case nothing changed, so the data is not
        // marked dirty.
        if (removed == null || removed.isEmpty()) return 0;
        int total = 0;
        for (int n : removed.values()) total += Math.max(0, n);
        m_77762_();
        return total;
    }

    /**
     * 全服清零：清空全部玩家的击杀记录。
     * @return 被清掉的击杀总数；库本就为空时返回 0（不打脏，避免无谓落盘）。
     */
    public int clearAllKills() {
        if (killsByPlayer.isEmpty()) return 0;
        int total = 0;
        for (Map<String, Integer> perPlayer : killsByPlayer.values()) {
            for (int n : perPlayer.values()) total += Math.max(0, n);
        }
        // Clears only after the total has been summed, so the return value reflects what was
        // removed.
        killsByPlayer.clear();
        m_77762_();
        return total;
    }

    /**
     * FTB Quests 击杀同步开关是否开启；默认开启。
     */
    public boolean isFtbSyncEnabled() {
        return ftbSyncEnabled;
    }

    /** 设置「FTB Quests 击杀同步」开关，变更即打脏落盘。 */
    public void setFtbSyncEnabled(boolean enabled) {
        this.ftbSyncEnabled = enabled;
        m_77762_();
    }
}
