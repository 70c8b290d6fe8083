/*
 * Checks the shared protocol rules and helpers. A message written by DtoStreamChunkHelper must
 * read back with its binary content and flags intact, and an error reply must surface as an
 * FtpException. DES with a key derived from a password digest and a sequence string must
 * round-trip. The ESB password cipher and the password token must behave as the server expects,
 * and FtsFile's digest after resuming at an offset must equal the whole file's. Each test builds
 * its own input in memory or in a fresh temporary folder, so no test depends on another.
 */
package com.renribex.fts.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renribex.fts.common.chunk.ChunkConfig;
import com.renribex.fts.common.dto.FileUploadAuthRspDto;
import com.renribex.fts.common.dto.FileUploadDataReqDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.file.FtsFile;
import com.renribex.fts.common.helper.DesKeyHelper;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.common.scrt.Des;
import com.renribex.fts.common.scrt.ScrtUtil;
import com.renribex.fts.utils.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonRulesTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards; only the resumed-read
     * test uses it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] randomBytes(int len) {
        byte[] bytes = new byte[len];
        // Seeding with the length makes the bytes repeatable: the same length always yields the
        // same content, so a failure can be reproduced.
        new Random(len).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void messageWithBinaryContentAndChunkFlagsIsReadBack() throws Exception {
        byte[] cont = randomBytes(70000);
        FileUploadDataReqDto dto = new FileUploadDataReqDto();
        dto.setPosition(12345L);
        dto.setMd5("abc");
        dto.fileCont(cont);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DtoStreamChunkHelper.writeAndFlushDto(out, dto, new ChunkConfig(true, true));
        // A second message of another type follows in the same stream, so the second read below
        // meets a type mismatch and the third read finds the stream exhausted.
        DtoStreamChunkHelper.writeAndFlushDto(out, new InitDto());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // This read must consume exactly the first message; otherwise the next read would not land
        // on the InitDto and would not report FTSE0004.
        FileUploadDataReqDto read = DtoStreamChunkHelper.readDto(in, FileUploadDataReqDto.class);
        assertArrayEquals(cont, read.getFileCont());
        assertEquals(12345L, read.getPosition());
        assertEquals("abc", read.getMd5());
        assertTrue(read.isLastChunk());
        assertTrue(read.isEnd());
        // 读到的是另一类报文
        try {
            DtoStreamChunkHelper.readDto(in, FileUploadDataReqDto.class);
            fail();
        } catch (FtpException e) {
            assertEquals("FTSE0004", e.getCode());
        }
        // 连接已关闭
        try {
            DtoStreamChunkHelper.readDto(in, FileUploadDataReqDto.class);
            fail();
        } catch (FtpException e) {
            assertEquals("FTSE0002", e.getCode());
        }
    }

    @Test
    public void errorReplyBecomesFtpException() throws Exception {
        FileUploadAuthRspDto rsp = new FileUploadAuthRspDto();
        rsp.setNano(7L);
        rsp.setErrCode("FTSE1001");
        rsp.setErrMsg("密码错误");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DtoStreamChunkHelper.writeAndFlushDto(out, rsp);
        try {
            // readDto throws instead of returning the reply once the reply carries an errCode; the
            // exception keeps the code, the nano and errMsg as its message.
            DtoStreamChunkHelper.readDto(new ByteArrayInputStream(out.toByteArray()), FileUploadAuthRspDto.class);
            fail();
        } catch (FtpException e) {
            assertEquals("FTSE1001", e.getCode());
            assertEquals(7L, e.getNano());
            assertEquals("密码错误", e.getMessage());
        }
    }

    @Test
    public void desRoundTripAndWrongKey() {
        byte[] data = randomBytes(1000);
        // The key depends on both the password digest and the sequence string, so a different
        // sequence gives a different key.
        byte[] key = DesKeyHelper.convert(MD5Util.md5("pw"), "seq1");
        byte[] encrypted = Des.encryptDES(data, key);
        assertFalse(new String(encrypted).equals(new String(data)));
        assertArrayEquals(data, Des.decryptDES(encrypted, key));
        byte[] otherKey = DesKeyHelper.convert(MD5Util.md5("pw"), "seq2");
        // A wrong key may yield different bytes or throw on bad padding; either outcome is
        // accepted, and the test fails only if the original data comes back.
        try {
            assertFalse(java.util.Arrays.equals(data, Des.decryptDES(encrypted, otherKey)));
        } catch (IllegalStateException e) {
            // 填充错误同样说明密钥不对
        }
    }

    @Test
    public void esbPasswordRoundTrip() {
        String cipher = ScrtUtil.encryptEsb("fts123");
        assertNotEquals("fts123", cipher);
        // The ciphertext must contain only Base64 characters.
        assertTrue(cipher.matches("[A-Za-z0-9+/=]+"));
        assertEquals("fts123", ScrtUtil.decryptEsb(cipher));
    }

    @Test
    public void passwordTokenCheckedAsServerDoes() {
        // The token is computed from the password's MD5 and a sequence. A checker that recomputes
        // it from the same inputs gets the same string, and the asserts below require that a
        // change to either input changes the token.
        String sent = PasswordHelper.convert(MD5Util.md5("fts123"), "s1");
        assertFalse(sent.contains("fts123"));
        assertEquals(PasswordHelper.convert(MD5Util.md5("fts123"), "s1"), sent);
        assertNotEquals(PasswordHelper.convert(MD5Util.md5("wrong"), "s1"), sent);
        assertNotEquals(PasswordHelper.convert(MD5Util.md5("fts123"), "s2"), sent);
    }

    @Test
    public void resumedReadDigestEqualsWholeFile() throws Exception {
        File file = tmp.newFile("a.bin");
        byte[] data = randomBytes(300000);
        Files.write(file.toPath(), data);
        String whole = MD5Util.md5(file, file.length());

        FtsFile escFile = new FtsFile(file.getPath());
        escFile.openForRead(0);
        // The reads below cover only bytes 100000 to 300000. The final digest can match the whole
        // file only if this call brings the first 100000 bytes into it.
        escFile.reMd5ForRead(100000);
        escFile.seekForRead(100000);
        byte[] buf = new byte[150000];
        // 300000 − 100000 = 200000 bytes remain: a full 150000-byte buffer, then the last 50000,
        // then -1 at end of file.
        assertEquals(150000, escFile.read(buf, buf.length));
        assertEquals(50000, escFile.read(buf, buf.length));
        assertEquals(-1, escFile.read(buf, buf.length));
        // Once the end of file is reached, the accumulated digest equals the digest computed over
        // the whole file in one pass.
        assertEquals(whole, escFile.getFileMd5());
        escFile.close();
    }
}
