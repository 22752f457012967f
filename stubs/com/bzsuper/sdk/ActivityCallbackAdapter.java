package com.bzsuper.sdk;

/**
 * Stand-in for the host framework's activity callback: the host calls it as the game's activity
 * goes through its lifecycle; a channel overrides what it needs.
 */
public class ActivityCallbackAdapter {

    public void onStart() {
    }

    public void onStop() {
    }

    public void onBackPressed() {
    }

    public void onDestroy() {
    }
}
