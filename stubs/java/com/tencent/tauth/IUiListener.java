// Stand-in for the Tencent QQ open SDK (com.tencent.tauth.IUiListener), which no registry serves.
package com.tencent.tauth;

/**
 * The outcome of a QQ share or login.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
