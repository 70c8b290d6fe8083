/*
 * Checked exception that pairs an error code and a transfer task number with a message.
 * Constructors that take no message reuse the code as the message, and those that take no nano
 * store 0.
 */
package com.renribex.fts.common.error;

/**
 * 文件传输异常，code为错误码，nano为传输任务号
 */
public class FtpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final long nano;

    public FtpException(String code) {
        this(code, 0L, code);
    }

    /**
     * cause must not be null, because its message is read here; a cause with a null message gives
     * text such as X: null.
     */
    public FtpException(String code, Throwable cause) {
        super(code + ": " + cause.getMessage(), cause);
        this.code = code;
        this.nano = 0L;
    }

    public FtpException(String code, String msg) {
        this(code, 0L, msg);
    }

    public FtpException(String code, long nano) {
        this(code, nano, code);
    }

    public FtpException(String code, long nano, String msg) {
        super(msg);
        this.code = code;
        this.nano = nano;
    }

    public String getCode() {
        return code;
    }

    public long getNano() {
        return nano;
    }

    @Override
    public String toString() {
        // Prints the code in brackets before the message: new FtpException("X") shows as
        // com.renribex.fts.common.error.FtpException: [X] X.
        return getClass().getName() + ": [" + code + "] " + getMessage();
    }
}
