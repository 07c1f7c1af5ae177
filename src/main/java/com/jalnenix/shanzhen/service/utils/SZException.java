package com.jalnenix.shanzhen.service.utils;

/**
 * Error handed to onFailed when the server answers with a failure code.
 */
public class SZException extends Exception {

    private String code;
    private String codeMessage;

    public SZException() {
        super();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeMessage() {
        return codeMessage;
    }

    public void setCodeMessage(String codeMessage) {
        this.codeMessage = codeMessage;
    }
}
