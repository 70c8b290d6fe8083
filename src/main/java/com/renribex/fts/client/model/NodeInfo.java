/*
 * Plain mutable holder for one service node's name, ip, port and system name, filled through
 * setters and read back through getters. Nothing is validated here, and port stays 0 until it is
 * set.
 */
package com.renribex.fts.client.model;

/**
 * 服务节点信息
 */
public class NodeInfo {

    private String name;
    private String ip;
    private int port;
    private String sysname;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSysname() {
        return sysname;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }
}
