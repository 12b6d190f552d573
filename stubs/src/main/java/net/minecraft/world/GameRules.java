// Stand-in for Minecraft 1.12.2's GameRules: only the members this mod calls.
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    private final Map<String, String> rules = new HashMap<String, String>();

    /**
     * Only these five rules exist here, so others such as mobGriefing read false until set, though
     * the game starts them true.
     */
    public GameRules() {
        rules.put("sendCommandFeedback", "true");
        rules.put("commandBlockOutput", "true");
        rules.put("logAdminCommands", "true");
        rules.put("keepInventory", "false");
        rules.put("doDaylightCycle", "true");
    }

    /** getBoolean */
    public boolean func_82766_b(String name) {
        return "true".equals(rules.get(name));
    }

    /** setOrCreateGameRule */
    public void func_82764_b(String name, String value) {
        rules.put(name, value);
    }
}
