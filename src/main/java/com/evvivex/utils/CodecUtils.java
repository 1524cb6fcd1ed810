package com.evvivex.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 编码工具类
 */
public class CodecUtils {

    /**
     * 计算输入流内容的 MD5
     *
     * @param is
     * @return 32 位小写十六进制的 MD5
     * @throws IOException
     */
    public static String md5(InputStream is) throws IOException {
        // Reads the stream to its end without closing it; the caller still owns the stream.
        return DigestUtils.md5Hex(is);
    }
}
