/*
 * Receives the outcome of an image share started through ShareManager.
 */
package org.cocos2dx.javascript.share;

public interface ShareCallback {

    void onSuccess();

    void onFailure();
}
