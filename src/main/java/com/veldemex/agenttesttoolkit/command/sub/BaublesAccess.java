package com.veldemex.agenttesttoolkit.command.sub;

import com.veldemex.agenttesttoolkit.integration.BaublesBridge;
import com.veldemex.agenttesttoolkit.integration.Integrations;
import com.veldemex.agenttesttoolkit.logging.ToolkitLog;

import net.minecraft.command.CommandException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Hands the slot commands the Baubles bridge, wrapped so that a provider that
 * cannot be driven is logged before the failure reaches the sender.
 */
final class BaublesAccess {

    private BaublesAccess() {
    }

    /**
     * @return the recording Baubles bridge, or {@code null} when Baubles is not
     *     present
     */
    static BaublesBridge bridge() {
        BaublesBridge bridge = Integrations.baubles();
        // Every bridge handed out is wrapped, so slot commands never reach the bare integration
        // and miss the logging.
        return bridge == null ? null : new Recording(bridge);
    }

    /**
     * A pass-through bridge that logs an unsupported-provider {@link CommandException}
     * before rethrowing it.
     */
    static final class Recording implements BaublesBridge {

        private final BaublesBridge bridge;

        Recording(BaublesBridge bridge) {
            this.bridge = bridge;
        }

        /**
         * The methods that cannot throw CommandException are passed straight through.
         */
        @Override
        public int slotCount(EntityPlayer player) {
            return bridge.slotCount(player);
        }

        @Override
        public String slotType(EntityPlayer player, int slot) throws CommandException {
            try {
                return bridge.slotType(player, slot);
            } catch (CommandException e) {
                throw recorded(e);
            }
        }

        @Override
        public ItemStack get(EntityPlayer player, int slot) {
            return bridge.get(player, slot);
        }

        @Override
        public boolean accepts(EntityPlayer player, int slot, ItemStack stack) {
            return bridge.accepts(player, slot, stack);
        }

        @Override
        public void set(EntityPlayer player, int slot, ItemStack stack) throws CommandException {
            try {
                bridge.set(player, slot, stack);
            } catch (CommandException e) {
                throw recorded(e);
            }
        }

        /**
         * Log the provider that cannot be driven, named by the exception's first
         * argument, and hand the exception back.
         */
        private static CommandException recorded(CommandException e) {
            // Only the unsupported-provider key is logged. Every other CommandException passes
            // through silently, and the same instance is always returned.
            if ("devtool.baubles.unsupported".equals(e.getMessage())) {
                Object[] objects = e.func_74844_a();
                ToolkitLog.error("Baubles provider cannot be driven",
                        objects == null || objects.length == 0 ? null : String.valueOf(objects[0]));
            }
            return e;
        }
    }
}
