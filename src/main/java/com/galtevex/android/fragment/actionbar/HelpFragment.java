/*
 * Shows a fixed help screen as a navigation fragment: onCreateView inflates the help layout and
 * fills its text view from a string resource, and getTitle reads the screen title from another
 * resource.
 */
package com.galtevex.android.fragment.actionbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.lock.BaseNavigationFragment;

import com.galtevex.android.R;

public class HelpFragment extends BaseNavigationFragment  {

	public TextView helpText;

	@Override
	public String getTitle() {
		// Needs the fragment to be attached, because getActivity() is the only source of resources
		// here.
		return getActivity().getResources().getString(R.string.help_tile);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View mainView = inflater.inflate(R.layout.help_fragment, container, false);
	
		helpText = mainView.findViewById(R.id.helpcontent);
		helpText.setText(getActivity().getResources().getString(R.string.help_content));
	
		return mainView;
	}

	
	
	
	@Override
	public void onPause() {

		super.onPause();

	}

}
