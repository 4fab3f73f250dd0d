/*
 * Drives the FenroTro kill record through console scenarios on a server without FTB Quests. It
 * covers recording a death for every player in range and filling in the vanilla kill statistics
 * the game did not award, handler failures that must not escape, the /fenrotro scan, stats, clear
 * and ftb subcommands with their permission rules, and the repair of vanilla statistics at login
 * after a restart. Each test builds its own Console and reads results from the printed lines, the
 * mod's KillStatsData and the players' vanilla statistics.
 */
package com.fenrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

class ServerJobsTest {

    private static final EntityType<?> ZOMBIE = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "zombie"));
    private static final Stat<?> ZOMBIES_KILLED = Stats.f_12986_.m_12902_(ZOMBIE);
    private static final Stat<?> MOB_KILLS = Stats.f_12988_.m_12902_(Stats.f_12936_);

    @Test
    void aDeathIsRecordedForPlayersInRangeWithTheVanillaStatsTheGameDidNotGive() throws Exception {
        Console c = new Console();
        // p2 stands about 224 blocks away (200 across, 100 deep) and still counts as in range,
        // while far, at 272, does not. The game itself gives p1 a zombie kill and a mob kill for
        // mob 1, but gives p2 only the mob kill for mob 2, through its kill credit, because that
        // death has no source entity. The mod must bring both players to 2 of each.
        c.run("join p1 0 64 0", "join p2 -200 64 100", "join far 272 64 0",
                "summon zombie 0 64 0", "summon zombie 0 64 0", "kill 1 p1", "hurt 2 p2", "kill 2");
        for (String player : new String[] {"p1", "p2"}) {
            assertEquals(Map.of("minecraft:zombie", 2), c.data().getKills(c.uuid(player)));
            assertEquals(2, c.vanilla(player, ZOMBIES_KILLED));
            assertEquals(2, c.vanilla(player, MOB_KILLS));
        }
        assertTrue(c.data().getKills(c.uuid("far")).isEmpty());
        assertEquals(0, c.vanilla("far", MOB_KILLS));

        ServerPlayer p1 = c.server.player("p1");
        // Neither of these deaths adds to p1's total of 2. The first is p1's own death. The second
        // is a zombie in a Level built here rather than the server's level, with p1 as its source.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(p1, new DamageSource(null)));
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new Mob(ZOMBIE, new Level(true), new BlockPos(0, 64, 0)), new DamageSource(p1)));
        assertEquals(2, c.data().getTotalKills(c.uuid("p1")));
    }

    @Test
    void failuresInTheDeathAndLoginHandlersNeverReachTheGame() throws Exception {
        new Console();
        // A mob with a null level and a player with a null level reach the death and login
        // handlers; the test passes as long as posting throws nothing.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new Mob(ZOMBIE, null, new BlockPos(0, 0, 0)), new DamageSource(null)));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(
                new ServerPlayer(null, new BlockPos(0, 0, 0), new GameProfile(UUID.randomUUID(), "ghost"))));
    }

    @Test
    void scanListsLiveMobsInRangeMostFirstThenById() throws Exception {
        Console c = new Console();
        // With no mobs near p1, the scan prints no YELLOW total line.
        assertFalse(c.run("join p1 0 64 0", "p1 /fenrotro").contains("YELLOW"));
        // Mob 6, the third zombie, dies before the scan, and the skeleton is 300 blocks out. The
        // live mobs in range are therefore two zombies, a cow and a spider. The zombies lead by
        // count, and the cow and the spider, one each, follow in id order, cow before spider. The
        // total reads 3 kinds and 4 mobs.
        String out = c.run("summon spider 5 64 5", "summon zombie 1 64 1", "summon cow 9 64 9", "summon zombie 2 64 2",
                "summon skeleton 300 64 0", "summon zombie 3 64 3", "kill 6", "p1 /fenrotro");
        String zombies = "[p1] AQUA:   entity.minecraft.zombie x 2";
        String cows = "[p1] AQUA:   entity.minecraft.cow x 1";
        String spiders = "[p1] AQUA:   entity.minecraft.spider x 1";
        assertTrue(out.indexOf(zombies) >= 0 && out.indexOf(zombies) < out.indexOf(cows) && out.indexOf(cows) < out.indexOf(spiders), out);
        assertFalse(out.contains("entity.minecraft.skeleton"), out);
        assertTrue(out.contains("[p1] YELLOW: 合计：3 种生物，共 4 只"), out);
        assertTrue(out.contains("[p1] DARK_GRAY: FTB Quests 兼容：" + FTBQuestsCompat.describeStatus()), out);
    }

    @Test
    void statsShowTheRecordBesideTheVanillaCounts() throws Exception {
        Console c = new Console();
        assertTrue(c.run("join p1 0 64 0", "p1 /fenrotro stats").contains("[p1] GRAY: 还没有击杀记录。"));
        // Two kills the game never saw are written straight into the record: a zombie with no
        // matching vanilla count, and an id of no registered entity type.
        c.data().recordDeath(c.uuid("p1"), "minecraft:zombie");
        c.data().recordDeath(c.uuid("p1"), "gone:beast");
        String out = c.run("summon cow 0 64 0", "kill 1 p1", "p1 /fenrotro stats");
        // AQUA marks an entry whose vanilla count matches (the cow, 1 and 1). RED marks one that
        // differs (the zombie, 1 against 0) or whose type no longer exists.
        assertTrue(out.contains("[p1] AQUA:   entity.minecraft.cow x 1（原版统计 x 1）"), out);
        assertTrue(out.contains("[p1] RED:   entity.minecraft.zombie x 1（原版统计 x 0）"), out);
        assertTrue(out.contains("[p1] RED:   gone:beast x 1（原版统计：该生物已不存在"), out);
        assertTrue(out.contains("[p1] YELLOW: 合计击杀：3 次"), out);
        // The vanilla mob-kill total holds only the real cow kill, 1, against the record's 3, so
        // it is 2 short.
        assertTrue(out.contains("[p1] RED: 原版统计「生物击杀总数」：1 次（比模组记录少 2 次"), out);
        // From the console there is no player, so the command stops with the source's
        // player-required error.
        assertEquals("A player is required to run this command here\n", c.run("/fenrotro stats"));
    }

    @Test
    void clearDeletesOwnRecordAndClearAllNeedsLevelTwo() throws Exception {
        Console c = new Console();
        c.run("join p1 0 64 0", "join p2 0 64 0", "summon cow 0 64 0", "kill 1 p1");
        // p1's single cow kill is removed, while p2, also in range of that kill, keeps its own
        // record.
        assertTrue(c.run("p1 /fenrotro clear").contains("[p1] GREEN: FenroTro：已删除 p1 在本模组内的击杀记录（共 1 次）"));
        assertTrue(c.data().getKills(c.uuid("p1")).isEmpty());
        assertEquals(1, c.data().getTotalKills(c.uuid("p2")));
        // A second clear finds nothing to delete and answers in GRAY.
        assertTrue(c.run("p1 /fenrotro clear").contains("[p1] GRAY: "));

        // At level 0, p1 cannot see the clear all node, so the line reads as an unknown command
        // and p2's record is untouched.
        assertTrue(c.run("p1 /fenrotro clear all").startsWith("Unknown or incomplete command"));
        assertEquals(1, c.data().getTotalKills(c.uuid("p2")));
        // After op, p1 runs at level 4, and clear all removes p2's one remaining kill.
        assertTrue(c.run("op p1", "p1 /fenrotro clear all").contains("[p1] GREEN: FenroTro：已删除所有玩家在本模组内的击杀记录（共 1 次）"));
        assertEquals(0, c.data().getTotalKills(c.uuid("p2")));
    }

    @Test
    void ftbSwitchIsStoredAndStatusSaysNotInstalled() throws Exception {
        Console c = new Console();
        c.run("join p1 0 64 0");
        // The ftb node is hidden from a player who is not an op, so p1's attempt is unknown and
        // the switch stays on.
        assertTrue(c.run("p1 /fenrotro ftb off").startsWith("Unknown or incomplete command"));
        assertTrue(c.data().isFtbSyncEnabled());
        // From the console, off answers in GRAY and on in YELLOW, and each call changes the stored
        // switch.
        assertTrue(c.run("/fenrotro ftb off").startsWith("[Server] GRAY: "));
        assertFalse(c.data().isFtbSyncEnabled());
        assertTrue(c.run("/fenrotro ftb on").startsWith("[Server] YELLOW: "));
        assertTrue(c.data().isFtbSyncEnabled());
        assertEquals(FTBQuestsCompat.Status.NOT_INSTALLED, FTBQuestsCompat.currentStatus());
        assertEquals("[Server] GRAY: FenroTro FTB 同步：" + FTBQuestsCompat.describeStatus() + "\n", c.run("/fenrotro ftb status"));
    }

    @Test
    void restartKeepsRecordAndSwitchAndLoginRepairsVanillaStats() throws Exception {
        Console c = new Console();
        // p1's two zombie kills are recorded, and the game also counts them.
        c.run("join p1 0 64 0", "summon zombie 0 64 0", "summon zombie 0 64 0", "kill 1 p1", "kill 2 p1", "/fenrotro ftb off");
        // The restart drops players and their vanilla statistics but keeps saved data. At login
        // the 2 recorded kills are written back into p1's statistics with a GRAY notice, while p2,
        // who has no record, gets no message.
        String out = c.run("restart", "join p1 0 64 0", "join p2 0 64 0");
        assertTrue(out.contains("[p1] GRAY: FenroTro：已把 2 条历史击杀记录补写进原版统计信息"), out);
        assertFalse(out.contains("[p2]"), out);
        assertEquals(2, c.data().getTotalKills(c.uuid("p1")));
        assertFalse(c.data().isFtbSyncEnabled());
        assertEquals(2, c.vanilla("p1", ZOMBIES_KILLED));
        assertEquals(2, c.vanilla("p1", MOB_KILLS));

        // After clear, the record is empty while vanilla still holds 2. The new kill gives vanilla
        // its third and the record 1.
        c.run("p1 /fenrotro clear", "summon zombie 0 64 0", "kill 3 p1");
        // The record's one zombie is below vanilla's 3, so nothing is missing: syncQuietly writes
        // nothing, returns 0, and does not lower the statistic.
        assertEquals(0, VanillaStatsRepair.syncQuietly(c.server.player("p1")));
        assertEquals(3, c.vanilla("p1", ZOMBIES_KILLED));
    }
}
