package org.cocos2dx.javascript;

import android.app.Activity;

/**
 * Base of the app's own plain screens, such as ActUpdate.
 */
public class BaseActivity extends Activity {
}
