// Stand-in for Tencent's QQ SDK, which no registry serves: hears the answer to a QQ request.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object o);

    void onError(UiError uiError);

    void onCancel();
}
