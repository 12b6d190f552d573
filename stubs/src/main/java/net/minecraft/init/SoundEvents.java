// Stand-in for Minecraft 1.12.2's SoundEvents: only the sounds this mod plays.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundEvents {
    /** BLOCK_NOTE_PLING */
    public static final SoundEvent field_189107_dL = new SoundEvent(new ResourceLocation("block.note.pling"));
}
