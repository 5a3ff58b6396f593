package org.welnofen.lib.propeller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot timeout: start() runs the runnable once, on the timer's own thread, after the timeout;
 * stop() cancels a pending run. start() may be called again (e.g. after a reload), which restarts
 * the timeout. A null or non-positive timeout never runs the runnable.
 */
final class PropellerSDKTimer extends Timer
{
    // ******************************************************************************************
    // Private (instance)
    // ******************************************************************************************

    private final Runnable mRunnable;

    private final long mTimeoutMillis;

    private TimerTask mTask;

    // ******************************************************************************************
    // Construction
    // ******************************************************************************************

    PropellerSDKTimer(final Runnable runnable, final Long timeoutSeconds)
    {
        // NOTE: A daemon thread, so that a pending timeout never keeps the process alive.
        super("PropellerSDKTimer", true);

        mRunnable = runnable;
        // Seconds are turned into milliseconds, so 30 gives 30000. A null timeout gives 0, which
        // start() treats as never.
        mTimeoutMillis = (timeoutSeconds == null) ? 0L : timeoutSeconds.longValue() * 1000L;
    }

    // ******************************************************************************************
    // Timer control
    // ******************************************************************************************

    synchronized void start()
    {
        // Cancelling first means a restart never leaves two pending runs.
        stop();

        if ((mRunnable == null) || (mTimeoutMillis <= 0L))
        {
            return;
        }

        mTask = new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (PropellerSDKTimer.this)
                {
                    // NOTE: A run that lost the race against stop() or a restart is dropped.
                    if (mTask != this)
                    {
                        return;
                    }

                    // mTask is cleared under the lock so that a stop() after this point finds
                    // nothing to cancel.
                    mTask = null;
                }

                // The runnable runs outside the lock, so a slow runnable does not block start() or
                // stop() on other threads.
                mRunnable.run();
            }
        };

        try
        {
            schedule(mTask, mTimeoutMillis);
        }
        catch (final IllegalStateException exception)
        {
            // NOTE: The timer has already been cancelled (its owner is being destroyed).
            mTask = null;
        }
    }

    synchronized void stop()
    {
        if (mTask != null)
        {
            // cancel() only stops the task. The timer thread stays up for a later start().
            mTask.cancel();
            mTask = null;
        }
    }
}
