// Stand-in for FTB Quests' Quest: its tasks and one optional dependency.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

import dev.ftb.mods.ftbquests.quest.task.Task;

/**
 * Holds one optional dependency, where FTB Quests allows several.
 */
public class Quest {

    private final String id;
    private final Quest dependency;
    private final List<Task> tasks = new ArrayList<>();

    public Quest(String id, Quest dependency) {
        this.id = id;
        this.dependency = dependency;
    }

    public String getId() {
        return id;
    }

    public Quest getDependency() {
        return dependency;
    }

    public List<Task> getTasks() {
        return tasks;
    }
}
