// Stand-in for Forge 1.12.2's NetworkDispatcher: kept on the server's end of a connection (as an attribute of
// its netty channel) with the mod list the client announced at login.
package net.minecraftforge.fml.common.network.handshake;

import io.netty.util.AttributeKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.NetworkManager;

public class NetworkDispatcher {
    private static final AttributeKey<NetworkDispatcher> DISPATCHER = AttributeKey.valueOf("fml:dispatcher");

    private final Map<String, String> modList;

    /** Attaches the dispatcher to the server's end of a connection, with the mods (id to version) the client announced. */
    public NetworkDispatcher(NetworkManager manager, Map<String, String> remoteMods) {
        this.modList = Collections.unmodifiableMap(new LinkedHashMap<String, String>(remoteMods));
        manager.channel().attr(DISPATCHER).set(this);
    }

    /** The dispatcher of a connection, or null when none was attached. */
    public static NetworkDispatcher get(NetworkManager manager) {
        return manager.channel().attr(DISPATCHER).get();
    }

    /** The remote side's mods, id to version. */
    public Map<String, String> getModList() {
        return modList;
    }
}
