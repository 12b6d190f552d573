// Stand-in for Minecraft 1.12.2's EntityList: the entity types of the stand-in game by name.
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityList {
    /** The mob types, with the name an unnamed one shows. */
    private static final Map<ResourceLocation, String> MOBS = new LinkedHashMap<ResourceLocation, String>();

    static {
        // Only these eight mob types are registered, far fewer than in the game's entity registry.
        for (String name : new String[] {"Pig", "Cow", "Sheep", "Chicken", "Zombie", "Skeleton", "Creeper", "Villager"}) {
            MOBS.put(new ResourceLocation(name.toLowerCase()), name);
        }
    }

    /** getKey */
    public static ResourceLocation func_191301_a(Entity entity) {
        if (entity instanceof EntityPlayer) {
            return new ResourceLocation("player");
        }
        if (entity instanceof EntityItem) {
            return new ResourceLocation("item");
        }
        return entity instanceof EntityLiving ? ((EntityLiving) entity).type() : null;
    }

    /** createEntityByIDFromName */
    public static Entity func_188429_b(ResourceLocation name, World world) {
        // Any known key gives a plain EntityLiving tagged with that key, not an instance of the
        // mob's own class as in the game.
        return MOBS.containsKey(name) ? new EntityLiving(world, name) : null;
    }

    /** getEntityNameList */
    public static Set<ResourceLocation> func_180124_b() {
        return MOBS.keySet();
    }

    static String displayName(ResourceLocation type) {
        String name = MOBS.get(type);
        return name != null ? name : type.func_110623_a();
    }
}
