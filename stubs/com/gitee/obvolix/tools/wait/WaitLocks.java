/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.wait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/** 一组等待者, 多个线程可同时等待, 收到的消息交给每个等待者检查 */
public class WaitLocks {

    private final List<WaitLock<?>> locks = new CopyOnWriteArrayList<>();

    /** 等待指定类型的消息 */
    public <T> T await(Class<T> clazz, long time) throws TimeoutException {
        return await(result -> clazz.isInstance(result) ? clazz.cast(result) : null, time);
    }

    /** 等待通过检查器的消息 */
    public <T> T await(WaitLock.Checker<T> checker, long time) throws TimeoutException {
        WaitLock<T> lock = new WaitLock<>(checker);
        locks.add(lock);
        try {
            return lock.await(time);
        } finally {
            locks.remove(lock);
        }
    }

    /** 将消息交给所有等待者, 有等待者被唤醒时返回true */
    public boolean trySignal(Object message) {
        boolean signalled = false;
        for (WaitLock<?> lock : locks) {
            signalled |= lock.trySignal(message);
        }
        return signalled;
    }
}
