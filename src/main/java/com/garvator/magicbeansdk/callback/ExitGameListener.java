package com.garvator.magicbeansdk.callback;

/**
 * 退出游戏监听(已废弃,退出结果由AccountStatusCallback返回)
 */
@Deprecated
public interface ExitGameListener {
}
