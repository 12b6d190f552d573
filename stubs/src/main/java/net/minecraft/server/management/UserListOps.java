// Stand-in for Minecraft 1.12.2's UserListOps: the operators by UUID, kept in memory.
package net.minecraft.server.management;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class UserListOps {
    /**
     * Keeps insertion order for func_152685_a; vanilla holds entries in a HashMap keyed by UUID
     * string.
     */
    private final Map<UUID, UserListOpsEntry> entries = new LinkedHashMap<UUID, UserListOpsEntry>();

    /** getEntry */
    public UserListOpsEntry func_152683_b(GameProfile profile) {
        return entries.get(profile.getId());
    }

    /** addEntry */
    public void func_152687_a(UserListOpsEntry entry) {
        entries.put(entry.getProfile().getId(), entry);
    }

    /** removeEntry */
    public void func_152684_c(GameProfile profile) {
        entries.remove(profile.getId());
    }

    /** getKeys: the operators' names */
    public String[] func_152685_a() {
        String[] names = new String[entries.size()];
        int i = 0;
        for (UserListOpsEntry entry : entries.values()) {
            names[i++] = entry.getProfile().getName();
        }
        return names;
    }
}
