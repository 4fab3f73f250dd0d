/*
 * Exercises KillStatsData through a DimensionDataStorage backed by a plain map. Saving into that
 * map and loading a new storage from it shows what the record keeps: counts per player by entity
 * id, totals, and the FTB sync switch, along with what the clear calls return.
 */
package com.fenrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.DimensionDataStorage;

class KillStatsDataTest {

    private static KillStatsData load(DimensionDataStorage storage) {
        return storage.m_164861_(KillStatsData::load, KillStatsData::new, KillStatsData.NAME);
    }

    @Test
    void countsClearsAndSurvivesASave() {
        Map<String, CompoundTag> saved = new HashMap<>();
        DimensionDataStorage storage = new DimensionDataStorage(saved);
        KillStatsData data = load(storage);
        data.recordDeath("a", "minecraft:zombie");
        data.recordDeath("a", "minecraft:zombie");
        data.recordDeath("a", "minecraft:cow");
        data.recordDeath("b", "minecraft:zombie");
        assertEquals(Map.of("minecraft:zombie", 2, "minecraft:cow", 1), data.getKills("a"));
        assertEquals(3, data.getTotalKills("a"));
        // The switch is turned off before the save, so the reload proves it is written and not
        // just defaulted.
        data.setFtbSyncEnabled(false);
        storage.save();

        KillStatsData reloaded = load(new DimensionDataStorage(saved));
        assertEquals(3, reloaded.getTotalKills("a"));
        assertFalse(reloaded.isFtbSyncEnabled());
        // clearKills returns the number of kills it removed: 3 the first time, then 0 once a's
        // record is empty.
        assertEquals(3, reloaded.clearKills("a"));
        assertTrue(reloaded.getKills("a").isEmpty());
        assertEquals(0, reloaded.clearKills("a"));
        assertEquals(1, reloaded.getTotalKills("b"));
        reloaded.recordDeath("c", "minecraft:spider");
        // After a is cleared, b and c hold one kill each, so 2 comes back, and a second call finds
        // nothing.
        assertEquals(2, reloaded.clearAllKills());
        assertEquals(0, reloaded.getTotalKills("b"));
        assertEquals(0, reloaded.clearAllKills());
    }

    @Test
    void aSaveWithoutTheSwitchLoadsItAsOn() {
        assertTrue(KillStatsData.load(new CompoundTag()).isFtbSyncEnabled());
    }
}
