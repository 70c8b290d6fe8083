/*
 * Immutable record of one data node as the server pushes it: every value is fixed in the
 * constructor and exposed only through getters. apiCmdPort is a boxed Integer and may be null, so
 * callers should check it before unboxing. Nothing here parses addr or checks ms.
 */
package com.renribex.fts.common.model;

/**
 * 服务端推送的数据节点信息，addr为ip:port，ms为m时是主节点
 */
public class PushDataNodeInfo {

    private final String nodeName;
    private final String addr;
    private final String sysName;
    private final String ms;
    private final Integer apiCmdPort;

    public PushDataNodeInfo(String nodeName, String addr, String sysName, String ms, Integer apiCmdPort) {
        this.nodeName = nodeName;
        this.addr = addr;
        this.sysName = sysName;
        this.ms = ms;
        this.apiCmdPort = apiCmdPort;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getAddr() {
        return addr;
    }

    public String getSysName() {
        return sysName;
    }

    public String getMs() {
        return ms;
    }

    public Integer getApiCmdPort() {
        return apiCmdPort;
    }
}
