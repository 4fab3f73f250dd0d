// Stand-in for FTB Quests' TeamData: one team's progress in each task.
package dev.ftb.mods.ftbquests.quest;

import java.util.HashMap;
import java.util.Map;

import dev.ftb.mods.ftbquests.quest.task.Task;

public class TeamData {

    private final Map<Task, Long> progress = new HashMap<>();

    public long getProgress(Task task) {
        return progress.getOrDefault(task, 0L);
    }

    public void addProgress(Task task, long amount) {
        progress.merge(task, amount, Long::sum);
    }

    public boolean isCompleted(Quest quest) {
        return quest.getTasks().stream().allMatch(task -> getProgress(task) >= task.getMaxProgress());
    }

    /** False while the quest's dependency is not complete for this team. */
    public boolean canStartTasks(Quest quest) {
        return quest.getDependency() == null || isCompleted(quest.getDependency());
    }
}
