package tw.org.taltalix.mmss.cproject.gesture;

import android.content.Context;

/**
 * The gestures of the player screen: a stroke counts once it moves 48dp.
 */
public class ChannelControlGestureListener extends GestureListener {

	private static final float THRESHOLD_DP = 48;

	public ChannelControlGestureListener(Context context, IROGestureCallback callback) {
		super(callback, THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
	}
}
