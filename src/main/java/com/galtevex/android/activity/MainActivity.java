package com.galtevex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import app.filter.PredicateList;
import app.res.styleable.AppPrefs;
import app.util.VaultUtils;
import app.vault.SecureVault;

import com.galtevex.android.R;
import com.galtevex.android.fragment.accountsfragment.DetailAccountFragment;
import com.galtevex.android.service.DataService;
import com.galtevex.android.widget.NxDialogBuilder;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The main screen: the navigation host with the accounts, gallery and profile tabs.
 */
public class MainActivity extends AppCompatActivity implements PredicateList.PredicateListProvider {

    public final PredicateList predicateList = new PredicateList();
    public NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No vault open, e.g. rebuilt from Recents after the process ended: the lock screen comes
        // first, and after the passcode it starts this screen afresh.
        if (VaultUtils.requireVault() == null) {
            VaultUtils.openLanding(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();

        final BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            navController.navigate(item.getItemId(), null, new NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .setPopUpTo(navController.getGraph().getStartDestinationId(), false)
                    .build());
            return true;
        });
        // Tab index 0 accounts, 1 gallery, 2 profile: the tabs scroll their lists to the top.
        bottomNavigation.setOnItemReselectedListener(item -> {
            int tabIndex = 0;
            while (bottomNavigation.getMenu().getItem(tabIndex) != item) {
                tabIndex++;
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.tivault.localbroadcast.tabHeaderClicked").putExtra("tabIndex", tabIndex));
        });
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            MenuItem item = bottomNavigation.getMenu().findItem(destination.getId());
            if (item != null) {
                item.setChecked(true);
            }
        });

        // Added after the navigation host's own callback, so it is asked first; the fragments'
        // callbacks come later still and are asked before it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (predicateList.matches(0x1000)) {
                    return;
                }
                if (navController.getPreviousBackStackEntry() == null
                        && AppPrefs.getInstance(MainActivity.this).isConfirmOnBackPressed()) {
                    new NxDialogBuilder(MainActivity.this)
                            .setMessage(R.string.confirm_exit)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                            .setNegativeButton(android.R.string.cancel, null)
                            .getDialog().show();
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    /**
     * A record's "add picture" cell opens the camera from this activity (request 103); the detail
     * screen on top takes the picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        if (requestCode == 103 && fragment instanceof DetailAccountFragment) {
            ((DetailAccountFragment) fragment).handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public PredicateList getList() {
        return predicateList;
    }

    /**
     * Leaving the app locks the vault, so coming back asks for the passcode again, and DataService
     * makes every vault list its folder afresh at the next unlock; a permission request, the camera
     * or another screen the app opened itself marks that it is coming back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SecureVault vault = VaultUtils.requireVault();
        if (vault != null && !isChangingConfigurations() && !VaultUtils.isPermissionRecent()) {
            vault.close();
            startService(new Intent(this, DataService.class));
        }
    }
}
