/*
 * Mod entry point. The constructor subscribes five static handlers to the Forge event bus, and
 * RADIUS_CHUNKS sets the chunk square used by both kill recording and the scan command.
 */
package com.fenrotro;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(FenroTroMod.MOD_ID)
public final class FenroTroMod {

    public static final String MOD_ID = "fenrotro";

    /** 统计半径（区块数），范围为以中心区块为准的正方形。 */
    public static final int RADIUS_CHUNKS = 16;

    public FenroTroMod() {
        MinecraftForge.EVENT_BUS.addListener(DeathWatcher::onLivingDeath);
        MinecraftForge.EVENT_BUS.addListener(FenroTroCommand::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(VanillaStatsRepair::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(FTBQuestsCompat::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(FTBQuestsCompat::onServerTick);
    }
}
