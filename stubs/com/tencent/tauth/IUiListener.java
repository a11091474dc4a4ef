package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's result listener, which no registry serves. The stand-in SDK
 * never calls it.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
