/*
 * Checks that the update prompt stays open when back is pressed.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Its message, confirm and cancel are tested through update_msg in AppActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ActUpdateTest {

    @Test
    public void backDoesNotClose() {
        // The updateMsg extra carries the message the prompt shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActUpdate.class).putExtra("updateMsg", "修复了若干问题");
        ActUpdate activity = Robolectric.buildActivity(ActUpdate.class, intent).setup().get();
        // Both key down and key up are sent because an Activity acts on back only at key up, so
        // sending the down event alone would prove nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
