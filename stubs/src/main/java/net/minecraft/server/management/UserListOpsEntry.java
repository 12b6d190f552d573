// Stand-in for Minecraft 1.12.2's UserListOpsEntry: only the members this mod calls.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

public class UserListOpsEntry {
    private final GameProfile profile;
    private final int permissionLevel;

    public UserListOpsEntry(GameProfile profile, int permissionLevel) {
        this.profile = profile;
        this.permissionLevel = permissionLevel;
    }

    /** getPermissionLevel */
    public int func_152644_a() {
        return permissionLevel;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
