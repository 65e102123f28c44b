/*
 * Wraps AsyncTask so that a listener's background step runs on the shared thread pool, optionally
 * after a sleep. Its UI step then runs on the main thread once the background step has finished.
 * Cancelling the returned task before the sleep ends skips the background step.
 */
package gr.dorbeno.sfa.utils.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class AsyncUtils {

	public static AsyncCaller run(AsyncListener pListener)
	{
		return delay(pListener, 0);
	}

	/**
	 * Uses THREAD_POOL_EXECUTOR, so several calls can run in parallel instead of waiting in line
	 * as they would with plain execute.
	 */
	public static AsyncCaller delay(AsyncListener pListener, long pMsec)
	{
		AsyncCaller callerTask = new AsyncCaller(pListener, pMsec);

		callerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return callerTask;
	}

	public static void runOnMainThread(Runnable pRunnable){
		new Handler(Looper.getMainLooper()).post(pRunnable);
	}

	public static class AsyncCaller extends AsyncTask<Void, Void, Void> {
		private final AsyncListener mListener;
		private final long mDelay;

		public AsyncCaller(AsyncListener pListener)
		{
			this(pListener, 0);
		}

		AsyncCaller(AsyncListener pListener, long pMsec)
		{
			mListener = pListener;
			mDelay = pMsec;
		}

		@Override
		protected Void doInBackground(Void... pParams)
		{
			if(mDelay > 0)
			{
				try
				{
					// An interrupted sleep is ignored, and the work still runs unless the task was
					// cancelled.
					Thread.sleep(mDelay);
				} catch (Exception pE)
				{
				}
			}

			if (isCancelled())
			{
				return null;
			}
			if (mListener != null)
				mListener.onRunInBackground();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (isCancelled())
			{
				return;
			}
			if (mListener != null)
				mListener.onRunInUI();
		}
	}

	public static abstract class AsyncListener {
		public abstract void onRunInBackground();
		public abstract void onRunInUI();
	}

	/**
	 * Subclasses implement only the UI step, and the background step does nothing.
	 */
	public static abstract class ForegroundListener extends AsyncListener {
		@Override
		public void onRunInBackground() {

		}
	}

	/**
	 * Subclasses implement only the background step, and nothing runs on the UI thread afterwards.
	 */
	public static abstract class BackgroundListener extends AsyncListener {
		@Override
		public void onRunInUI() {
		}
	}
}
