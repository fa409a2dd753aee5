/*
 * Shares a web link through Umeng's ShareAction to the platform chosen by index, with title,
 * description and thumbnail, then toasts success or failure.
 */
package com.fenbera.mall.util;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareSDKUtils {

    // 与分享面板的顺序一致：QQ、QQ空间、微信、新浪微博、朋友圈
    private static final SHARE_MEDIA[] MEDIAS = {SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN_CIRCLE};

    /**
     * i must be 0 to 4, for example 3 picks SINA and 4 picks WEIXIN_CIRCLE. An index outside that
     * range throws ArrayIndexOutOfBoundsException before anything is shared.
     */
    public static void shareItem(Activity activity, String text, String url, String img, String body, int i) {
        UMWeb web = new UMWeb(url);
        web.setTitle(text);
        web.setDescription(body);
        web.setThumb(new UMImage(activity, img));
        new ShareAction(activity).setPlatform(MEDIAS[i]).withMedia(web).setCallback(new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                XUtils.show("分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                XUtils.show("分享失败");
            }
        }).share();
    }
}
