/*
 * Checks three helpers. IpUtils parses and prints "host:port" text, and ChannelUtils forms a
 * channel's display code from its short id, its address and any REMOTE_CODE. ThreadUtils sizes
 * thread pools from the number of available processors.
 */
package com.gitee.obvolix.socket.protocol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.gitee.obvolix.socket.protocol.enums.BaseKeys;

import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void parsesAndPrintsAddresses() {
        assertEquals(new InetSocketAddress("127.0.0.1", 9000), IpUtils.parseSocketAddress("9000"));
        assertEquals(new InetSocketAddress("localhost", 80), IpUtils.parseSocketAddress("localhost:80"));
        assertEquals("my-host.lan", IpUtils.getIp("my-host.lan:8080"));
        assertEquals(8080, IpUtils.getPort("my-host.lan:8080"));
        assertEquals("127.0.0.1:80", IpUtils.toString(new InetSocketAddress("127.0.0.1", 80)));
        // A null address prints as "UNKNOWN".
        assertEquals("UNKNOWN", IpUtils.toString(null));
    }

    @Test
    public void rejectsAddressesWithoutPort() {
        assertThrows(IllegalArgumentException.class, () -> IpUtils.parseSocketAddress("localhost"));
        // Bracketed IPv6 text such as "[::1]:80" is rejected by getIp.
        assertThrows(IllegalArgumentException.class, () -> IpUtils.getIp("[::1]:80"));
        // A trailing colon with no port after it is rejected.
        assertThrows(IllegalArgumentException.class, () -> IpUtils.getPort("localhost:"));
    }

    @Test
    public void namesChannelsByCodeAndAddress() {
        EmbeddedChannel channel = new EmbeddedChannel(DefaultChannelId.newInstance());
        String id = channel.id().asShortText();
        // An EmbeddedChannel's address prints as "embedded".
        assertEquals("embedded", ChannelUtils.ip(channel));
        // The code has the form "[shortId:ip]", and it gains a "[dev1]" prefix once REMOTE_CODE is
        // set.
        assertEquals("[" + id + ":embedded]", ChannelUtils.code(channel));
        channel.attr(BaseKeys.REMOTE_CODE).set("dev1");
        assertEquals("[dev1][" + id + ":embedded]", ChannelUtils.code(channel));
    }

    @Test
    public void sizesPoolsByCores() {
        int cores = Runtime.getRuntime().availableProcessors();
        // The I/O pool is 4 times the processor count, and the CPU pool equals it; with 8
        // processors they are 32 and 8.
        assertEquals(cores * 4, ThreadUtils.ioThreadPoolSize());
        assertEquals(cores, ThreadUtils.cpuThreadPoolSize());
        // calcThreadPoolSize rejects an argument of 1.
        assertThrows(IllegalArgumentException.class, () -> ThreadUtils.calcThreadPoolSize(1));
    }
}
