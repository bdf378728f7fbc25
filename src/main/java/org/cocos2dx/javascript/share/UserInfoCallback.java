/*
 * Receives the user profile JSON once a ShareManager login yields usable info.
 */
package org.cocos2dx.javascript.share;

import org.json.JSONObject;

public interface UserInfoCallback {

    void success(JSONObject data);
}
