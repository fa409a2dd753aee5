// Stand-in for Umeng's social SDK, which no registry serves: an image given by its address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}
