// Stand-in for Minecraft 1.12.2's GameSettings: the key bindings, the camera view and a few switches; the key
// codes, the tutorial step and the subtitles switch are kept in options.txt in the game folder
// ("key_<description>:<code>", "tutorialStep:<name>", "showSubtitles:<true|false>").
package net.minecraft.client.settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraftforge.client.settings.KeyConflictContext;

public class GameSettings {
    /** keyBindChat: T opens the chat. */
    public final KeyBinding keyBindChat = new KeyBinding("key.chat", KeyConflictContext.IN_GAME, 20,
            "key.categories.multiplayer");
    /** keyBindCommand: / opens the chat with a slash. */
    public final KeyBinding keyBindCommand = new KeyBinding("key.command", KeyConflictContext.IN_GAME, 53,
            "key.categories.multiplayer");
    /** keyBindAttack: the left mouse button (mouse buttons are key codes below 0). */
    public final KeyBinding field_74312_F = new KeyBinding("key.attack", KeyConflictContext.IN_GAME, -100,
            "key.categories.gameplay");
    /** keyBindUseItem: the right mouse button. */
    public final KeyBinding field_74313_G = new KeyBinding("key.use", KeyConflictContext.IN_GAME, -99,
            "key.categories.gameplay");
    /** keyBindPickBlock: the middle mouse button. */
    public final KeyBinding field_74322_I = new KeyBinding("key.pickItem", KeyConflictContext.IN_GAME, -98,
            "key.categories.gameplay");
    /** keyBindInventory: E. */
    public final KeyBinding field_151445_Q = new KeyBinding("key.inventory", KeyConflictContext.IN_GAME, 18,
            "key.categories.inventory");
    /** keyBindsHotbar: the number keys 1 to 9. */
    public final KeyBinding[] field_151456_ac = new KeyBinding[9];
    /** keyBindings */
    public KeyBinding[] field_74324_K;
    /** thirdPersonView: 0 first person, 1 behind, 2 in front */
    public int field_74320_O;
    /** pauseOnLostFocus */
    public boolean field_82881_y = true;
    /** advancedItemTooltips */
    public boolean field_82882_x;
    /** hideGUI */
    public boolean field_74319_N;
    /** showSubtitles */
    public boolean field_186717_N;
    /** tutorialStep */
    public TutorialSteps field_193631_S = TutorialSteps.MOVEMENT;

    private final File optionsFile;

    public GameSettings(File gameDir) {
        for (int i = 0; i < 9; i++) {
            field_151456_ac[i] = new KeyBinding("key.hotbar." + (i + 1), KeyConflictContext.IN_GAME, 2 + i,
                    "key.categories.inventory");
        }
        field_74324_K = new KeyBinding[] {field_74312_F, field_74313_G, field_74322_I, keyBindChat, keyBindCommand,
                field_151445_Q, field_151456_ac[0], field_151456_ac[1], field_151456_ac[2], field_151456_ac[3],
                field_151456_ac[4], field_151456_ac[5], field_151456_ac[6], field_151456_ac[7], field_151456_ac[8]};
        optionsFile = new File(gameDir, "options.txt");
        loadOptions();
    }

    /** Reads options.txt, if there is one. */
    public void loadOptions() {
        List<String> lines;
        try {
            lines = optionsFile.isFile() ? Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<String>();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + optionsFile, e);
        }
        for (String line : lines) {
            int colon = line.lastIndexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon);
            String value = line.substring(colon + 1).trim();
            if ("tutorialStep".equals(key)) {
                field_193631_S = TutorialSteps.byName(value);
            } else if ("showSubtitles".equals(key)) {
                field_186717_N = Boolean.parseBoolean(value);
            }
            for (KeyBinding binding : field_74324_K) {
                if (key.equals("key_" + binding.func_151464_g())) {
                    binding.setKeyCode(Integer.parseInt(value));
                }
            }
        }
        KeyBinding.resetKeyBindingArrayAndHash();
    }

    /** Writes options.txt. */
    public void saveOptions() {
        List<String> lines = new ArrayList<String>();
        lines.add("tutorialStep:" + field_193631_S.func_193308_a());
        lines.add("showSubtitles:" + field_186717_N);
        for (KeyBinding binding : field_74324_K) {
            lines.add("key_" + binding.func_151464_g() + ":" + binding.func_151463_i());
        }
        try {
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + optionsFile, e);
        }
    }
}
