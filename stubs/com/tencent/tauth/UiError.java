// Stand-in for Tencent's QQ SDK, which no registry serves: an error from QQ.
package com.tencent.tauth;

public class UiError {
}
