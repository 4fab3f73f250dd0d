/*
 * With FTB Quests at 2101.1.0, the mod reports VERSION_MISMATCH and names that version. A kill by
 * p1 then reaches quests only through FTB Quests' own handler, so p3 nearby, on a team of its own,
 * stays at 0/3.
 */
package com.fenrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** FTB Quests installed outside 2001.x. */
class FtbQuestsVersionMismatchTest {

    @Test
    void anotherVersionFamilyIsRefusedAndNothingIsPushed() throws Exception {
        Console c = new Console("--ftbquests=2101.1.0");
        assertEquals(FTBQuestsCompat.Status.VERSION_MISMATCH, FTBQuestsCompat.currentStatus());
        assertTrue(c.run("/fenrotro ftb status").contains("2101.1.0"));
        String out = c.run("ftbquests quest q1 zombie 3", "join p1 0 64 0", "join p3 20 64 0",
                "summon zombie 0 64 0", "kill 1 p1", "tick", "ftbquests progress p3");
        assertTrue(out.endsWith("q1 minecraft:zombie 0/3\n"), out);
    }
}
