// Stand-in for the HzSDK ad SDK's banner item.
package com.pelnovik.hezisdk.bean;

public class a {
}
