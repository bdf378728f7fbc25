package org.cocos2dx.javascript.util;

import android.support.v4.content.FileProvider;

/**
 * 自定义的FileProvider
 */
public class MyFileProvider extends FileProvider {

}
