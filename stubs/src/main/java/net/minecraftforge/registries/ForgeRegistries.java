// Stand-in for Forge's ForgeRegistries: the entity type registry, holding a few vanilla types.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class ForgeRegistries {

    public static final EntityTypes ENTITY_TYPES =
            new EntityTypes("zombie", "skeleton", "creeper", "spider", "cow", "player");

    public static class EntityTypes {

        private final Map<ResourceLocation, EntityType<?>> types = new HashMap<>();

        EntityTypes(String... vanillaPaths) {
            for (String path : vanillaPaths) {
                ResourceLocation id = new ResourceLocation("minecraft", path);
                types.put(id, new EntityType<>(id));
            }
        }

        /** The id of a registered type, or null. */
        public ResourceLocation getKey(EntityType<?> type) {
            return types.get(type.getId()) == type ? type.getId() : null;
        }

        public EntityType<?> getValue(ResourceLocation id) {
            return types.get(id);
        }
    }
}
