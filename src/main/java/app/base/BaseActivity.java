package app.base;

import android.app.Activity;

/**
 * Base of the camera screens; it only remembers the page name the screen gives itself.
 */
public class BaseActivity extends Activity {

	public String pageName;

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
