/*
 * Shows the app's image gallery as a two-column grid under a header. The header switches between a
 * normal GalleryView (edit, import and take-photo actions) and a selection-mode EditGalleryView
 * whose buttons go to SelectionActions. onViewCreated runs initViews, which finds the views, sets
 * up the grid and adapter, and picks the header from the adapter's selection mode. refresh leaves
 * selection mode and brings back the normal header. onResume and onPause add and remove a
 * tab-click broadcast receiver and a key predicate, using tabFilter to pair them. The static
 * accessors let the dialog and progress listeners in this package reach the activity, the adapter
 * and the UI flags.
 */
package com.galtevex.android.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.imagecache.CacheManager;
import app.camera.CameraActivityBase;
import app.camera2.CameraBaseActivity;
import app.filter2.FilterList;
import app.accounts.GalleryRecyclerAdapter;
import app.animation.AnimationHelper;
import app.filter.PredicateList;
import app.permission.PermissionRequester;
import app.ui.gallery.EditGalleryView;
import app.ui.gallery.GalleryView;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.camera.CameraActivity;
import com.galtevex.camera.support.SupportCameraActivity;
import com.galtevex.media.ImageSpec;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class GalleryFragment extends Fragment {

    /**
     * Passed to the context thread started in onCreate.
     */
    public final String tag = GalleryFragment.class.getSimpleName();
    /**
     * Written by the dialog listeners through setUiVisibilityFlags, then applied by them to the
     * host window's decor view.
     */
    public int uiVisibilityFlags;
    /**
     * Set by startCamera to ignore repeated presses and cleared in onResume, so the camera button
     * works again after coming back.
     */
    public boolean cameraBusy = false;
    /**
     * Selection-mode header; its Export, Delete and cancel events go to a SelectionActions bound
     * to this fragment.
     */
    public EditGalleryView editGalleryView = new EditGalleryView(new SelectionActions(this));
    public GalleryView galleryView = new GalleryView(new GalleryView.GalleryListener() {

        @Override
        public void onEdit() {
            // Enters selection mode and redraws every row so items show their selection state,
            // then swaps in the selection header.
            adapter.enterSelectionMode();
            adapter.notifyDataSetChanged();
            showEmptyView(layoutInflater, actionBar);
        }

        @Override
        public void onImport() {
            // The bottom navigation is hidden before going to the import screen; onResume shows it
            // again on return.
            BottomNavigationView bottmNavigation = getActivity().findViewById(R.id.bottom_navigation);
            if (bottmNavigation != null) {
                bottmNavigation.setVisibility(View.GONE);
            }
            NavController navController = Navigation.findNavController(GalleryFragment.this.getView());
            navController.navigate(R.id.action_gallery_Screen_to_import_Screen);
        }

        @Override
        public void onAlbum() {
        }

        @Override
        public void onTakePhoto(View camera) {
            // Goes through startCamera so the busy guard and cache clearing apply.
            GalleryFragment.this.startCamera(camera);
        }
    });
    public ProgressBar importProgressBar;
    public MainActivity activity;
    public LinearLayout emptyLayout;
    public GalleryRecyclerAdapter adapter;
    /**
     * Not read anywhere in this class.
     */
    public boolean permissionPending = false;
    public BroadcastReceiver tabReceiver;
    /**
     * Also works as a registration flag: it is non-null only between the registration in onResume
     * and the removal in onPause.
     */
    public IntentFilter tabFilter;
    public PredicateList.Predicate keyHandler;
    public FrameLayout actionBar;
    public boolean viewsInitialized;
    /**
     * Saved in onCreateView and used later for header swaps; it is null until the view has been
     * created.
     */
    public LayoutInflater layoutInflater;
    public RecyclerView recyclerView = null;

    public GalleryFragment() {
        tabReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1 and is ignored. Only tab index 1 scrolls the grid back
                // to the first item.
                int v = intent.getIntExtra("tabIndex", -1);
                if (v == 1) {
                    recyclerView.scrollToPosition(0);
                }
            }
        };
        keyHandler = new PredicateList.Predicate() {
            @Override
            public boolean test(Object o) {
                // Events that are not Integers are passed over with false.
                if (!(o instanceof Integer)) {
                    return false;
                }

                // only this event code leaves selection mode
                int code = (int) o;
                if (code != 0x00001000) {
                    return false;
                }

                // Returns true only when an adapter exists and was in selection mode, after
                // refresh has left it.
                if (adapter != null && adapter.isSelectionMode()) {
                    refresh();
                    return true;
                }
                return false;
            }
        };

    }

    public static MainActivity getHostActivity(GalleryFragment fragment) {
        return fragment.activity;
    }

    public static GalleryRecyclerAdapter getAdapter(GalleryFragment fragment) {
        return fragment.adapter;
    }

    public static int getUiVisibilityFlags(GalleryFragment fragment) {
        return fragment.uiVisibilityFlags;
    }

    /**
     * Returns the stored value so callers can store and use it in one expression.
     */
    public static int setUiVisibilityFlags(GalleryFragment fragment, int flags) {
        fragment.uiVisibilityFlags = flags;
        return flags;
    }

    /**
     * Receives the string posted under "key" on this screen's saved state. A null or empty value
     * is ignored, and only "success" (in any case) with an adapter present rechecks the empty
     * state and redraws the grid.
     */
    private void onImportResult(String code) {

        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (code.equalsIgnoreCase("success") && adapter != null) {
            updateEmptyState();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Every lookup goes through getView, so this must run after the view exists; onViewCreated
     * calls it.
     */
    public final void initViews() {
        viewsInitialized = true;
        recyclerView = getView().findViewById(R.id.recycler_pictureview);
        emptyLayout = getView().findViewById(R.id.lay_fragment_ProdutEmpty);
        importProgressBar = getView().findViewById(R.id.import_progressbar);
        // Two vertical columns. Because GAP_HANDLING_NONE turns off automatic gap repair, the
        // scroll listener calls invalidateSpanAssignments on each scroll-state change so items are
        // laid out again.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                    ((StaggeredGridLayoutManager) view.getLayoutManager()).invalidateSpanAssignments();
                }
            });
        }

        actionBar = getView().findViewById(R.id.action_bar);
        if (actionBar != null) {
            actionBar.setVisibility(View.VISIBLE);
        }

        // If the view is rebuilt while still selecting, the selection header comes back with its
        // buttons enabled only when at least one item is selected, for example disabled at 0 and
        // enabled at 2.
        if (adapter != null && adapter.isSelectionMode()) {
            showEmptyView(layoutInflater, actionBar);
            editGalleryView.setButtonsEnabled(adapter.getSelectedCount() > 0);
        } else {
            showImportView(layoutInflater, actionBar);
        }
        // The header choice above reads the old adapter, so it must come before this reset.
        // createAdapter then builds a new adapter because the field is null.
        if (adapter != null) {
            adapter = null;
        }
        recyclerView.setAdapter(createAdapter());
        // Must follow createAdapter, since the listener is only attached when adapter is non-null.
        this.setupItemListener();

        // Uses the activity captured in onAttach.
        VaultUtils.setFullscreen(activity);
    }

    /**
     * Puts the normal header into the container and shows it. If the selection header is showing,
     * it is hidden and the normal header slides in from the left.
     */
    public void showImportView(LayoutInflater layoutInflater, ViewGroup container) {
        // The header is inflated into the container on each call and then added to it.
        this.galleryView.inflate(layoutInflater, container);
        View actionView = editGalleryView.getView();
        if (actionView != null && actionView.getVisibility() == View.VISIBLE) {
            editGalleryView.getView().setVisibility(View.GONE);
            AnimationHelper.slideInFromLeft(galleryView.getView());
        }
        // The slide-in runs only when the selection header was visible; on first setup the normal
        // header just appears.
        container.addView(this.galleryView.getView());
        galleryView.getView().setVisibility(View.VISIBLE);
    }

    /**
     * Puts the selection-mode header into the container, slides it in from the right and hides the
     * normal header.
     */
    public void showEmptyView(LayoutInflater layoutInflater, ViewGroup container) {
        // Depends on galleryView having a view, because it is hidden at the end.
        editGalleryView.inflate(layoutInflater, container);
        container.addView(editGalleryView.getView());
        AnimationHelper.slideInFromRight(editGalleryView.getView());
        galleryView.getView().setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is already set when the thread gets it.
        VaultUtils.ContextThread ct = new VaultUtils.ContextThread(activity, tag, "GalleryFragment");
        ct.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because the header swaps need an inflater long after this callback.
        this.layoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs only if onResume registered, so each unregister and predicate removal matches one
        // registration. Clearing tabFilter lets the next onResume register again.
        if (tabFilter != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabReceiver);
            PredicateList filter = ((PredicateList.PredicateListProvider) getActivity()).getList();
            filter.remove(keyHandler);
            tabFilter = null;
        }

        // Leaving the screen while selecting drops the selection and restores the normal header.
        if (adapter != null && adapter.isSelectionMode())
            refresh();
        VaultUtils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Import and preview navigation hide the bottom navigation, so it is shown again here on
        // return.
        BottomNavigationView bottmNavigation = getActivity().findViewById(R.id.bottom_navigation);
        if (bottmNavigation != null) {
            if (bottmNavigation.getVisibility() != View.VISIBLE) {
                bottmNavigation.setVisibility(View.VISIBLE);
            }
        }
        // Items may have changed on another screen, so the empty state is rechecked and every row
        // redrawn.
        if (adapter != null) {
            updateEmptyState();
            adapter.notifyDataSetChanged();
        }

        if (tabFilter == null) {
            // The host activity must implement PredicateList.PredicateListProvider, or these casts
            // throw.
            tabFilter = new IntentFilter("com.tivault.localbroadcast.tabHeaderClicked");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabReceiver, tabFilter);
            PredicateList filter = ((PredicateList.PredicateListProvider) getActivity()).getList();
            filter.add(keyHandler);
        }
        cameraBusy = false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the observer is attached, so the adapter and views exist when a result
        // arrives.
        this.initViews();
        NavController navController = Navigation.findNavController(view);
        NavBackStackEntry backStackEntry = navController.getCurrentBackStackEntry();
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // is attached again when the view is rebuilt.
        backStackEntry.getSavedStateHandle().<String>getLiveData("key").observe(getViewLifecycleOwner(),
                this::onImportResult
        );
    }

    /**
     * Needs a non-null adapter. It is called from the key predicate, onPause,
     * SelectionActions.cancel and both progress listeners' onFinished.
     */
    public void refresh() {
        adapter.exitSelectionMode();
        updateEmptyState();
        adapter.notifyDataSetChanged();
        showImportView(layoutInflater, actionBar);
    }

    /**
     * Reuses an existing adapter; otherwise builds one for the host activity with PREVIEW images.
     */
    public GalleryRecyclerAdapter createAdapter() {
        if (adapter == null) {
            adapter = new GalleryRecyclerAdapter(activity, ImageSpec.ImageType.PREVIEW);
        }
        return adapter;
    }

    public final void setupItemListener() {

        if (this.adapter != null) {
            this.adapter.setItemClickListener(new GalleryRecyclerAdapter.ItemClickListener() {

                @Override
                public boolean onItemLongClick(View view, int position) {

                    // In selection mode a long press toggles the item like a tap. Only that row is
                    // rebound, and the header buttons are enabled once at least one item is
                    // selected.
                    if (adapter != null && adapter.isSelectionMode()) {
                        adapter.toggleSelection(position);
                        adapter.bindViewAt(recyclerView, position);
                        editGalleryView.setButtonsEnabled(adapter.getSelectedCount() > 0);
                        return false;
                    }

                    // Outside selection mode a long press opens the gallery preview destination
                    // with the image path and its position. Both branches return false.
                    Bundle bundle = new Bundle();
                    bundle.putString("orgfilepath", adapter.getImagePath(position));
                    bundle.putInt("posion", position);
                    BottomNavigationView bottmNavigation = getActivity().findViewById(R.id.bottom_navigation);
                    if (bottmNavigation != null) {
                        bottmNavigation.setVisibility(View.GONE);
                    }
                    NavController navController = Navigation.findNavController(GalleryFragment.this.getView());
                    navController.navigate(R.id.action_gallery_Screen_to_gallery_preview_Screen, bundle);
                    return false;
                }

                @Override
                public void onItemClick(View view, int position) {
                    if (adapter.isSelectionMode()) {
                        adapter.toggleSelection(position);
                        adapter.bindViewAt(recyclerView, position);
                        editGalleryView.setButtonsEnabled(adapter.getSelectedCount() > 0);
                    } else {
                        // A tap outside selection mode opens a different destination from a long
                        // press and passes only the image path.
                        Bundle bundle = new Bundle();
                        bundle.putString("orgfilepath", adapter.getImagePath(position));
                        BottomNavigationView bottmNavigation = getActivity().findViewById(R.id.bottom_navigation);
                        if (bottmNavigation != null) {
                            bottmNavigation.setVisibility(View.GONE);
                        }
                        NavController navController = Navigation.findNavController(view);
                        navController.navigate(R.id.action_gallery_Screen_to_preview_Screen, bundle);
                    }
                }
            });
        }
    }

    /**
     * With no adapter or 0 items, the empty layout replaces the grid; with 1 or more, the grid
     * comes back. The visibility checks mean repeated calls change nothing once the right view is
     * showing.
     */
    public final void updateEmptyState() {
        if (adapter == null || adapter.getItemCount() <= 0) {
            if (emptyLayout.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If any of storage write, storage read or camera is denied, all three are requested together.
     * Cancel or grant launches the camera. onDenied launches it when the result equals
     * PERMISSION_GRANTED and otherwise asks again.
     */
    public void requestCameraPermissions(final View button) {
        if (PermissionRequester.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || PermissionRequester.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || PermissionRequester.checkPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            VaultUtils.markPermissionRequest(getActivity());
            PermissionRequester.requestPermissions(activity,
                    new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onCanceled() {
                            launchCamera(button);
                        }

                        @Override
                        public void onDenied(int grantResults) {
                            if (grantResults == PackageManager.PERMISSION_GRANTED) {
                                launchCamera(button);
                            } else {
                                requestCameraPermissions(button);
                            }
                        }

                        @Override
                        public void onGranted() {
                            launchCamera(button);
                        }
                    },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            );
        } else {
            launchCamera(button);
        }
    }

    /**
     * Opens the camera through CameraActivityBase with the application instance, then starts
     * CameraActivity with a custom action and camera_type 1. The button argument is not read.
     */
    public final void launchCamera(View button) {
        CameraActivityBase.openCamera(ThisApplication.getInstance());
        VaultUtils.markPermissionRequest(getActivity());
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.setAction("com.pi.common.intent.action.commentAddPhoto");
        intent.putExtra("camera_type", 1);
        startActivity(intent);
    }

    /**
     * cameraBusy is reset only in onResume, so after the first press every press is ignored until
     * the fragment resumes.
     */
    public final void startCamera(View button) {
        if (cameraBusy)
            return;

        // Both image caches are emptied before the camera opens.
        CacheManager.getPrimaryCache().getStore().clear();
        CacheManager.getSecondaryCache().getStore().clear();
        cameraBusy = true;

        // Without GL support, SupportCameraActivity is started directly and the permission check
        // is skipped.
        if (FilterList.isGlSupported()) {
            requestCameraPermissions(button);
        } else {
            CameraBaseActivity.openCamera(getActivity());
            VaultUtils.markPermissionRequest(getActivity());
            startActivity(new Intent(activity, SupportCameraActivity.class));
        }
    }

}
