/*
 * Base for fragments that show a navigation bar: each time the fragment resumes, it sets the bar's
 * title from getTitle() if the title view exists, and makes the back button pop the navigation
 * stack.
 */
package app.ui.lock;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.galtevex.android.R;
import com.galtevex.android.widget.NavigationBar;

public abstract class BaseNavigationFragment extends Fragment implements NavigationBar {
    private void navigateUp(View v) {
        NavHostFragment.findNavController(this).navigateUp();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        TextView title_view = view.findViewById(R.id.navigation_bar_textview_title);
        if (title_view != null) {
            title_view.setText(getTitle());
        }
        view.findViewById(R.id.navigation_bar_button_back).setOnClickListener(v -> navigateUp(v));
    }
}
