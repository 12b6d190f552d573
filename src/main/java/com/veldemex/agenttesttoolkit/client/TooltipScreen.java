package com.veldemex.agenttesttoolkit.client;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextFormatting;

/**
 * An inventory screen over the player's own container that draws the tooltip
 * of one inventory slot as though the pointer were on it, with the given
 * modifier keys held. Clicks and drags are ignored.
 */
final class TooltipScreen extends GuiContainer {

    private final EntityPlayer player;
    private final int inventoryIndex;
    private final boolean advanced;
    /**
     * Held both while the tooltip is drawn and while the lines are built.
     */
    private final int[] keys;

    /** The keys that were down when the lines were last built. */
    private String keysSeen = "";

    TooltipScreen(EntityPlayer player, int inventoryIndex, boolean advanced, int[] keys) {
        super(player.field_71069_bz);
        this.player = player;
        this.inventoryIndex = inventoryIndex;
        this.advanced = advanced;
        this.keys = keys;
    }

    /** The slot showing the inventory index, or null when there is none. */
    private Slot slot() {
        for (Slot slot : field_147002_h.field_75151_b) {
            // Matched by inventory and index rather than slot number. The first match wins.
            if (slot.field_75224_c == player.field_71071_by && slot.getSlotIndex() == inventoryIndex) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public void func_73863_a(final int mouseX, final int mouseY, float partialTicks) {
        Slot slot = slot();
        // The pointer goes to the middle of the slot, or stays where it is
        // when the slot is not on this screen.
        int x = slot == null ? mouseX : field_147003_i + slot.field_75223_e + 8;
        int y = slot == null ? mouseY : field_147009_r + slot.field_75221_f + 8;
        func_146276_q_();
        // The moved pointer is passed on, so the container draws as though hovered at the slot.
        super.func_73863_a(x, y, partialTicks);
        // The keys are held while the tooltip is drawn.
        ModifierKeys.holding(keys, new Callable<Void>() {
            @Override
            public Void call() {
                TooltipScreen.this.func_191948_b(x, y);
                return null;
            }
        });
    }

    @Override
    public List<String> func_191927_a(ItemStack stack) {
        List<String> list = stack.func_82840_a(Minecraft.func_71410_x().field_71439_g, advanced ? ITooltipFlag.TooltipFlags.ADVANCED : ITooltipFlag.TooltipFlags.NORMAL);
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                // The list is changed in place and returned: the first line takes the rarity
                // colour, the rest gray.
                list.set(i, stack.func_77973_b().getForgeRarity(stack).getColor() + list.get(i));
            } else {
                list.set(i, TextFormatting.GRAY + list.get(i));
            }
        }
        return list;
    }

    /**
     * The tooltip lines for the stack, built with the given keys held, so a
     * tooltip that changes with a held key shows that form.
     */
    List<String> lines(final ItemStack stack) {
        return ModifierKeys.holding(keys, new Callable<List<String>>() {
            @Override
            public List<String> call() {
                // Read inside the callable, while the keys are held, not after they are let go.
                keysSeen = ModifierKeys.seen();
                return func_191927_a(stack);
            }
        });
    }

    /** The keys that were down while the lines were being built. */
    String keysSeen() {
        return keysSeen;
    }

    protected void func_146979_b(int mouseX, int mouseY) {
        // The crafting label, as the player's inventory screen draws it.
        field_146289_q.func_78276_b(I18n.func_135052_a("container.crafting", new Object[0]), 97, 8, 4210752);
    }

    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Colour reset to white so the background texture is drawn untinted.
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        this.field_146297_k.func_110434_K().func_110577_a(field_147001_a);
        func_73729_b(field_147003_i, field_147009_r, 0, 0, field_146999_f, field_147000_g);
        // The player model, turned toward the pointer.
        GuiInventory.func_147046_a(field_147003_i + 51, field_147009_r + 75, 30, (float) (field_147003_i + 51) - mouseX, (float) (field_147009_r + 75 - 50) - mouseY, field_146297_k.field_71439_g);
    }

    // Slot clicks and mouse input do nothing on this screen.

    protected void func_184098_a(Slot slotIn, int slotId, int mouseButton, ClickType type) {
    }

    /**
     * Left empty, so pressing on this screen moves no stack.
     */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
    }

    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }
}
