/*
 * reset waits for the AsyncTask pool to drain and drops pending AsyncTask results. It then
 * rebuilds the CMData singleton and empties CM_ROOT. install runs reset, unzips the bundled city
 * and waits for the callback, and only then makes city 1 current.
 */
package com.tc.cm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tc.TCStatusListener;
import com.tc.TCUtil;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test support: a fresh device state, and the bundled city 1 unpacked and made current as
 *  CMCoverActivity does it. Robolectric keeps static state between tests of one sandbox, so each
 *  test that needs a clean app starts with reset(). */
public final class TestCity {

	private TestCity() {
	}

	public static void reset() {
		Context context = RuntimeEnvironment.getApplication();
		// an AsyncTask a previous test left running would deliver its result into this test: let it end, drop the result
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool must look idle on three checks in a row, about 30 ms, so a task queued between
		// two checks is not missed. The loop gives up after 500 passes, about 5 s.
		for (int i = 0, idle = 0; i < 500 && idle < 3; i++) {
			idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
			SystemClock.sleep(10);
		}
		((Handler) ReflectionHelpers.callStaticMethod(AsyncTask.class, "getMainHandler")).removeCallbacksAndMessages(null);
		// With the field set to null, getInstance builds a new instance, which is then given the
		// context.
		CMData.cmData = null;
		CMData.getInstance().initContext(context);
		TCUtil.deleteDir(CMData.CM_ROOT);
		new java.io.File(CMData.CM_ROOT).mkdirs();
		CMOperationsNotice.getInstance().initContext(context);
		CMOperationsNotice.getInstance().release();
	}

	/** reset(), then unpacks assets/1.zip into CM_ROOT and sets city 1 current; returns its Metro. */
	public static CMData.Metro install() {
		reset();
		Context context = RuntimeEnvironment.getApplication();
		// done[0] records that the callback came and done[1] holds its status. An array is used so
		// the anonymous class can write to them.
		final boolean[] done = new boolean[2];
		TCUtil.unzipAssertZip2sdcard(context.getAssets(), "1.zip", CMData.CM_ROOT, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				done[0] = true;
				done[1] = status;
			}
		});
		// Waits up to 1000 × 10 ms, about 10 s, idling the main looper where the callback is
		// posted.
		for (int i = 0; i < 1000 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!done[1]) {
			throw new IllegalStateException("1.zip did not unpack");
		}
		// Set only after a successful unpack, so the city's files are already in CM_ROOT.
		CMData.getInstance().setCurrentMetroId(1);
		return CMData.getInstance().getMetro();
	}
}
