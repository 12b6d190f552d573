// Stand-in for Forge 1.12.2's KeyModifier: the modifier key a key binding needs held (none, for the stand-in's
// bindings).
package net.minecraftforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE
}
