// Stand-in for Appodeal's ad SDK: a native ad, only named by AppodealImpl's unused native callbacks.
package com.appodeal.ads;

public interface NativeAd
{
}
