package app.base;

import android.app.Activity;

/**
 * Base of the camera screens. Nothing reads the page name a screen gives itself.
 */
public class BaseActivity extends Activity {

	public void setPageName(String pageName) {
	}
}
