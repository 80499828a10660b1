/*
 * Authenticates channels on a thread pool and keeps one cached channel for each client type and
 * code. Each instance registers its client type in a static map; a second instance for a type
 * already taken throws. auth hands an AuthRunner to the pool. The runner gets a code from doAuth,
 * stores it as a channel attribute, caches the channel, closes the channel it replaced and calls
 * onAuthSuccess. close and destory remove this type's channels from the cache and fire
 * onChannelClosed.
 */
package com.gitee.obvolix.socket.protocol.core.service;

import com.gitee.obvolix.able.exception.ServiceException;
import com.gitee.obvolix.socket.protocol.enums.BaseKeys;
import com.gitee.obvolix.socket.protocol.utils.ChannelCache;
import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;
import com.gitee.obvolix.socket.protocol.utils.IpUtils;
import com.gitee.obvolix.socket.protocol.utils.ThreadUtils;

import io.netty.channel.Channel;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接认证服务. 
 * 
 * <p>异步执行认证, 认证成功后按客户端类型和标识值缓存连接. 
 * 
 * 
 */
public abstract class ConnectionAuthService {

	/** log */
	private Logger log = LoggerFactory.getLogger(getClass());
	/** 客户端类型, 用于用户身份认证分组 */
	private String clientType;

	/** 实例缓存 */
	private static Map<String, ConnectionAuthService> instances = new HashMap<String, ConnectionAuthService>();

	/** 异步执行器 */
	private ExecutorService asyncExecutor;

	/**
	 * 构造函数.
	 * 
	 * @param clientType   客户端类型
	 */
	public ConnectionAuthService(String clientType) {
		this.clientType = clientType;
		// If two different subclasses pass "dev", the second is told to check getClientType; the
		// same class built twice is told it can't be made more than once. The throw comes before
		// the pool is made.
		if (instances.containsKey(clientType) == true) {
			ConnectionAuthService old = instances.get(clientType);
			String prex1 = "ConnectionAuthService instance of " + clientType + " already registered to " + old.getClass().getName() + ".";
			String prex2 = old.getClass() == this.getClass() ? this.getClass().getName() + " can't be instantiated for many times!"
					: "Please check " + this.getClass().getName() + ".getClientType().";
			throw new IllegalStateException(prex1 + "\n" + prex2);
		}
		instances.put(clientType, this);
		asyncExecutor = Executors.newFixedThreadPool(ThreadUtils.ioThreadPoolSize());
	}

	/**
	 * 执行认证. 获取Channel对应的唯一标识值.
	 * 
	 * <p>抛出异常时连接将被关闭. 
	 * 
	 * @param channel      网络通道
	 * @throws ServiceException   执行出现异常
	 * @return          唯一标识值
	 */
	protected String doAuth(Channel channel) throws ServiceException {
		// By default the code is the remote address text; a channel with no remote address gets a
		// null code.
		SocketAddress remoteAddress = channel.remoteAddress();
		return remoteAddress == null ? null : IpUtils.toString(remoteAddress);
	}

	/**
	 * 获取通道对应的标识值.
	 *
	 * @param channel      网络通道
	 * @return          标识值
	 */
	protected String getRemoteCode(Channel channel) {
		return channel.attr(BaseKeys.REMOTE_CODE).get();
	}

	/**
	 * 设定通道对应的标识值.
	 *
	 * @param channel     通道
	 * @param remoteCode  标识值
	 */
	protected void setRemoteCode(Channel channel, String remoteCode) {
		// A null code leaves the attribute unset, so the channel still looks unauthorized to
		// AuthRunner and close.
		if (remoteCode != null) {
			channel.attr(BaseKeys.REMOTE_CODE).set(remoteCode);
		}
	}

	/**
	 * 认证成功回调方法.
	 * 
	 * @param channel      网络句柄
	 * @param code         唯一标识值
	 * @throws ServiceException   执行过程出现异常
	 */
	protected void onAuthSuccess(Channel channel, String code) throws ServiceException {
		return;
	}

	/**
	 * 网络通道关闭时触发.
	 * 
	 * @param channel      网络通道
	 * @param code         唯一标识值
	 * @throws ServiceException   执行异常
	 */
	protected void onChannelClosed(Channel channel, String code) throws ServiceException {
		return;
	}

	/**
	 * 获取对应的连接Channel.
	 * 
	 * @param code      连接标识值
	 * @return          Channel
	 */
	public Channel getChannel(String code) {
		return ChannelCache.me.get(clientType, code);
	}

	/**
	 * 认证客户端.
	 *
	 * @param channel      网络通道
	 */
	public void auth(Channel channel) {
		asyncExecutor.execute(new AuthRunner(channel));
	}

	/**
	 * 关闭网络通道.
	 * 
	 * @param channel      网络通道
	 */
	public void close(Channel channel) {
		// A channel that was never authenticated has no code and has no cache entry to remove.
		String code = this.getRemoteCode(channel);
		if (code == null) {
			return;
		}

		Channel older = ChannelCache.me.get(clientType, code);
		// This identity check keeps a newer channel's entry. For example, A and then B
		// authenticate as "x", the cache holds B and A is closed; close(A) finds B, so it only
		// logs.
		if (older == channel && ChannelCache.me.remove(clientType, code, channel)) {
			try {
				onChannelClosed(channel, code);
			} catch (Exception e) {
				log.error("{} Failed to execute onChannelClosed, type={}, code={}, {}.", ChannelUtils.code(channel), clientType, code, e.toString());
			}
		} else {
			log.info("{} Old channel closed, type={}, code={}.", ChannelUtils.code(channel), clientType, code);
		}
	}

	/**
	 * 销毁方法.
	 */
	protected void destory() {
		// Keys hold the client type and a colon before the code, so type "dev" matches "dev:abc"
		// but type "de" does not.
		for (Map.Entry<String, Channel> entry : ChannelCache.me.entries()) {
			// The cache holds every client type; only this service's channels are closed.
			if (!entry.getKey().startsWith(clientType + ":")) {
				continue;
			}
			Channel channel = entry.getValue();
			// The code attribute is still set after channel.close(), so this.close still finds the
			// entry, removes it and calls onChannelClosed.
			channel.close();
			this.close(channel);
			log.debug("{} Channel closed, type={}, code={}.", ChannelUtils.code(channel), clientType, entry.getKey());
		}
		// shutdown rejects new auth tasks but lets the ones already queued run.
		asyncExecutor.shutdown();
	}

	/**
	 * 获取客户端类型.
	 *
	 * @return        类型标识值
	 */
	protected String getClientType() {
		return clientType;
	}

	private class AuthRunner implements Runnable {

		private Channel channel;

		public AuthRunner(Channel channel) {
			this.channel = channel;
		}

		@Override
		public void run() {
			String type = clientType;
			String older = ConnectionAuthService.this.getRemoteCode(channel);
			// A repeated auth on a channel that already has a code does not run doAuth again.
			if (older != null) {
				log.info("[{}]Client has been authorized, type={}, code={}.", ChannelUtils.code(channel), type, older);
				return;
			}

			String code;
			try {
				code = ConnectionAuthService.this.doAuth(channel);
			} catch (Throwable e) {
				log.error("[{}]Client authorize error, type={}, {}.", ChannelUtils.code(channel), type, e.toString());
				channel.close();
				return;
			}
			ConnectionAuthService.this.setRemoteCode(channel, code);

			// The returned channel is the one cached before under this type and code. Closing it
			// keeps one live connection per code, and its own close() then takes the "old channel"
			// branch.
			Channel previous = ChannelCache.me.put(type, code, channel);
			log.info("{} Client authorize success, type={}, code={}.", ChannelUtils.code(channel), type, code);

			if (previous != null) {
				log.trace("Will close old connect, type={}, code={}, channel.id={}.", clientType, code, previous.id());
				previous.close();
			}

			// A failing hook is only logged; the channel stays open and cached.
			try {
				ConnectionAuthService.this.onAuthSuccess(channel, code);
			} catch (Throwable e) {
				log.error("Failed to execute OnAuthSuccess, type={}, code={}, {}.", clientType, code, e.toString());
			}

			// A channel closed while auth ran found no code in close(), so it is closed here
			// once more to leave the cache.
			if (!channel.isOpen()) {
				ConnectionAuthService.this.close(channel);
			}
		}
	}

}
