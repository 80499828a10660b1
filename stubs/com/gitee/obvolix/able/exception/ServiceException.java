/*
 * Stand-in: a small replacement for the maker's outside library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.able.exception;

/** 业务处理异常 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
