// Stand-in for Minecraft 1.12.2's WorldClient: the client's copy of the world it is connected to.
package net.minecraft.client.multiplayer;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldInfo;

public class WorldClient extends World {
    private final NetHandlerPlayClient connection;
    /**
     * Fresh here; Minecraft's client world takes its WorldInfo from the join packet's settings.
     */
    private final WorldInfo worldInfo = new WorldInfo();
    private final Scoreboard scoreboard = new Scoreboard();

    /** {@code time}: the server world's time at the join, which the client's then keeps in step with. */
    public WorldClient(NetHandlerPlayClient connection, int dimension, long time) {
        super(true, dimension, 0L, null, null, new GameRules());
        this.connection = connection;
        setTotalWorldTime(time);
    }

    /** sendQuittingDisconnectingPacket: closes the connection to the server. */
    public void func_72882_A() {
        connection.func_147298_b().func_150718_a(new TextComponentString("Quitting"));
    }

    /** getWorldInfo */
    public WorldInfo func_72912_H() {
        return worldInfo;
    }

    /** getScoreboard */
    public Scoreboard func_96441_U() {
        return scoreboard;
    }
}
