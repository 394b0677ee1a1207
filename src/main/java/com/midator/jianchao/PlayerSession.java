/*
 * Keeps the player as two static fields shared by the whole process, starting with an empty openId
 * and authorized false. Nothing here ties the two together, so writers set each one.
 */
package com.midator.jianchao;

/**
 * The signed-in player that TapTapPlugin writes and TakuAdsPlugin reads. The plugins touch it from
 * the UI thread, the main looper and the plugin thread, so the fields are volatile.
 */
final class PlayerSession {
    static volatile String openId = "";
    static volatile boolean authorized;

    private PlayerSession() {}

    /** Withdraws the authorization; the openId stays until the caller clears it. */
    static void block() {
        authorized = false;
    }
}
