package com.galtevex.android.activity;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.image.CacheManager;

import com.galtevex.android.R;
import com.galtevex.android.fragment.LandingFragment;
import com.galtevex.android.fragment.UnlockFragment;

/**
 * The lock screen: sets the first passcode while no vault exists, else asks for the passcode.
 */
public class LandingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.landing_container, CacheManager.getCache().isEmpty() ? new LandingFragment() : new UnlockFragment())
                    .commit();
        }
        // Back leaves the app as Home does, so it never uncovers a main screen whose vault is closed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });
    }
}
