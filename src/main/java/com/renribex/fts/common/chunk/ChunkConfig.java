/*
 * Per-message flags passed to DtoStreamChunkHelper.writeAndFlushDto: lastChunk marks the final
 * piece of a transfer and end marks the transfer finished. The no-argument constructor leaves both
 * false.
 */
package com.renribex.fts.common.chunk;

/**
 * 分片配置：本包是否为最后一片，传输是否结束
 */
public class ChunkConfig {

    private boolean lastChunk;
    private boolean end;

    public ChunkConfig() {
    }

    public ChunkConfig(boolean lastChunk, boolean end) {
        this.lastChunk = lastChunk;
        this.end = end;
    }

    public boolean isLastChunk() {
        return lastChunk;
    }

    public void setLastChunk(boolean lastChunk) {
        this.lastChunk = lastChunk;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
