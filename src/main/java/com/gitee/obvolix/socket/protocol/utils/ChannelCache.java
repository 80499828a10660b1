package com.gitee.obvolix.socket.protocol.utils;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 长连接处理缓存器
 * 
 */
public class ChannelCache {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * This is the single shared instance, since the constructor is private.
     */
    public static ChannelCache me = new ChannelCache();

    private Map<String, Channel> cache = new ConcurrentHashMap<String, Channel>();

    private ChannelCache() {
    }

    public Channel put(String type, String code, Channel channel) {
        // Entries are keyed as "type:code". A new channel replaces the old one for the same key,
        // and the replaced channel is returned.
        Channel older = cache.put(type + ":" + code, channel);
        if (log.isTraceEnabled()) {
            String chn = ChannelUtils.code(channel);
            String address = IpUtils.toString(channel.remoteAddress());
            log.trace("{} Channel put in cache, type={}, code={}, address={}.", 
                    chn, type, code, address);
        }
        return older;
    }

    public Channel get(String type, String code) {
        if (!cache.containsKey(type + ":" + code)) {
            log.trace("Cached channel not found, type={}, code={}.", type, code);
        }
        return cache.get(type + ":" + code);
    }

    /** 删除有效信道
     * 
     * @param type           信道类型
     * @param code           信道号
     * @param channel        要删除的信道
     * @return boolean       是否删除成功
     */
    public boolean remove(String type, String code, Channel channel) {
        // The entry is removed only while it still maps to this exact channel, so cleanup for an
        // old channel cannot evict a newer one under the same key.
        return cache.remove(type + ":" + code, channel);
    }

    public Channel remove(String type, String code) {
        return cache.remove(type + ":" + code);
    }

    /**
     * This is the live entry set of the map, not a snapshot.
     */
    public Set<Map.Entry<String, Channel>> entries() {
        return cache.entrySet();
    }

}
