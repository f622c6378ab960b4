package com.pelvera.zhengwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.PortalServer;

/** The portal server stand-in, started once for all tests on portal.host with the tests' data. */
public class TestServer {
	public static synchronized void ensure() throws Exception {
		// A system property marks the start for every test class in this JVM, and synchronized
		// keeps two callers from starting it twice.
		if (System.getProperty("portal.started") == null) {
			String host = System.getProperty("portal.host");
			new PortalServer(new String(Files.readAllBytes(Paths.get("src/test/resources/portal-test.json")), "UTF-8"))
					.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
			System.setProperty("portal.started", "true");
		}
	}

	/** Idles the main looper until the condition holds, as answers come from the server. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s. On a timeout this returns quietly and leaves the
		// failure to the caller's assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Builds the activity that the app started last, as the host does. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Anything other than exactly this class, or nothing started at all, fails the test.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The JVM's selector as loaded, which unreachable(false) puts back.
	 */
	private static final ProxySelector PROXIES = ProxySelector.getDefault();

	/** Puts the server out of reach (every request goes through a closed port), or back in reach. */
	public static void unreachable(boolean unreachable) {
		ProxySelector.setDefault(unreachable ? new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every request goes to an HTTP proxy at loopback port 1, so each connection
				// fails.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		} : PROXIES);
	}

	/** A finger pulls a pull-to-refresh view down from its top and lets go. */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Thirty moves of 20 px each drag the finger from y 10 down to 610.
		for (int y = 30; y <= 610; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 610, 0));
	}

	/**
	 * Waits for the fetches that the screens queued (AsyncTask runs them one after another: a tab
	 * fetches twice on its start, once itself and once by setRefreshing) and shows their answers.
	 */
	public static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this countdown runs only after every fetch
		// queued before it. A wait past 10 s is not reported.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger presses the list's row at position (shown below the one before it) for millis, then lifts. */
	public static void press(ListView list, int position, long millis) {
		// Selecting the row before keeps this one on screen below it; getChildAt counts from the
		// first visible row.
		list.setSelection(position - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		// Gives the click, which the list posts, time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The list is scrolled to its last row and comes to rest. */
	public static void scrollToEnd(PullToRefreshAdapterViewBase<? extends AbsListView> pull) {
		AbsListView list = pull.getRefreshableView();
		// Reports every row as visible, so that the idle state that follows counts as reaching the
		// end.
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
