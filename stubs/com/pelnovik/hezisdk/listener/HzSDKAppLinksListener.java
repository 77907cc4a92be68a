// Stand-in for the HzSDK ad SDK's HzSDKAppLinksListener: told of deep links, none of which arrive here.
package com.pelnovik.hezisdk.listener;

public interface HzSDKAppLinksListener {
}
