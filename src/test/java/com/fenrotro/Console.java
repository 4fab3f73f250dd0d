/*
 * Each Console builds its own server with FenroTroMod as the first argument and captures
 * everything the server prints in an in-memory buffer. run() feeds console lines and returns only
 * their output. data(), uuid() and vanilla() read the mod's KillStatsData for the server's level,
 * a player's UUID, and one of a player's vanilla statistics.
 */
package com.fenrotro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.stats.Stat;

/** The stand-in server with FenroTro loaded, fed console lines as a server owner types them. */
final class Console {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Main server;

    Console(String... options) throws Exception {
        String[] args = Stream.concat(Stream.of(FenroTroMod.class.getName()), Stream.of(options)).toArray(String[]::new);
        server = new Main(args, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** What the server printed for these lines. */
    String run(String... lines) {
        // The buffer is reset first, so each call returns only what its own lines printed, not the
        // output of earlier calls or of server start.
        output.reset();
        for (String line : lines) server.handle(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    KillStatsData data() {
        return DeathWatcher.getStats(server.level());
    }

    String uuid(String player) {
        return server.player(player).m_20148_().toString();
    }

    int vanilla(String player, Stat<?> stat) {
        return server.player(player).m_8951_().m_13015_(stat);
    }
}
