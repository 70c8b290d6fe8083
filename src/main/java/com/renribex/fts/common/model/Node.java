/*
 * Mutable description of a data node: its name and ip, plus ftpServPort and cmdPort, each set
 * independently through setters. Neither port is checked, and both stay 0 until set.
 */
package com.renribex.fts.common.model;

/**
 * 数据节点
 */
public class Node {

    private String name;
    private String ip;
    private int ftpServPort;
    private int cmdPort;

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

    public int getFtpServPort() {
        return ftpServPort;
    }

    public void setFtpServPort(int ftpServPort) {
        this.ftpServPort = ftpServPort;
    }

    public int getCmdPort() {
        return cmdPort;
    }

    public void setCmdPort(int cmdPort) {
        this.cmdPort = cmdPort;
    }
}
