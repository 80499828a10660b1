/*
 * Answers the peer's heartbeat instead of sending its own. An inbound buffer whose readable bytes
 * equal the ping pattern is swallowed, and if a pong pattern was given, the pong is written back.
 * Every other buffer is forwarded untouched.
 */
package com.gitee.obvolix.socket.protocol.core.idle;

import com.gitee.obvolix.tools.codec.HexTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

/** 客户端被动发送断链保持串的处理器
 *
 *
 */
public class ClientSilentKeepAliveHandler extends SimpleChannelInboundHandler<ByteBuf> implements IClientKeepAliveHandler {

	/** 保持连接串 */
	private ByteBuf ping;
	
	/** 回应连接串 */
	private ByteBuf pong;
	
	/** 构造函数 */
	public ClientSilentKeepAliveHandler(String idleState, String pingString) {
		this(HexTools.toBytes(pingString));
	}
	
	/** 构造函数 */
	public ClientSilentKeepAliveHandler(String idleState, String pingString, String pongString) {
		this(HexTools.toBytes(pingString), HexTools.toBytes(pongString));
	}
	
	/** 构造函数 */
	public ClientSilentKeepAliveHandler(byte[] ping) {
		this(ping, null);
	}
	
	/** 构造函数 */
	public ClientSilentKeepAliveHandler(byte[] ping, byte[] pong) {
		// Auto-release is off. This handler releases only the ping frames it swallows, and
		// forwarded buffers stay owned by later handlers.
		super(false);
		Objects.requireNonNull(ping, "ping");
		// The copy is wrapped as unreleasable, so the single buffer outlives every write made from
		// it.
		this.ping = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer(ping));
		if (pong != null) {
			this.pong = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer(pong));
		}
	}
	
	@Override
	public void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		if (ping.equals(msg)) {
			try {
				if (pong != null) {
					// duplicate() shares the bytes but has its own indexes, so writing never moves
					// the stored pong's reader index.
					ctx.channel().writeAndFlush(pong.duplicate());
				}
			} finally {
				// The release sits in finally, so the ping frame is freed even if the write
				// throws.
				ReferenceCountUtil.release(msg);
			}
		} else { // 如果不是ping对象，转发给下一个处理器
			ctx.fireChannelRead(msg);
		}
	}
}
