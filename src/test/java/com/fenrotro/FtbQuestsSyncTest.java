/*
 * Runs FenroTro with FTB Quests at a matching 2001.x version and checks how deaths feed quest kill
 * tasks: the status shown at start, each team in range credited once per death, the stored on/off
 * switch across a restart, and the caps per tick and on waiting deaths. The mod's credit is read
 * only after a tick line, so each scenario kills and then ticks before it reads progress.
 */
package com.fenrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** FTB Quests 2001.4.13 installed. Its quest file lives for the whole process: each test has its own quests. */
class FtbQuestsSyncTest {

    @Test
    void theCheckAtServerStartEnablesRouteB() throws Exception {
        Console c = new Console("--ftbquests=2001.4.13");
        assertEquals(FTBQuestsCompat.Status.ENABLED, FTBQuestsCompat.currentStatus());
        assertTrue(FTBQuestsCompat.describeStatus().contains("\u8def\u7ebfB"));
        assertEquals("[Server] GREEN: FenroTro FTB 同步：" + FTBQuestsCompat.describeStatus() + "\n", c.run("/fenrotro ftb status"));
        assertTrue(c.run("summon cow 0 64 0", "/fenrotro").contains("[Server] GREEN: FTB Quests 兼容：" + FTBQuestsCompat.describeStatus()));
    }

    @Test
    void eachTeamInRangeIsCreditedOnceAndTheKillersTeamOnlyByFtbQuests() throws Exception {
        Console c = new Console("--ftbquests=2001.4.13");
        // p2 joins p1's team, and p4 stands 272 blocks away, out of range. FTB Quests' own handler
        // counts p1's kill at once for the p1/p2 team, so the mod must credit only p3's team.
        // Every player in range then shows a1 at 1/3, not 2/3.
        c.run("ftbquests quest a1 zombie 3", "ftbquests quest a2 zombie 1", "ftbquests quest a3 zombie 3",
                "ftbquests quest a4 zombie 5 after a3", "join p1 0 64 0", "join p2 10 64 0", "join p3 20 64 0",
                "join p4 272 64 0", "ftbquests team p2 p1", "summon zombie 0 64 0", "kill 1 p1");
        String before = FTBQuestsCompat.describeStatus();
        c.run("tick");
        // The status text changes across the tick, which shows the waiting death was handled on
        // the tick.
        assertNotEquals(before, FTBQuestsCompat.describeStatus());
        for (String player : new String[] {"p1", "p2", "p3"}) {
            String progress = c.run("ftbquests progress " + player);
            // a4 stays at 0/5 because the quest it depends on, a3, is only at 1/3.
            assertTrue(progress.contains("a1 minecraft:zombie 1/3\n") && progress.contains("a4 minecraft:zombie 0/5\n"), player + progress);
        }
        assertTrue(c.run("ftbquests progress p4").contains("a1 minecraft:zombie 0/3\n"));

        // Mob 2 dies with no killer, so FTB Quests' handler skips it and the mod credits every
        // team in range. p3 reaches a1 2/3, a2 holds at its max of 1/1, and a4 stays locked with
        // a3 at 2/3.
        String progress = c.run("summon zombie 0 64 0", "kill 2", "tick", "ftbquests progress p3");
        assertTrue(progress.contains("a1 minecraft:zombie 2/3\n") && progress.contains("a2 minecraft:zombie 1/1\n")
                && progress.contains("a4 minecraft:zombie 0/5\n"), progress);
    }

    @Test
    void theSwitchStopsTheSyncAndHoldsAfterARestart() throws Exception {
        Console c = new Console("--ftbquests=2001.4.13");
        // The kill has no player, so any credit could only come from the mod; with the switch off,
        // b1 stays at 0/9.
        c.run("ftbquests quest b1 zombie 9", "join p3 20 64 0", "/fenrotro ftb off", "summon zombie 0 64 0", "kill 1", "tick");
        assertTrue(c.run("ftbquests progress p3").contains("b1 minecraft:zombie 0/9\n"));
        // The restart keeps saved data but drops the players, so p3 joins again; the switch, saved
        // as off, still blocks kill 2.
        c.run("restart", "join p3 20 64 0", "summon zombie 0 64 0", "kill 2", "tick");
        assertFalse(FTBQuestsCompat.isEnabled());
        assertTrue(c.run("ftbquests progress p3").contains("b1 minecraft:zombie 0/9\n"));
        c.run("/fenrotro ftb on", "summon zombie 0 64 0", "kill 3", "tick");
        assertTrue(c.run("ftbquests progress p3").contains("b1 minecraft:zombie 1/9\n"));
    }

    @Test
    void atMost32DeathsATickAnd256Waiting() throws Exception {
        Console c = new Console("--ftbquests=2001.4.13");
        c.run("ftbquests quest c1 zombie 1000", "join p5 0 64 0");
        for (int i = 1; i <= 300; i++) c.run("summon zombie 0 64 0", "kill " + i);
        // 300 deaths are waiting before the first tick, and that tick handles 32 of them.
        assertTrue(c.run("tick", "ftbquests progress p5").contains("c1 minecraft:zombie 32/1000\n"));
        for (int i = 0; i < 10; i++) c.run("tick");
        // Eleven ticks could handle 352 deaths, yet progress stops at 256, so only 256 of the 300
        // deaths were ever kept waiting.
        assertTrue(c.run("ftbquests progress p5").contains("c1 minecraft:zombie 256/1000\n"));
    }
}
