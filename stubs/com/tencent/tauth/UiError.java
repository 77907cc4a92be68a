// Stand-in for the QQ open SDK's UiError: the code and message of a failed call.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "UiError[" + errorCode + "] " + errorMessage;
    }
}
