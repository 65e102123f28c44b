/*
 * Base for screen features that register and release resources. start and stop check mStarted, so
 * startFunction and stopFunction run only on a real change of state and repeated calls do nothing.
 */
package gr.dorbeno.sfa.screens.base.functionalities;

import android.content.Context;

public abstract class ScreenFunctionality
{
    final protected Context mContext;
    boolean mStarted;

    public ScreenFunctionality(Context context)
    {
        mContext = context;
    }

    public void start()
    {
        if (!mStarted)
        {
            mStarted = true;
            startFunction();
        }
    }

    public void stop()
    {
        if (mStarted)
        {
            stopFunction();
            mStarted = false;
        }
    }

    protected abstract void startFunction();

    protected abstract void stopFunction();

}
