/*
 * Unchecked exception with a fixed message that carries a TDLinkEnum.UploadParamErrorCode. The
 * catcher reads that specific code through getErrorCode instead of parsing the message.
 */
package com.velveria.tdlink.ws.exception;

import com.velveria.tdlink.ws.constant.TDLinkEnum;

public class UploadParamsException extends RuntimeException {
    private static final long serialVersionUID = -6154959608717839835L;

    private TDLinkEnum.UploadParamErrorCode mErrorCode;

    public UploadParamsException(TDLinkEnum.UploadParamErrorCode errorCode) {
        super("Upload Params Error Exception");
        mErrorCode = errorCode;
    }

    public TDLinkEnum.UploadParamErrorCode getErrorCode() {
        return mErrorCode;
    }
}
