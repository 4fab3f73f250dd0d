/*
 * Forwards mob deaths that happen near players into FTB Quests kill-task progress, reaching FTB
 * Quests only through reflection so nothing breaks when it is absent. validate resolves every
 * reflective handle once and sets status. creditDeathToFTB queues each death with a copy of the
 * nearby players, and onServerTick drains a bounded batch per tick through flushDeath, which
 * credits each team once by route B (the KillTask chain) or route A (playerKill). The queue,
 * handles and counters are shared static state, and isEnabled gates both queuing and draining so
 * no handle is used before validation. Five failed flushes in a row switch status to
 * DISABLED_BY_FAILURE, and the queue is then dropped.
 */
package com.fenrotro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FTB Quests 兼容模块：通过反射把范围内的生物死亡同步到 FTB Quests 的击杀任务进度。
 *
 * 【设计】
 * - 全部通过反射调用 FTB Quests，未安装 FTB Quests 时本类不做任何同步。
 * - 版本不属于 2001.x 系列、接口找不到或连续调用失败时自动停用，FenroTro 自身统计不受影响。
 *
 * 【流程】
 * - creditDeathToFTB 把“本次死亡 + 当时在范围内的玩家列表 + 原版凶手”入队。
 * - 服务端 tick 结尾（onServerTick）每 tick 最多处理一批记录，按队伍去重后为每个队伍补记一次：
 *   - 路线 A：反射 FTBQuestsEventHandler.playerKill，以范围内玩家作为伤害来源。
 *   - 路线 B：通过 ServerQuestFile.collect(KillTask.class) 取得击杀任务，
 *     对每个未完成且 canStartTasks 的任务调用 KillTask.kill(teamData, victim)。
 * - 原版凶手所在队伍（或在无队伍数据时凶手本人）不再补记，避免与 FTB 原生记账重复。
 */
public final class FTBQuestsCompat {

    /**
     * Used with ModList both to detect the mod and to read its version for the 2001.x prefix
     * check.
     */
    public static final String FTB_QUESTS_MOD_ID  = "ftbquests";
    /**
     * Only read as a version string for the log and status text; it changes no behaviour.
     */
    public static final String FTB_XMOD_COMPAT_MOD_ID = "ftbxmodcompat";
    /** Version family guard. Any 2001.x build is accepted. */
    public static final String VERIFIED_VERSION_PREFIX = "2001.";
    /** Reference version this compatibility layer was checked against. */
    public static final String VERIFIED_VERSION = "2001.4.13";

    /**
     * Loaded by name through ftbClass; if any of these classes is missing, validate records it in
     * the missing list instead of throwing.
     */
    private static final String HANDLER_CLASS_NAME = "dev.ftb.mods.ftbquests.FTBQuestsEventHandler";
    private static final String QUEST_FILE_CLASS_NAME = "dev.ftb.mods.ftbquests.quest.ServerQuestFile";
    private static final String KILL_TASK_CLASS_NAME = "dev.ftb.mods.ftbquests.quest.task.KillTask";
    /**
     * Streak length at which handleCallFailure stops all syncing; any death flushed without an
     * exception resets the streak to zero.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 5;
    /**
     * At most this many queued deaths are flushed per tick, and the rest wait for later ticks,
     * which bounds the reflective work done in one tick.
     */
    private static final int MAX_DEATHS_PER_TICK = 32;
    /**
     * Queue bound: with 256 entries queued, a new death first evicts the oldest one, so the size
     * stays at 256.
     */
    private static final int MAX_PENDING_DEATHS = 256;
    /**
     * Only the first 64 players of a death's list are kept; for example, 80 nearby players are cut
     * to 64.
     */
    private static final int MAX_PLAYERS_PER_DEATH = 64;

    private static final Logger LOGGER = LogManager.getLogger("FenroTro");

    /**
     * Starts as NOT_CHECKED; validate picks one of NOT_INSTALLED, VERSION_MISMATCH,
     * INTERFACE_MISMATCH or ENABLED. Only handleCallFailure sets DISABLED_BY_FAILURE, and only
     * from ENABLED. No shown code returns a status to NOT_CHECKED.
     */
    public enum Status {
        NOT_CHECKED, NOT_INSTALLED, VERSION_MISMATCH, INTERFACE_MISMATCH, ENABLED, DISABLED_BY_FAILURE
    }

    /**
     * Volatile so that threads other than the one running validate see the latest result.
     */
    private static volatile Status status = Status.NOT_CHECKED;
    private static volatile String ftbVersion = "";
    private static volatile String xmodCompatVersion = "";

    /**
     * Defaults to true and is replaced by the saved flag in onServerStarted; while it is false,
     * isEnabled is false even when status is ENABLED.
     */
    private static volatile boolean userEnabled = true;

    // 路线 A：通过 FTB 事件处理器反射的方法。
    private static Object handlerInstance;
    /**
     * Route A needs both this method and handlerInstance; validate nulls both if any step of its
     * lookup fails, so they are either both set or both null.
     */
    private static Method playerKillMethod;

    // ServerQuestFile 与路线 B（KillTask / TeamData 方法链）所用的反射句柄。
    private static Field questFileField;
    /**
     * When this is null there is no per-team deduplication, and route B is never even looked up,
     * because it needs team data.
     */
    private static Method teamDataMethod;
    /**
     * Return type of the team-data method; it serves as the parameter type when locating kill,
     * getProgress and canStartTasks.
     */
    private static Class<?> teamDataClass;
    private static Class<?> killTaskClass;
    private static Method collectMethod;
    private static Method killMethod;
    private static Method getProgressMethod;
    private static Method getMaxProgressMethod;
    private static Method getQuestMethod;
    private static Method canStartTasksMethod;

    /**
     * Snapshot of one death; the player list is a private copy made in creditDeathToFTB, so later
     * changes to the caller's list do not reach it.
     */
    private record PendingDeath(LivingEntity victim, List<ServerPlayer> playersInRange, ServerPlayer nativeKiller) {}
    private static final Queue<PendingDeath> PENDING = new ArrayDeque<>();

    /**
     * Reset to zero at the end of every flushDeath that completes, and raised by
     * handleCallFailure.
     */
    private static int consecutiveFailures = 0;
    /**
     * The first failure is logged with its stack trace and later ones more briefly;
     * onServerStarted does not reset this flag.
     */
    private static boolean loggedFirstFailure = false;
    /**
     * Diagnostic counters shown by describeStatus and zeroed in onServerStarted.
     */
    private static long deathsQueued = 0L;
    private static long deathsProcessed = 0L;
    private static long killsCredited = 0L;
    private static long callFailures = 0L;

    private FTBQuestsCompat() {}

    // ================= 公开可查询 API =================

    public static Status currentStatus() {
        // Lazy validation: the first caller that finds NOT_CHECKED runs validate.
        if (status == Status.NOT_CHECKED) validate();
        return status;
    }

    /**
     * 是否参与 FTB 同步 = 用户开关（启动时从存档读入）且模块处于启用状态。
     */
    public static boolean isEnabled() {
        // Both conditions must hold, and the call may itself trigger validation.
        return userEnabled && currentStatus() == Status.ENABLED;
    }

    /**
     * Only flips the in-memory flag; onServerStarted later replaces it with the value read from
     * KillStatsData.
     */
    public static void setUserEnabled(boolean enabled) { userEnabled = enabled; }

    public static boolean isUserEnabled() { return userEnabled; }

    public static String ftbVersion() { return ftbVersion; }

    public static String xmodCompatVersion() { return xmodCompatVersion; }

    // ================= 服务器生命周期钩子 =================

    /**
     * 服务器启动时清空队列与计数，从存档读取用户开关，然后执行兼容校验。
     */
    public static void onServerStarted(ServerStartedEvent event) {
        // Clears the queue and counters so that deaths and totals from an earlier start do not
        // carry over.
        PENDING.clear();
        deathsQueued = 0L;
        deathsProcessed = 0L;
        killsCredited = 0L;
        callFailures = 0L;
        consecutiveFailures = 0;

        // If reading the save fails, userEnabled keeps its current value, which is true unless it
        // was changed earlier.
        try {
            MinecraftServer server = event.getServer();
            KillStatsData data = server.m_129783_().m_8895_()
                    .m_164861_(KillStatsData::load, KillStatsData::new, KillStatsData.NAME);
            userEnabled = data.isFtbSyncEnabled();
        } catch (Throwable t) {
            LOGGER.warn("FenroTro\uff1a\u8bfb\u53d6 FTB \u540c\u6b65\u5f00\u5173\u7684\u5b58\u6863\u503c\u5931\u8d25\uff0c\u6309\u9ed8\u8ba4\uff08\u5f00\u542f\uff09\u5904\u7406", t);
        }

        // Has no effect after the first call, because validate returns once status is no longer
        // NOT_CHECKED, so the first result lasts across server starts.
        validate();
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The server tick event fires in both the START and END phases; only END does the work.
        if (event.phase != TickEvent.Phase.END) return;
        if (PENDING.isEmpty()) return;
        // When syncing is off, queued deaths are discarded rather than kept for later.
        if (!isEnabled()) {
            PENDING.clear();
            return;
        }
        // The post-decrement tests the old value, so with a budget of 32 the loop body runs at
        // most 32 times.
        int budget = MAX_DEATHS_PER_TICK;
        while (!PENDING.isEmpty() && budget-- > 0) {
            PendingDeath death = PENDING.poll();
            try {
                if (death == null) continue;
                flushDeath(death);
                deathsProcessed++;
            } catch (Throwable t) {
                // After a failure the rest of the queue waits for the next tick, so a broken call
                // fails at most once per tick.
                handleCallFailure(t);
                // 出错后本 tick 不再继续处理剩余记录
                break;
            }
        }
        // handleCallFailure may just have disabled the module inside the loop; leftover entries
        // are then dropped.
        if (status != Status.ENABLED) {
            PENDING.clear();
        }
    }

    private static void flushDeath(PendingDeath death) throws Exception {
        // INSTANCE is static, hence get(null); a null value means no quest file is loaded, and the
        // death is skipped without an exception.
        Object questFile = questFileField.get(null);
        if (questFile == null) return;

        LivingEntity victim = death.victim();
        // The victim's level is needed later by route A to build a DamageSource.
        if (victim.m_9236_() == null) return;

        ServerPlayer nativeKiller = death.nativeKiller();
        Object nativeTeamData = null;
        // The vanilla killer's team is resolved first, so that FTB's own credit for that team is
        // not doubled.
        if (teamDataMethod != null && nativeKiller != null) {
            nativeTeamData = teamDataMethod.invoke(questFile, nativeKiller);
        }

        // Identity-based set: team data objects are compared by reference. Example: players P1 and
        // P2 on team X, P3 on team Y, and the killer on team Z give one credit to X and one to Y.
        Set<Object> creditedTeams = teamDataMethod != null
                ? Collections.newSetFromMap(new IdentityHashMap<>())
                : null;

        int credited = 0;
        for (ServerPlayer player : death.playersInRange()) {
            // Players rejected by either of these two checks receive no credit.
            if (player.m_213877_() || player.m_21224_()) continue;

            Object teamData = null;
            if (teamDataMethod != null) {
                teamData = teamDataMethod.invoke(questFile, player);
                // A player without team data is skipped entirely.
                if (teamData == null) continue;
                if (nativeTeamData != null && teamData == nativeTeamData) continue;
                // add returns false when the team has already been credited for this death.
                if (!creditedTeams.add(teamData)) continue;
            } else if (player == nativeKiller) {
                continue;
            }

            credited += creditOneDeath(questFile, player, teamData, victim);
        }

        // Any death processed without an exception ends the failure streak, whether or not it
        // credited a kill.
        consecutiveFailures = 0;
        if (credited > 0) {
            killsCredited += credited;
        }
    }

    /**
     * Prefers route B when all seven of its handles exist and a team is known, and otherwise falls
     * back to route A. Route A returns 1 for the call itself, whatever number of tasks FTB
     * advances.
     */
    private static int creditOneDeath(Object questFile, ServerPlayer player, Object teamData, LivingEntity victim) throws Exception {
        if (isDirectChainReady() && teamData != null) {
            return creditViaDirectChain(questFile, teamData, victim);
        }
        if (handlerInstance != null && playerKillMethod != null) {
            // Builds a DamageSource from the victim's level with this player as the argument, and
            // playerKill receives it as the source of the kill.
            DamageSource killSource = victim.m_9236_().m_269111_().m_269075_(player);
            playerKillMethod.invoke(handlerInstance, victim, killSource);
            return 1;
        }
        return 0;
    }

    private static int creditViaDirectChain(Object questFile, Object teamData, LivingEntity victim) throws Exception {
        // Fetches every KillTask in the quest file; a null or empty result credits nothing.
        List<?> killTasks = (List<?>) collectMethod.invoke(questFile, killTaskClass);
        if (killTasks == null || killTasks.isEmpty()) return 0;
        int credited = 0;
        for (Object task : killTasks) {
            // asLong maps a non-number to 0, so when both progress and max are unreadable, 0 >= 0
            // holds and the task is skipped.
            long progress = asLong(getProgressMethod.invoke(teamData, task));
            long max = asLong(getMaxProgressMethod.invoke(task));
            // Finished tasks are skipped; for example, progress 10 of max 10.
            if (progress >= max) continue;
            Object quest = getQuestMethod.invoke(task);
            if (quest == null) continue;
            // A null or non-Boolean answer counts as false, so tasks whose quest cannot be started
            // are left alone.
            if (!asBool(canStartTasksMethod.invoke(teamData, quest))) continue;
            killMethod.invoke(task, teamData, victim);
            // Counts kill calls made, not the progress FTB actually records.
            credited++;
        }
        return credited;
    }

    /**
     * All seven handles must be present; if any one is null, every death falls back to route A.
     */
    private static boolean isDirectChainReady() {
        return killTaskClass != null && collectMethod != null && killMethod != null
                && getProgressMethod != null && getMaxProgressMethod != null
                && getQuestMethod != null && canStartTasksMethod != null;
    }

    // ================= 安全校验（含版本闸门，防崩坏闸门） =================

    private static synchronized void validate() {
        // Together with synchronized, this check makes validation run once even when several
        // threads reach currentStatus at the same time.
        if (status != Status.NOT_CHECKED) return;

        if (!ModList.get().isLoaded(FTB_QUESTS_MOD_ID)) {
            ftbVersion = "";
            status = Status.NOT_INSTALLED;
            LOGGER.info("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1a\u672a\u68c0\u6d4b\u5230 FTB Quests\uff0c\u51fb\u6740\u4ec5\u8bb0\u5f55\u5728 FenroTro \u4e0e\u539f\u7248\u7edf\u8ba1\u4e2d");
            return;
        }

        // A failed read returns "unknown", which fails the prefix test below. For example,
        // "2001.4.13" passes and "2101.1.0" gives VERSION_MISMATCH.
        ftbVersion = readModVersion();
        xmodCompatVersion = readXModCompatVersion();

        if (!ftbVersion.startsWith(VERIFIED_VERSION_PREFIX)) {
            status = Status.VERSION_MISMATCH;
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1aFTB Quests \u7248\u672c\u4e3a {}\uff0c\u4e0d\u5c5e\u4e8e\u672c jar \u6821\u9a8c\u8fc7\u7684 "
                            + "{} \u7cfb\u5217\uff08\u672c\u6a21\u7ec4\u9488\u5bf9 MC 1.20.1 / FTB Quests {}\uff09\uff0c\u4e3a\u9632\u5d29\u6e83\u5df2\u505c\u7528\u51fb\u6740\u540c\u6b65\u3002FenroTro \u81ea\u8eab\u7edf\u8ba1\u4e0e\u539f\u7248\u7edf\u8ba1\u4e0d\u53d7\u5f71\u54cd\u3002",
                    ftbVersion, VERIFIED_VERSION_PREFIX + "x", VERIFIED_VERSION);
            return;
        }

        // Collects a readable note for each lookup that failed; it is logged only if validation
        // ends in INTERFACE_MISMATCH.
        List<String> missing = new ArrayList<>();
        boolean questFileOk = false;
        try {
            Class<?> questFileClass = ftbClass(QUEST_FILE_CLASS_NAME);
            // getDeclaredField plus setAccessible also reaches a non-public field, but only one
            // declared on ServerQuestFile itself.
            questFileField = questFileClass.getDeclaredField("INSTANCE");
            questFileField.setAccessible(true);
            questFileOk = true;
            // The quest file counts as usable even if the team-data method is missing, since route
            // A can still work without it.
            teamDataMethod = findTeamDataMethod(questFileClass);
            if (teamDataMethod != null) {
                teamDataClass = teamDataMethod.getReturnType();
            } else {
                missing.add("\u961f\u4f0d\u6570\u636e\u65b9\u6cd5 getOrCreateTeamData\uff08\u8def\u7ebfB\u5fc5\u9700\uff1b\u8def\u7ebfA\u53bb\u91cd\u964d\u7ea7\uff09");
            }
        } catch (Throwable t) {
            missing.add("\u4efb\u52a1\u5b58\u6863 ServerQuestFile.INSTANCE\uff08" + t + "\uff09");
        }

        boolean routeAOk = false;
        try {
            Class<?> handlerClass = ftbClass(HANDLER_CLASS_NAME);
            // getField requires a public INSTANCE, which may be inherited; it is static, so it is
            // read with get(null).
            handlerInstance = handlerClass.getField("INSTANCE").get(null);
            // Matches the exact parameter types, and only a method declared on the handler class
            // itself.
            playerKillMethod = handlerClass.getDeclaredMethod("playerKill", LivingEntity.class, DamageSource.class);
            playerKillMethod.setAccessible(true);
            routeAOk = true;
        } catch (Throwable t) {
            handlerInstance = null;
            playerKillMethod = null;
            missing.add("\u8def\u7ebfA FTBQuestsEventHandler.playerKill\uff08" + t + "\uff09");
        }

        boolean routeBOk = false;
        // Route B is attempted only when both the quest file and the team-data method resolved.
        if (questFileOk && teamDataMethod != null) {
            try {
                Class<?> questFileClass = ftbClass(QUEST_FILE_CLASS_NAME);
                killTaskClass = ftbClass(KILL_TASK_CLASS_NAME);
                // Methods are matched by name, parameter count and a predicate, because the real
                // parameter types are FTB classes known only at runtime.
                collectMethod = findMethod(questFileClass, "collect", 1,
                        m -> m.getParameterTypes()[0] == Class.class);
                killMethod = findMethod(killTaskClass, "kill", 2,
                        m -> m.getParameterTypes()[0].isAssignableFrom(teamDataClass)
                                && m.getParameterTypes()[1].isAssignableFrom(LivingEntity.class));
                getProgressMethod = findMethod(teamDataClass, "getProgress", 1,
                        m -> m.getParameterTypes()[0].isAssignableFrom(killTaskClass));
                getMaxProgressMethod = findMethod(killTaskClass, "getMaxProgress", 0,
                        m -> m.getReturnType() == long.class || m.getReturnType() == Long.class || Number.class.isAssignableFrom(m.getReturnType()));
                getQuestMethod = findMethod(killTaskClass, "getQuest", 0,
                        m -> true);
                canStartTasksMethod = findMethod(teamDataClass, "canStartTasks", 1,
                        m -> m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class);

                // False if any of the seven handles is still null after the lookups above.
                routeBOk = isDirectChainReady();
            } catch (Throwable t) {
                missing.add("\u8def\u7ebfB\u516c\u5f00\u94fe\u8def\uff08" + t + "\uff09");
            }
            if (!routeBOk) {
                missing.add("\u8def\u7ebfB\u90e8\u5206\u65b9\u6cd5\u672a\u5b9a\u4f4d\uff08collect/kill/getProgress/getMaxProgress/getQuest/canStartTasks\uff09");
            }
        }

        // The quest file is required, plus at least one route; when both resolved, creditOneDeath
        // still prefers route B for each player.
        if (questFileOk && (routeAOk || routeBOk)) {
            status = Status.ENABLED;
            LOGGER.info("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1aFTB Quests {}\uff08\u6821\u9a8c\u57fa\u51c6 {}\uff09\u901a\u8fc7\uff1b\u51fb\u6740\u540c\u6b65\u4f7f\u7528 {}\uff1b" +
                            "\u8303\u56f4\u5185\u4efb\u4f55\u751f\u7269\u6b7b\u4ea1\u90fd\u5c06\u8ba1\u5165 FTB \u51fb\u6740\u4efb\u52a1\uff08\u540c\u4e00\u961f\u4f0d\u6bcf\u6b21\u6b7b\u4ea1\u53ea\u8bb0\u4e00\u6b21\uff0c\u539f\u751f\u5df2\u8bb0\u8d26\u7684\u51f6\u624b\u4e0d\u91cd\u590d\uff09\uff1b" +
                            "{}\uff1bFTB XMod Compat {} \u4ec5\u4f5c\u4e3a\u8bca\u65ad\u4fe1\u606f\u8bfb\u53d6\u3002",
                    ftbVersion, VERIFIED_VERSION,
                    routeBOk ? "\u8def\u7ebfB\uff08\u516c\u5f00\u94fe\u8def\u76f4\u63a5\u8865\u8bb0\uff09" : "\u8def\u7ebfA\uff08playerKill \u53cd\u5c04\uff09",
                    teamDataMethod != null ? "\u961f\u4f0d\u53bb\u91cd\u53ef\u7528" : "\u8b66\u544a\uff1a\u672a\u5b9a\u4f4d\u5230 getOrCreateTeamData\uff0c\u964d\u7ea7\u4e3a\u6309\u73a9\u5bb6\u9010\u4e2a\u8865\u8bb0",
                    xmodCompatVersion.isEmpty() ? "\u672a\u68c0\u6d4b\u5230" : xmodCompatVersion);
        } else {
            status = Status.INTERFACE_MISMATCH;
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1a\u5728 FTB Quests {} \u4e2d\u672a\u627e\u5230\u53ef\u7528\u7684\u51fb\u6740\u8865\u8bb0\u5165\u53e3\uff0c\u5df2\u505c\u7528\u51fb\u6740\u540c\u6b65\u4ee5\u514d\u5d29\u6e83\u3002\u7f3a\u5931\u9879\uff1a{}",
                    ftbVersion, missing);
        }
    }

    /**
     * Tries FenroTro's own classloader first, then falls back to the thread context classloader.
     */
    private static Class<?> ftbClass(String name) throws ClassNotFoundException {
        // initialize=false loads the class without running its static initializers.
        ClassLoader own = FTBQuestsCompat.class.getClassLoader();
        try {
            return Class.forName(name, false, own);
        } catch (ClassNotFoundException e) {
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            // The context loader is tried only when it exists and differs from our own; otherwise
            // the original exception is rethrown.
            if (ctx != null && ctx != own) {
                return Class.forName(name, false, ctx);
            }
            throw e;
        }
    }

    /**
     * Walks from the given class up to, but not including, Object and returns the first
     * getOrCreateTeamData with one Entity-related parameter. The return type is matched by simple
     * name because the TeamData class cannot be referenced directly.
     */
    private static Method findTeamDataMethod(Class<?> start) {
        try {
            for (Class<?> c = start; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals("getOrCreateTeamData")) continue;
                    if (m.getParameterCount() != 1) continue;
                    Class<?> param = m.getParameterTypes()[0];
                    // Accepts a parameter that is either a supertype or a subtype of Entity, such
                    // as a player-typed parameter.
                    if (!param.isAssignableFrom(Entity.class) && !Entity.class.isAssignableFrom(param)) continue;
                    if (!m.getReturnType().getSimpleName().equals("TeamData")) continue;
                    m.setAccessible(true);
                    return m;
                }
            }
            return null;
        } catch (Throwable t) {
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1a\u67e5\u627e getOrCreateTeamData \u5931\u8d25\uff0c\u961f\u4f0d\u53bb\u91cd\u5c06\u964d\u7ea7", t);
            return null;
        }
    }

    /**
     * Returns the first match, nearest class first. getDeclaredMethods has no fixed order, so if
     * several overloads pass the predicate, which one is returned is not defined. Errors are
     * logged and yield null.
     */
    private static Method findMethod(Class<?> start, String name, int paramCount, Predicate<Method> extra) {
        try {
            for (Class<?> c = start; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals(name)) continue;
                    if (m.getParameterCount() != paramCount) continue;
                    if (!extra.test(m)) continue;
                    m.setAccessible(true);
                    return m;
                }
            }
            return null;
        } catch (Throwable t) {
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1a\u67e5\u627e\u65b9\u6cd5 {}.{} \u5931\u8d25", start.getSimpleName(), name, t);
            return null;
        }
    }

    // ================= 死亡登记入口 =================

    /**
     * 登记一次范围内生物死亡，待服务端 tick 结尾处理。
     *
     * @param victim 死亡生物
     * @param playersInRange 当时处于范围内的玩家
     * @param nativeKiller 原版判定的凶手，没有则为 null（其本人或所在队伍不再补记）
     */
    public static void creditDeathToFTB(LivingEntity victim, List<ServerPlayer> playersInRange, ServerPlayer nativeKiller) {
        // Checking isEnabled here may run validate; while syncing is off, nothing is queued.
        if (!isEnabled()) return;
        if (playersInRange.isEmpty()) return;

        // Copies the list, truncated to 64 players, so the queued record does not depend on the
        // caller's list.
        List<ServerPlayer> copy = playersInRange.size() > MAX_PLAYERS_PER_DEATH
                ? new ArrayList<>(playersInRange.subList(0, MAX_PLAYERS_PER_DEATH))
                : new ArrayList<>(playersInRange);

        // When the queue is full, the oldest death is dropped to make room, which keeps the most
        // recent ones.
        if (PENDING.size() >= MAX_PENDING_DEATHS) {
            PENDING.poll();
        }
        PENDING.add(new PendingDeath(victim, copy, nativeKiller));
        deathsQueued++;
    }

    // ================= 辅助工具 =================

    private static long asLong(Object value) {
        // Non-numbers, including null, become 0.
        if (value instanceof Number n) return n.longValue();
        return 0L;
    }

    private static boolean asBool(Object value) {
        // True only for a Boolean whose value is true; null and other types give false.
        return value instanceof Boolean b && b;
    }

    private static String readModVersion() {
        try {
            Optional<? extends ModContainer> container = ModList.get().getModContainerById(FTB_QUESTS_MOD_ID);
            // "unknown" is not a 2001.x version, so a missing container leads to VERSION_MISMATCH.
            if (container.isEmpty()) return "unknown";
            return container.get().getModInfo().getVersion().toString();
        } catch (Throwable t) {
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1a\u8bfb\u53d6 FTB Quests \u7248\u672c\u53f7\u5931\u8d25", t);
            return "unknown";
        }
    }

    private static String readXModCompatVersion() {
        // An empty string means the mod is not loaded; validate's log turns an empty string into a
        // not-detected note.
        if (!ModList.get().isLoaded(FTB_XMOD_COMPAT_MOD_ID)) return "";
        try {
            Optional<? extends ModContainer> container = ModList.get().getModContainerById(FTB_XMOD_COMPAT_MOD_ID);
            if (container.isEmpty()) return "unknown";
            return container.get().getModInfo().getVersion().toString();
        } catch (Throwable t) {
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\u6821\u9a8c\uff1a\u8bfb\u53d6 FTB XMod Compat \u7248\u672c\u53f7\u5931\u8d25", t);
            return "unknown";
        }
    }

    private static void handleCallFailure(Throwable t) {
        // Raises both the streak and the lifetime failure count; only the streak is cleared by a
        // later death flushed without error.
        consecutiveFailures++;
        callFailures++;
        if (!loggedFirstFailure) {
            loggedFirstFailure = true;
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\uff1a\u8c03\u7528 FTB Quests \u51fb\u6740\u5165\u53e3\u5931\u8d25\uff08\u672c\u6b21\u6b7b\u4ea1\u5df2\u8df3\u8fc7 FTB \u540c\u6b65\uff0cFenroTro \u81ea\u8eab\u8bb0\u5f55\u4e0d\u53d7\u5f71\u54cd\uff09", t);
        } else {
            LOGGER.warn("FenroTro FTB\u517c\u5bb9\uff1a\u8c03\u7528 FTB Quests \u51fb\u6740\u5165\u53e3\u5931\u8d25\uff08\u7b2c {} \u6b21\uff09\uff0c{}", consecutiveFailures, t);
        }
        // Only ENABLED moves to DISABLED_BY_FAILURE, after five failures in a row with no
        // successfully processed death in between.
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES && status == Status.ENABLED) {
            status = Status.DISABLED_BY_FAILURE;
            LOGGER.error("FenroTro FTB\u517c\u5bb9\uff1a\u8fde\u7eed {} \u6b21\u8c03\u7528 FTB Quests \u51fb\u6740\u5165\u53e3\u5931\u8d25\uff0c\u5df2\u81ea\u52a8\u505c\u7528\u51fb\u6740\u540c\u6b65\u4ee5\u514d\u5e72\u6270\u6e38\u620f\u3002" +
                    "FenroTro \u7edf\u8ba1\u4e0e\u539f\u7248\u7edf\u8ba1\u529f\u80fd\u4e0d\u53d7\u5f71\u54cd\u3002", consecutiveFailures);
        }
    }

    /**
     * Builds the status text. A user switch-off while validation passed overrides the normal text,
     * and the run counters are appended only in the ENABLED case.
     */
    public static String describeStatus() {
        Status current = currentStatus();
        if (!userEnabled && current == Status.ENABLED) {
            return "\u5df2\u624b\u52a8\u505c\u7528\uff08/fenrotro ftb off\uff09\uff1a\u7248\u672c\u6821\u9a8c\u672c\u8eab\u662f\u901a\u8fc7\u7684\uff08FTB Quests "
                    + ftbVersion + "\uff09\uff0c\u5982\u9700\u6062\u590d\u51fb\u6740\u540c\u6b65\u8bf7\u8f93\u5165 /fenrotro ftb on";
        }
        final String counters = "\uff1b\u672c\u6b21\u8fd0\u884c\u7edf\u8ba1\uff1a\u767b\u8bb0\u6b7b\u4ea1 " + deathsQueued + "\uff0c\u5df2\u5904\u7406 " + deathsProcessed +
                "\uff0c\u8865\u8bb0 FTB " + killsCredited + " \u6b21\uff0c\u8c03\u7528\u5931\u8d25 " + callFailures + " \u6b21";
        return switch (current) {
            case NOT_INSTALLED -> "\u672a\u68c0\u6d4b\u5230 FTB Quests\uff08\u51fb\u6740\u4ec5\u8bb0\u5165 FenroTro \u4e0e\u539f\u7248\u7edf\u8ba1\uff09";
            case VERSION_MISMATCH ->
                    "\u505c\u7528\uff1aFTB Quests \u7248\u672c " + ftbVersion + " \u672a\u901a\u8fc7 2001.x \u6821\u9a8c\uff08\u672c jar \u6821\u9a8c\u57fa\u51c6 "
                            + VERIFIED_VERSION + "\uff09";
            case INTERFACE_MISMATCH ->
                    "\u505c\u7528\uff1aFTB Quests " + ftbVersion + " \u51fb\u6740\u5165\u53e3\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u4e3a\u907f\u514d\u5d29\u6e83\u4e0d\u505a\u51fb\u6740\u540c\u6b65\uff08\u7f3a\u5931\u73af\u8282\u89c1\u65e5\u5fd7 latest.log\uff0c\u5173\u952e\u5b57 FenroTro\uff09";
            case DISABLED_BY_FAILURE ->
                    "\u5df2\u81ea\u52a8\u505c\u7528\uff1a\u8c03\u7528 FTB Quests \u63a5\u53e3\u8fde\u7eed\u5931\u8d25 " + MAX_CONSECUTIVE_FAILURES + " \u6b21\u4ee5\u4e0a\uff08\u8be6\u89c1\u65e5\u5fd7 latest.log\uff0c\u5173\u952e\u5b57 FenroTro\uff09";
            case ENABLED ->
                    "\u5df2\u542f\u7528\uff1aFTB Quests " + ftbVersion + "\uff08\u6821\u9a8c\u57fa\u51c6 " + VERIFIED_VERSION + "\uff09\uff0c\u51fb\u6740\u540c\u6b65\u8d70"
                            + (isDirectChainReady() ? "\u516c\u5f00\u94fe\u8def\uff08\u8def\u7ebfB\uff09" : "playerKill \u53cd\u5c04\uff08\u8def\u7ebfA\uff09")
                            + "\uff1b16 \u533a\u5757\u8303\u56f4\u5185\u4efb\u4f55\u751f\u7269\u6b7b\u4ea1\u90fd\u4f1a\u8ba1\u5165\u8303\u56f4\u5185\u6bcf\u4f4d\u73a9\u5bb6\u7684\u51fb\u6740\u4efb\u52a1"
                            + "\uff08\u540c\u4e00\u961f\u4f0d\u6bcf\u6b21\u6b7b\u4ea1\u53ea\u8bb0\u4e00\u6b21\uff0cFTB \u539f\u751f\u5df2\u8bb0\u8d26\u7684\u51f6\u624b\u4e0d\u4f1a\u91cd\u590d\uff09"
                            + (teamDataMethod == null ? "\uff1b\u6ce8\u610f\uff1a\u672a\u5b9a\u4f4d\u5230\u961f\u4f0d\u6570\u636e\u65b9\u6cd5\uff0c\u540c\u961f\u591a\u4eba\u53ef\u80fd\u5404\u8bb0 1 \u6b21" : "")
                            + counters;
            // Reached only for NOT_CHECKED, which currentStatus has normally replaced by running
            // validate.
            default -> "\u5f85\u6821\u9a8c";
        };
    }
}
