/*
 * Builds the /fenrotro command tree and its handlers. scan counts live mobs in the same chunk
 * square that DeathWatcher uses. The stats and clear handlers read or change the KillStatsData
 * returned by DeathWatcher.getStats, keyed by the same player-id string that DeathWatcher records
 * under. showKillStats also compares each count with the player's vanilla stats. The ftb handlers
 * change the runtime switch in FTBQuestsCompat and persist it in KillStatsData. Each handler
 * returns a count that Brigadier uses as the command result.
 */
package com.fenrotro;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 命令：
 * <ul>
 *   <li>{@code /fenrotro} —— 以执行者坐标为中心 {@link FenroTroMod#RADIUS_CHUNKS} 个区块半径，列出该范围内的生物种类与数量。</li>
 *   <li>{@code /fenrotro stats} —— 列出本模组独立统计的「<b>你个人的</b>击杀」记录（按实体类型），并与原版统计对比。</li>
 *   <li>{@code /fenrotro clear} —— 仅删除<b>你在本模组内独立保存的击杀记录</b>；已计入 FTB 任务进度和原版统计的数据不受影响。</li>
 *   <li>{@code /fenrotro clear all} —— 2 级权限，删除<b>全体玩家</b>的模组击杀记录。</li>
 *   <li>{@code /fenrotro ftb on|off|status} —— 2 级权限开关 FTB Quests 击杀同步（写入世界存档），或查看其状态。</li>
 * </ul>
 */
public final class FenroTroCommand {

    private static final Logger LOGGER = LogManager.getLogger("FenroTro");

    private FenroTroCommand() {
    }

    /**
     * Forge listener registered in FenroTroMod; it just hands the dispatcher to register.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is required only on "clear all", "ftb on" and "ftb off". The bare
        // command, "stats", "clear" and "ftb status" have no requirement. "all" is nested under
        // "clear", so plain "clear" only ever clears the caller's own records.
        dispatcher.register(Commands.m_82127_("fenrotro")
                .executes(FenroTroCommand::scan)
                .then(Commands.m_82127_("stats").executes(FenroTroCommand::showKillStats))
                .then(Commands.m_82127_("clear")
                        .executes(FenroTroCommand::clearKillStats)
                        .then(Commands.m_82127_("all")
                                .requires(src -> src.m_6761_(2))
                                .executes(FenroTroCommand::clearAllKillStats)))
                .then(Commands.m_82127_("ftb")
                        .then(Commands.m_82127_("on").requires(src -> src.m_6761_(2)).executes(ctx -> toggleFTBSync(ctx, true)))
                        .then(Commands.m_82127_("off").requires(src -> src.m_6761_(2)).executes(ctx -> toggleFTBSync(ctx, false)))
                        .then(Commands.m_82127_("status").executes(FenroTroCommand::showFTBStatus)))
        );
    }

    /** {@code /fenrotro}：扫描以执行者坐标为中心的区块范围，列出生物种类 + 数量（探测功能）。 */
    private static int scan(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        // The source's exact position is turned into a block position and then a chunk, so the
        // centre is the chunk containing the executor.
        ChunkPos center = new ChunkPos(BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_));
        int radius = FenroTroMod.RADIUS_CHUNKS;

        Map<EntityType<?>, Integer> counts = new HashMap<>();
        int total = 0;
        // Walks every entity of the level and counts only Mob instances for which m_6084_() is
        // true and which pass the square test. The counts are grouped by EntityType.
        for (Entity e : level.m_8583_()) {
            if (e instanceof Mob mob && mob.m_6084_() && withinChunks(center, mob, radius)) {
                counts.merge(mob.m_6095_(), 1, Integer::sum);
                total++;
            }
        }

        src.m_288197_(() -> Component.m_237113_("FenroTro 探测结果：以玩家坐标为中心 "
                + radius + " 区块内的生物").m_130940_(ChatFormatting.GOLD), false);

        if (counts.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("范围内没有找到生物。")
                    .m_130940_(ChatFormatting.GRAY), false);
            // An empty scan returns 0 before the status lines, so the FTB hint appears only when
            // mobs were found.
            return 0;
        }

        List<Map.Entry<EntityType<?>, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Sorted by count, highest first, then by registry-key string. For example, skeleton 7,
        // zombie 5 and cow 5 list as skeleton, cow, zombie. String.valueOf turns a missing key
        // into "null" instead of throwing.
        entries.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue(), a.getValue());
            if (byCount != 0) return byCount;
            return String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(a.getKey()))
                    .compareTo(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(b.getKey())));
        });

        for (Map.Entry<EntityType<?>, Integer> entry : entries) {
            Component name = Component.m_237115_(entry.getKey().m_20675_());
            int n = entry.getValue();
            // The message suppliers are lambdas, so they may capture only effectively final
            // locals; that is why n, kinds and totalLive are separate copies of changing values.
            src.m_288197_(() -> Component.m_237113_("  ").m_7220_(name)
                    .m_7220_(Component.m_237113_(" x " + n))
                    .m_130940_(ChatFormatting.AQUA), false);
        }
        int kinds = entries.size();
        int totalLive = total;
        src.m_288197_(() -> Component.m_237113_("合计：" + kinds + " 种生物，共 " + totalLive + " 只")
                .m_130940_(ChatFormatting.YELLOW), false);

        // 给出 FTB Quests 兼容层当前状态提示，方便服主判断任务进度是否会被同步推进。
        boolean ftbEnabled = FTBQuestsCompat.isEnabled();
        // The colour follows isEnabled() at the time of the command: green when active, dark grey
        // otherwise.
        src.m_288197_(() -> Component.m_237113_("FTB Quests 兼容：" + FTBQuestsCompat.describeStatus()).m_130940_(
                ftbEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY), false);
        // Returns the number of mobs, not the number of types.
        return total;
    }

    /** {@code /fenrotro stats}：查看执行者本人在本模组里独立统计的击杀（按实体类型）。 */
    private static int showKillStats(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // When m_81375_() throws CommandSyntaxException, the method passes it on to Brigadier
        // unhandled.
        ServerPlayer player = src.m_81375_();
        KillStatsData stats = DeathWatcher.getStats(src.m_81372_());
        // The key must match the string DeathWatcher passes to recordDeath, or this lookup finds
        // nothing.
        Map<String, Integer> kills = stats.getKills(player.m_20148_().toString());
        String name = player.m_36316_().getName();

        src.m_288197_(() -> Component.m_237113_("FenroTro 击杀记录（" + name + "）")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), false);

        if (kills.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("还没有击杀记录。")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }

        List<Map.Entry<String, Integer>> entries = new ArrayList<>(kills.entrySet());
        // Count descending, then type id ascending, so ties always list in a stable alphabetical
        // order.
        entries.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue(), a.getValue());
            if (byCount != 0) return byCount;
            return a.getKey().compareTo(b.getKey());
        });

        int total = 0;
        for (Map.Entry<String, Integer> entry : entries) {
            String typeId = entry.getKey();
            Component typeName = displayNameFor(typeId);
            int n = entry.getValue();
            total += n;
            // A result of -1 means the stored id no longer resolves to a registered entity type.
            int vanilla = vanillaKillCount(player, typeId);
            Component suffix;
            if (vanilla < 0) {
                // 该注册名已无法对应到实体类型，原版统计没有对应键可读；明确标注。
                suffix = Component.m_237113_(" x " + n + "（原版统计：该生物已不存在，无法对应）");
            } else {
                suffix = Component.m_237113_(" x " + n + "（原版统计 x " + vanilla + "）");
            }
            // 原版统计少于本模组记录时用红色标出。
            ChatFormatting color = (vanilla >= n) ? ChatFormatting.AQUA : ChatFormatting.RED;
            src.m_288197_(() -> Component.m_237113_("  ").m_7220_(typeName).m_7220_(suffix)
                    .m_130940_(color), false);
        }
        int totalKills = total;
        src.m_288197_(() -> Component.m_237113_("合计击杀：" + totalKills + " 次")
                .m_130940_(ChatFormatting.YELLOW), false);

        // 对比本模组的合计与原版里的「生物击杀总数」。
        int vanillaTotal = player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12936_));
        String totalNote = vanillaTotal >= totalKills
                ? "（已包含模组记录）"
                : "（比模组记录少 " + (totalKills - vanillaTotal) + " 次，" + "下次进入世界时会自动补齐）";
        src.m_288197_(() -> Component.m_237113_("原版统计「生物击杀总数」：" + vanillaTotal + " 次" + totalNote)
                .m_130940_(vanillaTotal >= totalKills ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        src.m_288197_(() -> Component.m_237113_("按 ESC → 统计信息 → 生物统计，就是原版记录的那份数据；这些记录已独立保存，可用 /fenrotro clear 删除模组内的击杀记录。")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
        // Returns the summed mod kill count.
        return total;
    }

    /** {@code /fenrotro clear}：只清除执行者本人在本模组内独立保存的击杀记录，不动原版统计数据。 */
    private static int clearKillStats(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_81375_();
        KillStatsData stats = DeathWatcher.getStats(src.m_81372_());
        // clearKills returns the number of kills removed; 0 selects the "nothing to delete"
        // message and is also the command result.
        int removed = stats.clearKills(player.m_20148_().toString());
        String name = player.m_36316_().getName();
        if (removed > 0) {
            src.m_288197_(() -> Component.m_237113_("FenroTro：已删除 " + name + " 在本模组内的击杀记录（共 "
                    + removed + " 次），以释放内存。已计入 FTB 任务进度和原版统计信息的数据不受影响。")
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("FenroTro：本模组内没有 " + name + " 的击杀记录，无需删除。")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return removed;
    }

    /** {@code /fenrotro clear all}：2 级权限——删除<b>所有玩家</b>在本模组内独立保存的击杀记录。 */
    private static int clearAllKillStats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        KillStatsData stats = DeathWatcher.getStats(src.m_81372_());
        // Same as clearKillStats, but across every player key in the shared data.
        int removed = stats.clearAllKills();
        if (removed > 0) {
            src.m_288197_(() -> Component.m_237113_("FenroTro：已删除所有玩家在本模组内的击杀记录（共 "
                    + removed + " 次），以释放内存。已计入 FTB 任务进度和原版统计信息的数据不受影响。")
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("FenroTro：本模组内没有任何击杀记录，无需删除。")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return removed;
    }

    /** {@code /fenrotro ftb on|off}：FTB Quests 击杀同步开关，立即生效并写入世界存档。 */
    private static int toggleFTBSync(CommandContext<CommandSourceStack> ctx, boolean enable) {
        CommandSourceStack src = ctx.getSource();
        // 先更新运行期开关，再写入世界存档。
        FTBQuestsCompat.setUserEnabled(enable);
        try {
            DeathWatcher.getStats(src.m_81372_()).setFtbSyncEnabled(enable);
        } catch (Throwable t) {
            // 写不进世界存档也不影响当前运行期生效（内存开关已更新），只记一行提示。
            LOGGER.warn("FenroTro：FTB 同步开关写入世界存档失败（本次运行内仍然生效）", t);
        }
        if (enable) {
            // isEnabled() is checked again rather than assumed true; if it still reports false
            // after switching on, the message is yellow.
            boolean active = FTBQuestsCompat.isEnabled();
            src.m_288197_(() -> Component.m_237113_("FenroTro：FTB Quests 击杀同步开关已打开——" + FTBQuestsCompat.describeStatus())
                    .m_130940_(active ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("FenroTro：FTB Quests 击杀同步已停用（开关已存入世界存档，重启后保持）。FenroTro 自身记录与原版统计不受影响，随时可用 /fenrotro ftb on 恢复。")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // The result encodes the new state: 1 for on, 0 for off.
        return enable ? 1 : 0;
    }

    /** {@code /fenrotro ftb status}：查看当前 FenroTro—FTB 同步的生效状态与说明。 */
    private static int showFTBStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        boolean active = FTBQuestsCompat.isEnabled();
        src.m_288197_(() -> Component.m_237113_("FenroTro FTB 同步：" + FTBQuestsCompat.describeStatus())
                .m_130940_(active ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Falls back to the raw id text when the id does not parse (a null result) or has no
     * registered type, so records of removed mobs still display.
     */
    private static Component displayNameFor(String entityTypeId) {
        ResourceLocation rl = ResourceLocation.m_135820_(entityTypeId);
        if (rl != null) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type != null) {
                return Component.m_237115_(type.m_20675_());
            }
        }
        return Component.m_237113_(entityTypeId);
    }

    /**
     * 读取该玩家原版统计中针对本生物类型的「击杀」数值,
     * 用于在本模组统计旁对比显示。
     * @return 实际击杀数;若该注册名无法解析或无法映射回实体类型则返回 -1。
     */
    private static int vanillaKillCount(ServerPlayer player, String entityTypeId) {
        // Uses the same two resolution steps as displayNameFor; a failure at either step returns
        // -1 instead of a count.
        ResourceLocation rl = ResourceLocation.m_135820_(entityTypeId);
        if (rl == null) return -1;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (type == null) return -1;
        return player.m_8951_().m_13015_(Stats.f_12986_.m_12902_(type));
    }

    /**
     * The same square test as the loop in DeathWatcher.handleDeath, so scan and kill recording
     * cover identical areas only while both keep this form.
     */
    private static boolean withinChunks(ChunkPos center, Mob mob, int radius) {
        ChunkPos mobChunk = new ChunkPos(mob.m_20183_());
        return Math.abs(mobChunk.f_45578_ - center.f_45578_) <= radius
                && Math.abs(mobChunk.f_45579_ - center.f_45579_) <= radius;
    }
}
