// Stand-in for FTB Quests' KillTask: kill a number of entities of one type.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class KillTask extends Task {

    private final ResourceLocation entity;
    private final long value;

    /**
     * The entity and count are fixed here; in FTB Quests they come from the quest's config.
     */
    public KillTask(Quest quest, ResourceLocation entity, long value) {
        super(quest);
        this.entity = entity;
        this.value = value;
    }

    public ResourceLocation getEntity() {
        return entity;
    }

    @Override
    public long getMaxProgress() {
        return value;
    }

    public void kill(TeamData team, LivingEntity killed) {
        if (team.getProgress(this) < value && entity.equals(ForgeRegistries.ENTITY_TYPES.getKey(killed.m_6095_()))) {
            team.addProgress(this, 1L);
        }
    }
}
