// Stand-in for Tencent's QQ SDK, which no registry serves: no QQ request is ever pending here.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
