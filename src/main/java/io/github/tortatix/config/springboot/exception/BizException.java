/*
 * Unchecked business exception that carries a message together with the exception that caused it.
 */
package io.github.tortatix.config.springboot.exception;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {

    public BizException(String message, Throwable cause) {
        super(message, cause);
    }
}
