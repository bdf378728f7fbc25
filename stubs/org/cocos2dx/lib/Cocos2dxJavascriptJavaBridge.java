// Stand-in for the Cocos2d-x engine's JS bridge: there is no JS engine here, so each script JS would
// run is written to the log under TAG, where a run or a test reads it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJs";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
