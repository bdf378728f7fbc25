/*
 * Wraps an UpdateManager so that calling run() starts a new thread that performs its version
 * check.
 */
package org.cocos2dx.javascript.update;

/**
 * 在子线程中检查更新
 */
class CheckUpdateRunnable implements Runnable {
    UpdateManager updateManager;

    @Override
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateManager.checkUpdate();
            }
        }).start();
    }
}
