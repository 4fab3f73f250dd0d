// Stand-in for FTB Quests' server quest file: the quests, the teams and their progress.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ftb.mods.ftbquests.quest.task.Task;
import net.minecraft.world.entity.Entity;

public class ServerQuestFile {

    public static ServerQuestFile INSTANCE;

    private final Map<String, Quest> quests = new LinkedHashMap<>();
    /** Player → the owner of its team; a player not listed is a team of its own. */
    private final Map<UUID, UUID> teamOwners = new HashMap<>();
    private final Map<UUID, TeamData> teams = new HashMap<>();

    public TeamData getOrCreateTeamData(Entity player) {
        return teams.computeIfAbsent(teamOwners.getOrDefault(player.m_20148_(), player.m_20148_()), owner -> new TeamData());
    }

    public void joinTeam(Entity member, Entity owner) {
        teamOwners.put(member.m_20148_(), teamOwners.getOrDefault(owner.m_20148_(), owner.m_20148_()));
    }

    public Map<String, Quest> getQuests() {
        return quests;
    }

    public <T> List<T> collect(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Quest quest : quests.values()) {
            for (Task task : quest.getTasks()) {
                if (type.isInstance(task)) found.add(type.cast(task));
            }
        }
        return found;
    }
}
