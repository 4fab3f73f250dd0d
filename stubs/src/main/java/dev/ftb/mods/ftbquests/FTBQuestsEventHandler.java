// Stand-in for FTB Quests' event handler: its own count of a player's kill in the kill tasks of its team.
package dev.ftb.mods.ftbquests;

import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.KillTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class FTBQuestsEventHandler {

    public static final FTBQuestsEventHandler INSTANCE = new FTBQuestsEventHandler();

    public void playerKill(LivingEntity entity, DamageSource source) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null || !(source.m_7639_() instanceof ServerPlayer player)) return;
        TeamData team = file.getOrCreateTeamData(player);
        for (KillTask task : file.collect(KillTask.class)) {
            if (team.canStartTasks(task.getQuest())) task.kill(team, entity);
        }
    }
}
