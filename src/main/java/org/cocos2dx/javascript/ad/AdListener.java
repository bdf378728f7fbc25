/*
 * These are the ad events AdManager forwards to callers, which JavaAndJS relays to JS.
 */
package org.cocos2dx.javascript.ad;

public interface AdListener {
    void onAdClick();
    void onAdShow();
    void onAdError();
    void onAdClose();
    void onAdCompleted();
}
