// Stand-in for Minecraft 1.12.2's EntityLiving: a mob of a registered type (see EntityList).
package net.minecraft.entity;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityLiving extends EntityLivingBase {
    private final ResourceLocation type;

    /**
     * The game's EntityLiving takes only the world; there the type comes from the entity's class.
     */
    public EntityLiving(World world, ResourceLocation type) {
        super(world);
        this.type = type;
    }

    public ResourceLocation type() {
        return type;
    }

    @Override
    protected String typeName() {
        return EntityList.displayName(type);
    }
}
