/*
 * Sends a short proof string from client to server and hands it, with the player who sent it, to
 * LocalJoinListener.onProof. toBytes and fromBytes write and read that single UTF-8 string, so
 * both sides share a one-field wire form. The handler drops the message when there is no sender,
 * no server or an invalid proof, and otherwise delivers it later in a Runnable given to
 * func_152344_a.
 */
package com.veldemex.agenttesttoolkit.net;

import com.veldemex.agenttesttoolkit.inbox.LocalJoinListener;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 本地加入凭证：客户端提交凭证，服务端在主线程交给 LocalJoinListener。
 */
public final class LocalJoinProof implements IMessage {

    /** 超出长度的凭证一律拒绝。 */
    static final int MAX_LENGTH = 64;

    private String proof;

    public LocalJoinProof() {}

    public LocalJoinProof(String proof) {
        // Null becomes the empty string so toBytes has a string to write; length is not checked
        // here, only by isValid where the message is received.
        this.proof = proof == null ? "" : proof;
    }

    boolean isValid() {
        return proof != null && proof.length() <= MAX_LENGTH;
    }

    public String getProof() {
        return proof;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        proof = ByteBufUtils.readUTF8String(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, proof);
    }

    public static final class Handler implements IMessageHandler<LocalJoinProof, IMessage> {
        @Override
        public IMessage onMessage(final LocalJoinProof message, MessageContext ctx) {
            final EntityPlayerMP sent = ctx.getServerHandler().field_147369_b;
            final UUID player = sent == null ? null : sent.func_110124_au();
            final MinecraftServer server = sent == null ? null : sent.func_184102_h();
            if (server == null || !message.isValid()) {
                return null;
            }
            server.func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // The player is looked up again by the UUID captured on arrival rather than
                    // reusing the sender object; if that lookup gives null, the proof is dropped.
                    EntityPlayerMP current = server.func_184103_al().func_177451_a(player);
                    if (current != null) {
                        LocalJoinListener.onProof(current, message.getProof());
                    }
                }
            });
            return null;
        }
    }
}
