/*
 * Unchecked exception carrying an upload failure's message together with the HTTP status code and
 * the result code string from the response. Callers read both values back through the getters, so
 * a catcher can tell a transport status from a server result code.
 */
package com.velveria.tdlink.ws.exception;

public class UploadException extends RuntimeException {
    private static final long serialVersionUID = 9161189939238995313L;

    private int mHttpResponseStatusCode;

    private String mResponseResultCode;

    private String mDeviceId;

    public UploadException(String errorMessage, int httpResponseStatusCode, String responseResultCode) {
        super(errorMessage);
        mHttpResponseStatusCode = httpResponseStatusCode;
        mResponseResultCode = responseResultCode;
    }

    public int getHttpResponseStatusCode() {
        return mHttpResponseStatusCode;
    }

    public String getResponseResultCode() {
        return mResponseResultCode;
    }

}
