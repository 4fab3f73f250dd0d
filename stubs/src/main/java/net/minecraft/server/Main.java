// Stand-in for the Forge dedicated server: loads the mods named on its command line as Forge does, starts
// a world, and turns console lines into the game events and commands that the mods listen to.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import dev.ftb.mods.ftbquests.FTBQuestsEventHandler;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.KillTask;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

public final class Main {

    private final PrintStream console;
    private final Map<String, CompoundTag> savedData = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<Integer, Mob> mobs = new HashMap<>();
    private int nextMob = 1;
    private MinecraftServer server;
    private CommandDispatcher<CommandSourceStack> dispatcher;

    public static void main(String[] args) throws Exception {
        PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(console);
        Main main = new Main(args, console);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) main.handle(line);
    }

    /** Arguments: the @Mod classes to load, and --ftbquests=VERSION to install the FTB Quests stand-in. */
    public Main(String[] args, PrintStream console) throws ReflectiveOperationException, IOException {
        this.console = console;
        for (String arg : args) {
            if (arg.startsWith("--ftbquests=")) installFtbQuests(arg.substring("--ftbquests=".length()));
            else loadMod(Class.forName(arg));
        }
        startWorld();
    }

    /** FTB Quests counts a player's kill on every death, itself. */
    private static void installFtbQuests(String version) {
        if (ModList.get().isLoaded("ftbquests")) return;
        ModList.get().add(new ModContainer("ftbquests", version));
        MinecraftForge.EVENT_BUS.addListener((LivingDeathEvent event) ->
                FTBQuestsEventHandler.INSTANCE.playerKill(event.getEntity(), event.getSource()));
    }

    /** As Forge: the @Mod id must be declared in a mods.toml; the class is constructed once per process. */
    private static void loadMod(Class<?> modClass) throws ReflectiveOperationException, IOException {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        if (!declaredInModsToml(mod.value())) {
            throw new IllegalStateException("No META-INF/mods.toml declares modId \"" + mod.value() + "\"");
        }
        if (ModList.get().isLoaded(mod.value())) return;
        ModList.get().add(new ModContainer(mod.value(), "0"));
        modClass.getConstructor().newInstance();
    }

    private static boolean declaredInModsToml(String modId) throws IOException {
        Pattern declaration = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"");
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                if (declaration.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8)).find()) return true;
            }
        }
        return false;
    }

    private void startWorld() {
        server = new MinecraftServer(savedData, console);
        if (ModList.get().isLoaded("ftbquests") && ServerQuestFile.INSTANCE == null) ServerQuestFile.INSTANCE = new ServerQuestFile();
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Runs one console line; a bad line gets a one-line error. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].isEmpty() || words[0].startsWith("#")) return;
            // Only a line that opens with a slash reaches the dispatcher here, unlike the game's
            // console, which runs a command typed with or without the slash.
            if (words[0].startsWith("/")) {
                dispatcher.execute(line.trim().substring(1), new CommandSourceStack("Server", level(), new Vec3(0, 0, 0), null, 4));
                return;
            }
            if (words.length > 1 && words[1].startsWith("/")) {
                ServerPlayer player = player(words[0]);
                // The player's command source sits at the corner of its block here, while the game
                // uses the player's exact position.
                BlockPos pos = player.m_20183_();
                dispatcher.execute(line.trim().substring(words[0].length()).trim().substring(1), new CommandSourceStack(
                        words[0], level(), new Vec3(pos.getX(), pos.getY(), pos.getZ()), player, ops.contains(words[0]) ? 4 : 0));
                return;
            }
            switch (words[0]) {
                case "join" -> join(words[1], blockPos(words, 2));
                case "op" -> ops.add(words[1]);
                case "summon" -> summon(words[1], blockPos(words, 2));
                case "hurt" -> mob(words[1]).hurtBy(player(words[2]));
                case "kill" -> kill(words[1], words.length > 2 ? player(words[2]) : null);
                case "tick" -> {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
                }
                case "restart" -> restart();
                case "ftbquests" -> ftbQuests(words);
                default -> throw new IllegalArgumentException("unknown console line");
            }
        } catch (CommandSyntaxException e) {
            console.println(e.getMessage());
        } catch (Exception e) {
            console.println("error in \"" + line.trim() + "\": " + e);
        }
    }

    public ServerLevel level() {
        return server.m_129783_();
    }

    public ServerPlayer player(String name) {
        return online(name).orElseThrow(() -> new IllegalArgumentException("no player " + name + " online"));
    }

    private Optional<ServerPlayer> online(String name) {
        return level().m_6907_().stream().filter(player -> player.m_36316_().getName().equals(name)).findFirst();
    }

    private Mob mob(String number) {
        Mob mob = mobs.get(Integer.parseInt(number));
        if (mob == null) throw new IllegalArgumentException("no mob " + number);
        return mob;
    }

    private static BlockPos blockPos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void join(String name, BlockPos pos) {
        if (online(name).isPresent()) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(level(), pos, new GameProfile(id, name));
        level().players.add(player);
        level().entities.add(player);
        console.println(name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void summon(String typeId, BlockPos pos) {
        ResourceLocation id = ResourceLocation.m_135820_(typeId);
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) throw new IllegalArgumentException("no entity type " + typeId);
        Mob mob = new Mob(type, level(), pos);
        int number = nextMob++;
        mobs.put(number, mob);
        level().entities.add(mob);
        console.println("mob " + number + ": " + id);
    }

    /** The death event, then what the game does after it: the vanilla kill stats, and the mob is gone. */
    private void kill(String number, ServerPlayer killer) {
        Mob mob = mob(number);
        DamageSource source = new DamageSource(null);
        if (killer != null) {
            source = level().m_269111_().m_269075_(killer);
            mob.hurtBy(killer);
        }
        mob.die();
        // The result of the event is not checked here, so a canceled LivingDeathEvent still leads
        // to the stats and the removal that follow; in Forge, canceling it stops the death.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(mob, source));
        if (source.m_7639_() instanceof ServerPlayer player) player.m_36246_(Stats.f_12986_.m_12902_(mob.m_6095_()));
        if (mob.m_21232_() instanceof ServerPlayer player) player.m_36220_(Stats.f_12936_);
        mob.discard();
        level().entities.remove(mob);
        mobs.values().remove(mob);
        console.println("mob " + number + " died");
    }

    /** quest ID TYPE COUNT [after ID2] | team NAME OWNER | progress NAME */
    private void ftbQuests(String[] words) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null) throw new IllegalStateException("FTB Quests is not installed");
        switch (words[1]) {
            case "quest" -> {
                Quest dependency = words.length > 6 ? file.getQuests().get(words[6]) : null;
                if (words.length > 6 && dependency == null) throw new IllegalArgumentException("no quest " + words[6]);
                Quest quest = new Quest(words[2], dependency);
                new KillTask(quest, ResourceLocation.m_135820_(words[3]), Long.parseLong(words[4]));
                file.getQuests().put(words[2], quest);
            }
            case "team" -> file.joinTeam(player(words[2]), player(words[3]));
            case "progress" -> {
                TeamData team = file.getOrCreateTeamData(player(words[2]));
                for (KillTask task : file.collect(KillTask.class)) {
                    console.println(task.getQuest().getId() + " " + task.getEntity() + " " + team.getProgress(task) + "/" + task.getMaxProgress());
                }
            }
            default -> throw new IllegalArgumentException("unknown ftbquests line");
        }
    }

    /** Saves the world's data and starts a new world on it; players and their vanilla statistics are gone. */
    private void restart() {
        // Player statistics are kept only in memory here, unlike the game, which saves each
        // player's statistics with the world.
        level().m_8895_().save();
        mobs.clear();
        startWorld();
        console.println("server restarted");
    }
}
