/*
 * Builds command-port request bodies from a single shared instance. Gson serializes the request
 * DTO into the data member and wraps it with the command type, ready for TCPAdapter.invoke.
 */
package com.renribex.fts.client.json;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 命令端口请求报文：{"type":命令,"data":参数}
 */
public class MessageFactory {

    private static final MessageFactory instance = new MessageFactory();
    private final Gson gson = new Gson();

    public static MessageFactory getInstance() {
        return instance;
    }

    /**
     * ReqDto field names become the keys under data; with Gson's default settings, null fields
     * such as an unset remoteFileName are omitted.
     */
    public String getOSSUrl(ReqDto dto, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.add("data", gson.toJsonTree(dto));
        return gson.toJson(message);
    }
}
