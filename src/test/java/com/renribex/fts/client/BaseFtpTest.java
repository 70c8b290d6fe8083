/*
 * Checks compress and decompress with the gzip setting through an empty anonymous BaseFtp: 100000
 * identical bytes must shrink below 10000 and come back unchanged.
 */
package com.renribex.fts.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BaseFtpTest {

    @Test
    public void gzipRoundTrip() throws IOException {
        BaseFtp ftp = new BaseFtp() {
        };
        byte[] data = new byte[100000];
        Arrays.fill(data, (byte) 'a');
        byte[] compressed = ftp.compress(data, "gzip");
        assertTrue(compressed.length < data.length / 10);
        assertArrayEquals(data, ftp.decompress(compressed, "gzip"));
    }
}
