// Stand-in for Forge 1.12.2's FMLPreInitializationEvent: only the members this mod calls.
package net.minecraftforge.fml.common.event;

import java.io.File;

import net.minecraftforge.fml.relauncher.Side;

public class FMLPreInitializationEvent {
    private final File configDirectory;
    private final String modId;
    private final Side side;

    public FMLPreInitializationEvent(File configDirectory, String modId, Side side) {
        this.configDirectory = configDirectory;
        this.modId = modId;
        this.side = side;
    }

    public File getModConfigurationDirectory() {
        return configDirectory;
    }

    public File getSuggestedConfigurationFile() {
        return new File(configDirectory, modId + ".cfg");
    }

    public Side getSide() {
        return side;
    }
}
