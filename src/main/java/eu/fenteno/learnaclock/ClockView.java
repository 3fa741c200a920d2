package eu.fenteno.learnaclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.SpeechSupport;

public class ClockView extends SurfaceView implements SurfaceHolder.Callback {
	protected static final String TAG = "ClockView";

	/** The thread that actually draws the animation */
	protected ClockViewThread thread;

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In edit mode no thread is created, so thread stays null there.
		if (!isInEditMode()) {
			// register as callback
			createThread(null);
		}
	}

	/**
	 * Starts the drawing thread once the surface is created.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// The running flag keeps an already started thread from being started again, since a
		// Thread can be started only once.
		if (!thread.isRunning()) {
			thread.setRunning(true);
			thread.start();
		}
	}

	/**
	 * Stops the drawing thread when the surface is destroyed.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {

		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		stopThread();

		// re-create thread, so it could be restarted
		createThread(thread);
	}

	/**
	 * Blocks until the thread has ended; interrupts are swallowed and join is retried, so the
	 * caller cannot return early.
	 */
	public void stopThread() {
		boolean retry = true;
		thread.softStop();
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	public ClockViewThread getThread() {
		return thread;
	}

	/**
	 * Ignored.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void setSkin(AbstractSkin skin, ClockProperties.LevelProgress levelProgress, boolean fullInit) {
		thread.setSkin(skin, levelProgress, fullInit);
	}

	/**
	 * The stopped thread is handed to the new one, which replaces the field used by all later
	 * calls.
	 */
	private void createThread(ClockViewThread previousThread) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = createClockViewThread(holder, previousThread);
		setFocusable(true);

		setOnTouchListener(new OnTouchListener() {

			@Override
			@SuppressLint("warning")
			public boolean onTouch(View v, MotionEvent event) {
				// The field is read on each event, so touches reach whichever thread is current
				// after a recreation.
				thread.setCurrentPosition(new PointF(event.getX(), event.getY()), event.getAction());
				return true;
			}
		});

	}

	public void setSpeechSupport(SpeechSupport speechSupport) {
		this.thread.setSpeechSupport(speechSupport);
	}

	protected ClockViewThread createClockViewThread(final SurfaceHolder holder, final ClockViewThread previousThread) {
		return new ClockViewThread(holder, getContext(), new Handler(), this, previousThread);
	}

}
