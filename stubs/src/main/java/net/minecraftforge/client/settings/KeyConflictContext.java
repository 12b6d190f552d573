// Stand-in for Forge 1.12.2's KeyConflictContext: bindings for the game (no screen open) or for screens.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /**
     * Forge also has UNIVERSAL, absent here.
     */
    GUI {
        @Override
        public boolean isActive() {
            return Minecraft.func_71410_x().field_71462_r != null;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return !GUI.isActive();
        }
    }
}
