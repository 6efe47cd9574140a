package tw.org.taltalix.mmss.cproject;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows a fixed image for the extra "no": 9 is the ad's click-through page, 10 the channel 8
 * event. Back returns to the player.
 */
public class DummyImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageResource(getIntent().getIntExtra("no", 9) == 10 ? R.drawable.dummy_event : R.drawable.dummy_ad);
		setContentView(image);
	}
}
