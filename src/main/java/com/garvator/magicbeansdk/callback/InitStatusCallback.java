/*
 * Single no-argument signal that initialisation has finished.
 */
package com.garvator.magicbeansdk.callback;

/**
 * 初始化完成回调
 */
public interface InitStatusCallback {

    void done();
}
