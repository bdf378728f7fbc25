package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActUpdateTest {

    private ActUpdate start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActUpdate.class).putExtra("updateMsg", "修复了若干问题");
        return Robolectric.buildActivity(ActUpdate.class, intent).setup().get();
    }

    @Test
    public void showsTheMessageAndAnswersOneForConfirmTwoForCancel() {
        ActUpdate confirmed = start();
        assertEquals("修复了若干问题", ((TextView) confirmed.findViewById(1)).getText().toString());
        confirmed.findViewById(2).performClick();
        assertTrue(confirmed.isFinishing());
        assertEquals(1, shadowOf(confirmed).getResultCode());

        ActUpdate cancelled = start();
        cancelled.findViewById(3).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(2, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void backDoesNotClose() {
        ActUpdate activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
