/*
 * Empty subclass that inherits all behavior from the Weibo share callback activity.
 */
package com.fenbera.mall;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity{
}
