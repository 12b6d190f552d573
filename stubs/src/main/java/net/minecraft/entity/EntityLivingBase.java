// Stand-in for Minecraft 1.12.2's EntityLivingBase: health, damage and death, with only the members
// this mod calls.
package net.minecraft.entity;

import net.minecraft.entity.ai.attributes.AbstractAttributeMap;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.CombatTracker;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class EntityLivingBase extends Entity {
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final AbstractAttributeMap attributes = new AbstractAttributeMap();
    private float health;
    private final java.util.List<net.minecraft.potion.PotionEffect> activePotions =
            new java.util.ArrayList<net.minecraft.potion.PotionEffect>();
    /** deathTime */
    public int field_70725_aQ;

    public EntityLivingBase(World world) {
        super(world);
        // Only these three attributes are registered here; the game's EntityLivingBase registers
        // knockback resistance, armor and armor toughness as well, and leaves attack damage to
        // subclasses.
        attributes.func_111150_b(SharedMonsterAttributes.field_111267_a);
        attributes.func_111150_b(SharedMonsterAttributes.field_111263_d);
        attributes.func_111150_b(SharedMonsterAttributes.field_111264_e);
        this.health = func_110138_aP();
    }

    /** getActivePotionEffects */
    public java.util.Collection<net.minecraft.potion.PotionEffect> func_70651_bq() {
        return activePotions;
    }

    /** isHandActive: whether an item is being used; the stand-in's items have no use that lasts. */
    public boolean func_184587_cr() {
        return false;
    }

    /** getHealth */
    public float func_110143_aJ() {
        return health;
    }

    /** setHealth */
    public void func_70606_j(float value) {
        health = Math.max(0F, Math.min(value, func_110138_aP()));
    }

    /** getMaxHealth: the effective value of generic.maxHealth. */
    public float func_110138_aP() {
        return (float) attributes.func_111151_a(SharedMonsterAttributes.field_111267_a).func_111126_e();
    }

    /** getAttributeMap */
    public AbstractAttributeMap func_110140_aT() {
        return attributes;
    }

    /** writeEntityToNBT: health, and each attribute with its base and modifiers. */
    @Override
    protected void func_70014_b(NBTTagCompound compound) {
        compound.func_74782_a("Health", new NBTTagFloat(health));
        NBTTagList list = new NBTTagList();
        for (IAttributeInstance instance : attributes.func_111146_a()) {
            NBTTagCompound attribute = new NBTTagCompound();
            attribute.func_74778_a("Name", instance.func_111123_a().func_111108_a());
            attribute.func_74782_a("Base", new NBTTagDouble(instance.func_111125_b()));
            NBTTagList modifiers = new NBTTagList();
            for (AttributeModifier modifier : instance.func_111122_c()) {
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74778_a("Name", modifier.func_111166_b());
                entry.func_74782_a("Amount", new NBTTagDouble(modifier.func_111164_d()));
                entry.func_74768_a("Operation", modifier.func_111169_c());
                entry.func_74772_a("UUIDMost", modifier.func_111167_a().getMostSignificantBits());
                entry.func_74772_a("UUIDLeast", modifier.func_111167_a().getLeastSignificantBits());
                modifiers.func_74742_a(entry);
            }
            if (modifiers.func_74745_c() > 0) {
                attribute.func_74782_a("Modifiers", modifiers);
            }
            list.func_74742_a(attribute);
        }
        compound.func_74782_a("Attributes", list);
    }

    /** getCombatTracker */
    public CombatTracker func_110142_aN() {
        return combatTracker;
    }

    @Override
    public boolean func_70089_S() {
        return !field_70128_L && health > 0F;
    }

    /** attackEntityFrom: takes the damage; at zero health the entity dies. */
    public boolean func_70097_a(DamageSource source, float amount) {
        if (!func_70089_S()) {
            return false;
        }
        // Damage is taken whole here, with no invulnerability ticks, armor or hurt cooldown as in
        // the game.
        combatTracker.func_76122_a(source, health, amount);
        func_70606_j(health - amount);
        if (health <= 0F) {
            func_70645_a(source);
        }
        return true;
    }

    /** onDeath: posts the death event; a cancelled death leaves the entity alive at half a heart. */
    public void func_70645_a(DamageSource cause) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, cause))) {
            // A cancelled death restores half a heart here; Forge's onDeath simply returns and
            // leaves the health as it was.
            health = 0.5F;
            return;
        }
        onDied();
    }

    /** What follows a death: a mob leaves the world; a player waits for its respawn. */
    protected void onDied() {
        // The mob is removed at once; in the game it stays until deathTime reaches 20, and this
        // stub never advances field_70725_aQ.
        func_70106_y();
    }

    @Override
    public void func_174812_G() {
        func_70097_a(DamageSource.field_76380_i, Float.MAX_VALUE);
    }
}
