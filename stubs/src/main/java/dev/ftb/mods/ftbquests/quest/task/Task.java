// Stand-in for FTB Quests' Task: a part of a quest, done at its max progress.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;

public abstract class Task {

    private final Quest quest;

    protected Task(Quest quest) {
        this.quest = quest;
        quest.getTasks().add(this);
    }

    public Quest getQuest() {
        return quest;
    }

    public long getMaxProgress() {
        return 1L;
    }
}
