/*
 * Shows the donation screen, taking its title from a string resource. A divider and a btc section
 * are revealed only when the open status stored in AppPrefs is high enough.
 */
package com.galtevex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.styleable.AppPrefs;
import app.ui.lock.BaseNavigationFragment;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;

public class DonationFragment extends BaseNavigationFragment {
    @Override
    public String getTitle() {
        return requireActivity().getResources().getString(R.string.donation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.donation_fragment, container, false);
        long btcStatus = AppPrefs.getInstance(ThisApplication.getInstance()).getBtcOpenStatus();
        String statusText = "btcopenstatus="+btcStatus;
        // A status of 3 or more, e.g. 3, makes both views visible; 2 or below leaves them as the
        // layout inflates them.
        if(btcStatus >= 3) {
            view.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btc_layout).setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
