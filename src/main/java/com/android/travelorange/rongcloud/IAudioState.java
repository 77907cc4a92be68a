package com.android.travelorange.rongcloud;

/**
 * enter() does nothing by default; subclasses override it when needed.
 */
abstract class IAudioState {

    /**
     * 进入到该状态
     */
    void enter(){

    }

    /**
     * 处理进入该状态的消息
     *
     * @param msg 当前需要处理的消息
     */
    abstract void handleMessage(AudioStateMessage msg);
}
