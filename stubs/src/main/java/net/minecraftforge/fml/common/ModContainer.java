// Stand-in for Forge 1.12.2's ModContainer: only the members this mod calls.
package net.minecraftforge.fml.common;

/**
 * Forge's ModContainer is an interface; here it is a plain class.
 */
public class ModContainer {
    private final String modId;
    private final String name;
    private final String version;
    private final Object mod;
    private final ModMetadata metadata = new ModMetadata();

    public ModContainer(String modId, String name, String version, Object mod) {
        this.modId = modId;
        this.name = name;
        this.version = version;
        this.mod = mod;
    }

    public String getModId() {
        return modId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayVersion() {
        return version;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public Object getMod() {
        return mod;
    }
}
