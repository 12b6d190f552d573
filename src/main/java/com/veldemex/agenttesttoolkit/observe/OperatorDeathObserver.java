/*
 * Records a death of the bound operator, or of a player with a running bundle, as one
 * OPERATOR_DEATH record, then tells the bundle scheduler. It handles only server-side player
 * deaths that no earlier handler cancelled. The last recorded player's UUID and world tick are
 * kept as instance state, so a repeat event for that player in the same tick is dropped. Missing
 * values are written as "none" rather than left empty.
 */
package com.veldemex.agenttesttoolkit.observe;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.BundleScheduler;
import com.veldemex.agenttesttoolkit.bundle.Bundles;
import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.logging.RecordContext;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.SessionStamp;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Records deaths of the bound operator or of a player running a bundle, and
 * notifies the bundle scheduler.
 */
public final class OperatorDeathObserver {

    /**
     * Placeholder for an absent damage source, source entity, death message, bundle or step, so
     * those fields always carry a value.
     */
    static final String NONE = "none";

    private UUID lastPlayer;

    /**
     * With lastPlayer starting null, no event counts as a repeat before the first recorded death.
     */
    private long lastTick = Long.MIN_VALUE;

    /**
     * Running at LOWEST priority lets the isCanceled check see the final decision of every other
     * handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntityLiving() instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.getEntityLiving();
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        UUID playerUuid = player.func_110124_au();
        long tick = player.field_70170_p.func_82737_E();
        // Ignore a repeated death event for the same player in the same tick.
        if (playerUuid.equals(lastPlayer) && tick == lastTick) {
            return;
        }
        BundleScheduler scheduler = Bundles.scheduler();
        BundleExecution execution = scheduler.runningFor(playerUuid);
        OperatorBinding operator = ToolkitState.getOperator();
        // Deaths of players with no running bundle who are not the bound operator end here,
        // leaving the repeat state unchanged.
        if (execution == null && (operator == null || !operator.isPlayer(playerUuid))) {
            return;
        }
        // The repeat state changes only for deaths that are actually recorded.
        lastPlayer = playerUuid;
        lastTick = tick;

        LogRecord record = RecordContext.stamp(LogRecord.of(EventType.OPERATOR_DEATH),
                RecordContext.snapshot(player.field_70170_p));
        SessionStamp.apply(record);
        record.add("player", player.func_70005_c_());
        record.add("playerUuid", playerUuid.toString());
        record.addEntityPos("pos", player.field_70165_t, player.field_70163_u, player.field_70161_v);
        record.add("dimension", player.field_70170_p.field_73011_w.getDimension());
        DamageSource source = event.getSource();
        record.add("damageType", source == null ? NONE : source.func_76355_l());
        addSource(record, "trueSource", source == null ? null : source.func_76346_g());
        addSource(record, "immediateSource", source == null ? null : source.func_76364_f());
        ITextComponent message = player.func_110142_aN().func_151521_b();
        record.add("deathMessage", message == null ? NONE : message.func_150260_c());
        record.add("bundle", execution == null ? NONE : execution.getBundleName());
        // Without a running bundle the index is forced to -1; any negative index becomes "none",
        // while an index of 3 is written as "3".
        int step = execution == null ? -1 : execution.getLastDispatchedIndex();
        record.add("step", step < 0 ? NONE : String.valueOf(step));
        ToolkitLog.write(record);
        // The death record is written before the scheduler is told.
        scheduler.operatorDied(playerUuid);
    }

    /**
     * Writes field as the entity type plus a fieldUuid entry, or only field as "none" with no Uuid
     * entry when the entity is null.
     */
    private static void addSource(LogRecord record, String field, Entity entity) {
        if (entity == null) {
            record.add(field, NONE);
            return;
        }
        record.add(field, typeOf(entity));
        record.add(field + "Uuid", entity.func_110124_au().toString());
    }

    /**
     * Players get a fixed id; other entities use their registry key, falling back to the class's
     * simple name when no key is found.
     */
    static String typeOf(Entity entity) {
        if (entity instanceof EntityPlayer) {
            return "minecraft:player";
        }
        net.minecraft.util.ResourceLocation key = EntityList.func_191301_a(entity);
        return key == null ? entity.getClass().getSimpleName() : key.toString();
    }
}
