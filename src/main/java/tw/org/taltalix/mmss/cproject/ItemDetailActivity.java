package tw.org.taltalix.mmss.cproject;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts one list screen of the main menu: the fragment class named by EXTRA_FRAGMENT, given the
 * arguments in EXTRA_ARGS.
 */
public class ItemDetailActivity extends FragmentActivity {

	public static final String EXTRA_FRAGMENT = "fragment";
	public static final String EXTRA_ARGS = "args";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			Fragment f = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT),
					getIntent().getBundleExtra(EXTRA_ARGS));
			getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, f).commit();
		}
	}
}
