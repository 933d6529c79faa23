/*
 * Checks that BlinkTimer runs its callback on the main looper, ticks once per period even when
 * started twice, and stops ticking after stop.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest
{
    private int ticks;

    @Test
    public void ticksOnTheMainLooperOnceWhenStartedTwiceUntilStopped()
    {
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                ticks++;
            }
        });
        timer.start();
        // The second start must not add a second schedule: 1000 ms gives 2 ticks, not 4.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks);

        timer.stop();
        // After stop, 2000 more ms add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks);
    }
}
