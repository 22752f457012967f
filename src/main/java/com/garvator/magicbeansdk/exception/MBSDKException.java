/*
 * Checked exception that carries an integer error code next to its message, read back through
 * getCode.
 */
package com.garvator.magicbeansdk.exception;

/**
 * sdk异常,带错误码
 */
public class MBSDKException extends Exception {

    private final int code;

    public MBSDKException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
