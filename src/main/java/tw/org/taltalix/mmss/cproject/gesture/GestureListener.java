package tw.org.taltalix.mmss.cproject.gesture;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns one touch stroke into its string of directions: "" for a tap, then one letter (U, D, L or
 * R) each time the stroke moves more than the threshold in a new direction, so a stroke left then
 * right gives "LR".
 */
public class GestureListener implements View.OnTouchListener {

	public static interface IROGestureCallback {
		public void onGestureDone(String gestureString);

		public void onGestureCancel();
	}

	private IROGestureCallback mCallback;
	private float mThreshold;
	private float mAnchorX;
	private float mAnchorY;
	private StringBuilder mGesture = new StringBuilder();

	/**
	 * @param threshold the distance in pixels a stroke moves before it counts as a direction
	 */
	public GestureListener(IROGestureCallback callback, float threshold) {
		mCallback = callback;
		mThreshold = threshold;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mGesture.setLength(0);
			mAnchorX = event.getX();
			mAnchorY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			track(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			track(event.getX(), event.getY());
			mCallback.onGestureDone(mGesture.toString());
			break;
		case MotionEvent.ACTION_CANCEL:
			mCallback.onGestureCancel();
			break;
		}
		return true;
	}

	/**
	 * Once the point is past the threshold from the anchor, the stroke's main axis gives the
	 * direction, which is added only when it differs from the last one, and the anchor moves there.
	 */
	private void track(float x, float y) {
		float dx = x - mAnchorX;
		float dy = y - mAnchorY;
		if (Math.max(Math.abs(dx), Math.abs(dy)) <= mThreshold) {
			return;
		}
		char dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 'R' : 'L') : (dy > 0 ? 'D' : 'U');
		if (mGesture.length() == 0 || mGesture.charAt(mGesture.length() - 1) != dir) {
			mGesture.append(dir);
		}
		mAnchorX = x;
		mAnchorY = y;
	}
}
