package com.gitee.obvolix.socket.protocol.core.nio;

/** 设备主持类接口
 */
public interface IDeviceOperator {

    /** 启动设备主持程序 */
    void start() throws Exception;
    
    /** 停止设备主持程序 */
    void stop() throws Exception;
}
