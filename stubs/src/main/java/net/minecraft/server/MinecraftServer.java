// Stand-in for Minecraft's MinecraftServer: one overworld, and the console that shows every message sent.
package net.minecraft.server;

import java.io.PrintStream;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {

    private final ServerLevel overworld;
    private final PrintStream console;

    public MinecraftServer(Map<String, CompoundTag> savedData, PrintStream console) {
        this.console = console;
        this.overworld = new ServerLevel(this, new DimensionDataStorage(savedData));
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    /** Shows a message, as its recipient would see it, as one console line. */
    public void sendMessage(String recipient, Component message) {
        console.println("[" + recipient + "] " + message.color() + ": " + message.getString());
    }
}
