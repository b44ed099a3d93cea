/*
 * Shows the account list as an expandable RecyclerView, with AccountExpandableAdapter wrapped by
 * an expandable item manager. onViewCreated builds the list and observes the "key" result that a
 * child screen writes into this back stack entry; a "100" result refreshes either one group or the
 * whole list. The static session vault is fetched from CacheManager in onCreate and fetched again
 * in onResume when it is no longer current. Between onResume and onPause, a local tab-header
 * broadcast scrolls the list to the top. onDestroy releases the list objects and clears the
 * session.
 */
package com.galtevex.android.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.vault.SecureVault;
import app.vault.VaultManager;
import app.accounts.AccountExpandableAdapter;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.ui.decoration.DividerDecoration;
import app.util.VaultUtils;


import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.media.storage.SecureSpaceException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

public class AccountManageFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupExpandListener,
        RecyclerViewExpandableItemManager.OnGroupCollapseListener {
    public String tag = "AccountManageFragment";
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerViewExpandableItemManager expandableManager;
    public RecyclerView.Adapter adapter;
    public AccountExpandableAdapter contentAdapter = null;
    @SuppressLint("StaticFieldLeak")
    public static SecureVault session;

    /**
     * Registered only between onResume and onPause; a tabIndex of 0 scrolls to the top, and a
     * missing extra defaults to -1 and does nothing.
     */
    public BroadcastReceiver tabReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int tabIndex = intent.getIntExtra("tabIndex", -1);
            if (tabIndex == 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    };

    /**
     * Receives the "key" value from the back stack. Only "100" triggers a refresh; "failed" (the
     * record was missing) changes nothing.
     */
    private void onResultReceived(String result) {
        if ("100".equals(result)) {
            if (adapter != null && contentAdapter != null) {
                // A selected type of -1 refreshes the whole wrapped list; any other value is used
                // as a group position, so only that group and its children are refreshed before
                // the selection is reset.
                if (contentAdapter.getSelectedType() == -1)
                    adapter.notifyDataSetChanged();
                else {
                    expandableManager.notifyGroupAndChildrenItemsChanged(contentAdapter.getSelectedType());
                    contentAdapter.resetSelectedType();
                }
            }
        }
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean expanded, Object payload) {
        if (expanded) {
            // Scrolls the group into view only when the listener's boolean flag is true.
            applyOffsets(groupPosition);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean expanded, Object payload) {

    }

    public final void applyOffsets(int position) {
        final int listHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
        // Example: at density 2.0 this gives 32 px, used for both the top and the bottom margin.
        final int topMargin = (int) (getActivity().getResources().getDisplayMetrics().density * 16); // top-spacing: 16dp
        final int bottomMargin = topMargin;

        // list_item_height is passed as the child item height, so the group and its children are
        // scrolled to fit between the two margins.
        expandableManager.scrollToGroup(position, listHeight, topMargin, bottomMargin);
    }

    public final void setupRecyclerView(Bundle savedInstanceState) {
        recyclerView = getView().findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(requireContext());
        // Expandable state is read from the saved bundle under the tag key when one is present,
        // and is null otherwise.
        final Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(tag) : null;
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);
        expandableManager.setOnGroupExpandListener(this);
        expandableManager.setOnGroupCollapseListener(this);

        contentAdapter = new AccountExpandableAdapter(getActivity(), this);
        // The RecyclerView gets the wrapped adapter, not contentAdapter, so group-level refreshes
        // must go through expandableManager, as onResultReceived does.
        adapter = expandableManager.createWrappedAdapter(contentAdapter);       // wrap for expanding

        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);

        recyclerView.addItemDecoration(new DividerDecoration(50, getContext(), 1, R.drawable.divider_mileage));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        // Below API 21, a nine-patch shadow decoration is added for the items.
        if (!isLollipopOrNewer()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z1)));
        }

        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_h), true));

        // The manager is attached last, after the adapter, animator and decorations are already
        // set on the view.
        expandableManager.attachRecyclerView(recyclerView);
    }

    /**
     * The order is: release the manager, detach the adapter and animator from the view, then
     * release the wrapper adapter chain; each step is null-guarded, so a second call is harmless.
     */
    public final void releaseRecyclerView() {
        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (adapter != null) {
            WrapperAdapterUtils.releaseAll(adapter);
            adapter = null;
        }
        layoutManager = null;
    }

    public final boolean isLollipopOrNewer() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The vault is fetched only once per static lifetime; if getCache returns null, onCreate
        // returns early and leaves session null.
        if(session == null) {
            try {
                CacheManager.getInstance();
                VaultManager modulesManager = CacheManager.getCache();
                if (modulesManager == null) return;
                session = modulesManager.getCurrentVault();
            }
            catch (SecureSpaceException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accountmanage, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onDestroy() {
        releaseRecyclerView();
        // Release happens in onDestroy, not onDestroyView, so the list objects survive a view-only
        // teardown until the fragment itself is destroyed.
        AccountDataProvider.release();
        session = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        BottomNavigationView navigation = getActivity().findViewById(R.id.bottom_navigation);
        if (navigation != null) {
            if(navigation.getVisibility() != View.VISIBLE)
                navigation.setVisibility(View.VISIBLE);
        }

        // The receiver is tied to this action string; the sender must use the same one.
        IntentFilter intentFilter = new IntentFilter("com.tivault.localbroadcast.tabHeaderClicked");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabReceiver, intentFilter);

        VaultUtils.setFullscreen(getActivity());
        View view = getView().getRootView();
        if (view != null) {
            VaultUtils.hideKeyboard(getActivity(), view);
        }

        // A stale session is fetched again and the adapter rebound to the activity; otherwise the
        // list is refreshed only when the application's initialized flag is set, and the flag is
        // cleared so later resumes skip the refresh.
        if (!VaultUtils.isCurrentVault(session)) {
            try {
                CacheManager.getInstance();
                VaultManager modulesManager = CacheManager.getCache();
                if (modulesManager == null) return;
                session = modulesManager.getCurrentVault();
                if (session != null && contentAdapter != null) {
                    contentAdapter.updateActivity(getActivity());
                    contentAdapter.notifyDataSetChanged();
                }
            }
            catch (SecureSpaceException e) {
                e.printStackTrace();
            }
        }
        else {
            if (adapter != null && contentAdapter != null) {
                if (ThisApplication.getInstance().initialized) {
                    ThisApplication.getInstance().initialized = false;
                    contentAdapter.updateActivity(getActivity());
                    contentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Storage permissions are requested before the list is built on every view creation.
        VaultUtils.requestStoragePermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setupRecyclerView(savedInstanceState);

        NavBackStackEntry navBackStackEntry = Navigation.findNavController(view).getCurrentBackStackEntry();
        // The observer follows the view lifecycle; ChangePasscodeFragment.sendResultToNav writes
        // "success" or "failed" into this entry's "key", and only "100" acts in onResultReceived.
        navBackStackEntry.getSavedStateHandle().<String>getLiveData("key").observe(getViewLifecycleOwner(), this::onResultReceived);
    }
}
