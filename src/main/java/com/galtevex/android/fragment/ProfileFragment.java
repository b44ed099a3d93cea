/*
 * Runs the profile tab: a menu list with a version footer and a native ad banner. onCreate
 * resolves the current vault into a static field. onCreateView inflates the list, adds the footer
 * and starts loading ads at most once per instance. onViewCreated fills the shared adapter and
 * handles clicks by label resource id. Most rows hide the bottom navigation bar and navigate to
 * another screen; passcode options and pseudo space first require an unlock through
 * PasscodeFragment, and "evaluate" opens the rate dialog. onResume makes the bottom bar visible
 * again, so it reappears whenever the user comes back here.
 */
package com.galtevex.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.accounts.MixedItemAdapter;
import app.model.row.EmptyItem;
import app.model.row.HeaderItem;
import app.model.row.HintItem;
import app.model.row.LabelledItem;
import app.ads.NativeAdBanner;
import app.image.CacheManager;
import app.ui.lock.PasscodeFragment;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.util.VaultUtils;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.adapter.uikit.MenuItem;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.media.storage.SecureSpaceException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {
    public Context context = null;
    /**
     * Static, so one vault reference is shared by every instance; both onCreate and
     * isPseudoSpaceEnabled assign it.
     */
    public static SecureVault vault = null;
    public ListView listView = null;
    public NativeAdBanner nativeAd = null;
    /**
     * At most one rate dialog is held at a time: showRateDialog dismisses the previous one, and
     * onStop dismisses and clears it.
     */
    public NxDialogBuilder dialog = null;

    public MixedItemAdapter menuAdapter;
    public ConvenientBanner banner;

    public boolean menuInitialized = false;
    /**
     * Set on the first onCreateView that finds a banner, so later view recreations on the same
     * instance do not create another NativeAdBanner.
     */
    public boolean adLoaded = false;

    /**
     * Needs listView from onCreateView. The adapter is created once, filled only while empty, and
     * attached only to a list that has no adapter yet.
     */
    public final void setupMenuList() {
        menuInitialized = true;
        // create profile list
        if (menuAdapter == null)
            menuAdapter = new MixedItemAdapter(getActivity());

        if (null != menuAdapter && menuAdapter.isEmpty())
            menuAdapter.setItems(this.buildMenuItems());

        if (listView.getAdapter() == null)
            listView.setAdapter(menuAdapter);

    }

    public final void showRateDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Always builds a new dialog. The positive button opens the store listing for this
        // package, and the negative button re-hides the system navigation.
        dialog = new NxDialogBuilder(getActivity())
                .setTitle(R.string.evaluate)
                .setMessage(R.string.praise_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                        try {
                            // The market: URI is tried first. resolveActivity checks for a handler
                            // before startActivity, falling back to the https Play Store page and
                            // then to a toast when neither can be opened.
                            String str = "market://details?id="
                                    + getActivity().getPackageName();
                            Intent localIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            localIntent.setData(Uri.parse(str));
                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            PackageManager mPm = getActivity().getPackageManager();
                            if (localIntent.resolveActivity(mPm) != null) {   //市场存在
                                startActivity(localIntent);
                            } else {
                                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                                intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getActivity().getPackageName()));
                                PackageManager mPm1 = getActivity().getPackageManager();
                                if (intent1.resolveActivity(mPm1) != null) {
                                    startActivity(intent1);
                                } else {
                                    Toast.makeText(ThisApplication.getInstance(), "Your mobile phone no application market!", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (ActivityNotFoundException localActivityNotFoundException) {
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older devices get
                        // just the hide-navigation flag.
                        if (Build.VERSION.SDK_INT >= 19) {
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        } else {
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                }).setButtonBackground(R.id.button1,R.drawable.button_large_green_bg);
        // The back key can dismiss the rate dialog, but a tap outside it cannot.
        dialog.setCancelable(true).setCanceledOnTouchOutside(false);
        dialog.getDialog().show();
    }

    /**
     * Returns true when there is no vault cache. Otherwise it returns whether the current vault is
     * empty, or false if there is no vault or getCache throws. It also stores the vault in the
     * static field. For example, a cache with a non-empty current vault gives false, so
     * buildMenuItems leaves out the Pseudo_space row.
     */
    public final boolean isPseudoSpaceEnabled()
    {
        boolean bEmpty = false;

        try {
            CacheManager.getInstance();
            VaultManager cache = CacheManager.getCache();
            if (null == cache) {
                return true;
            }
            vault = cache.getCurrentVault();
            if (vault != null)
                bEmpty = vault.isEmpty();
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }

        return  bEmpty;
    }

    /**
     * Static entry point used by the list's click handler, which passes ProfileFragment.this.
     */
    public static void openRateDialog(ProfileFragment that){
        that.showRateDialog();
    }

    // menu list
    public final List<Object> buildMenuItems() {
        // Menu list
        ArrayList<Object> items = new ArrayList<>();


        // Rows appear in this order; clicks are matched by label id, not by position, so
        // reordering does not change any action.
        items.add(new MenuItem(R.string.passcode_options));
        items.add(new EmptyItem());

        // premium functions
        items.add(new HeaderItem(R.string.premium_features));
        items.add(new MenuItem(R.string.Disguise));

        // Checked only when the rows are built. Because onResume rebuilds only an empty adapter,
        // the Pseudo_space row does not appear or disappear while the adapter already holds items.
        if (isPseudoSpaceEnabled())
            items.add(new MenuItem(R.string.Pseudo_space));
        items.add(new MenuItem(R.string.ui_tweaking));

        items.add(new EmptyItem());

        items.add(new MenuItem(R.string.network_backup));
        items.add(new HintItem(R.string.network_backup_tips));
        items.add(new EmptyItem());

        items.add(new MenuItem(R.string.help));
        items.add(new MenuItem(R.string.feedback));
        items.add(new MenuItem(R.string.evaluate));
        items.add(new MenuItem(R.string.donation));

        List<Object> menuItems = items;
        return menuItems;
    }


    /**
     * Adds a footer reading the app name followed by " v" and the package's versionName, or "
     * vunknown" when the package info cannot be read.
     */
    public final void addVersionFooter(LayoutInflater inflater, View view) {
        PackageInfo pinfo = null;
        try {
            pinfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // unlikely to happen
        }

        String version = pinfo != null ? pinfo.versionName : "unknown";
        View footerView = inflater.inflate(R.layout.row_version, null);

        Resources res = getResources();
        TextView versionView = footerView.findViewById(R.id.row_version_textview);

        // app name + version name
        String text = res.getString(R.string.app_name) + //
                String.format(" v%s", version);
        versionView.setText(text);



        // The footer is added here, in onCreateView, before onViewCreated sets the adapter; older
        // ListView versions accept footers only before setAdapter.
        listView.addFooterView(footerView);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The vault is looked up only while the static field is empty. A null cache returns from
        // onCreate before the ContextThread below is started.
        if (null == ProfileFragment.vault) {
            try {
                CacheManager.getInstance();
                VaultManager cache = CacheManager.getCache();
                if (null == cache)
                    return;

                vault = cache.getCurrentVault();
            } catch (SecureSpaceException e) {
                e.printStackTrace();
            }

        }
        new VaultUtils.ContextThread(getActivity(), "ProfileFragment", "ProfileFragment").start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // create a list
        listView = rootView.findViewById(R.id.list);
        listView.setBackgroundResource(R.color.metadata_background);

        this.addVersionFooter(inflater, rootView);
        this.context = getContext();

        // Ad Banner.
        banner = rootView.findViewById(R.id.convenientBanner);

        // The layout may lack the banner view, in which case no ads are requested and nativeAd
        // stays null.
        if (banner != null && !adLoaded) {
            adLoaded = true;
            String unit_id = null;
            // The ad unit id comes from the remote config key "profile_native_ad". With no config
            // it stays null and is passed to NativeAdBanner as null.
            FirebaseRemoteConfig cfg = ThisApplication.getInstance().getAppComponent();
            if (null != cfg)
                unit_id = cfg.getString("profile_native_ad");

            nativeAd = new NativeAdBanner(this.getContext(), banner, getActivity(), unit_id, 2);
            if (null != nativeAd) {
                nativeAd.loadAds(4);
            }
        }

        return rootView;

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
        //4 ad
        if (null != banner) {
            // Stops the banner's automatic page turning while the fragment is not in the
            // foreground.
            banner.stopTurning();
        }

        if (nativeAd != null) {
            nativeAd.setPaused(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        // The rows that navigate away hide this bar, so returning to this tab restores it.
        BottomNavigationView navBar = getActivity().findViewById(R.id.bottom_navigation);
        if (null!= navBar && navBar.getVisibility() != View.VISIBLE) {
            navBar.setVisibility(View.VISIBLE);
        }

        //4 ad
        if (null != nativeAd) {
            nativeAd.setPaused(true);
        }

        // Refills the rows only when the adapter exists and is empty; an adapter that already
        // holds items keeps its rows unchanged.
        if (menuAdapter != null && menuAdapter.isEmpty()) {
            menuAdapter.setItems(this.buildMenuItems());
        }

        VaultUtils.setFullscreen(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed when the fragment stops; showRateDialog builds a new one next
        // time.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (this.nativeAd !=null)
            nativeAd.resetBanner();

        VaultUtils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run after onCreateView, because setupMenuList uses the listView that onCreateView
        // assigned.
        setupMenuList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Object item = parent.getItemAtPosition(position);
                // Rows that are not LabelledItem, such as spacers, are ignored when tapped.
                if (!(item instanceof LabelledItem)) {
                    return;
                }
                LabelledItem labeledItem = (LabelledItem) item;

                switch (labeledItem.getLabelResId()) {
                    case R.string.passcode_options:

                        // Opens the unlock dialog first. The bottom bar is hidden and navigation
                        // happens only when the listener reports success; a failed or dismissed
                        // unlock leaves the screen unchanged.
                        PasscodeFragment.newInstance().setListener(
                                new PasscodeFragment.OnUnlockListener() {

                                    @Override
                                    public void onResult(boolean result) {
                                        if (!result)
                                            return;
                                        BottomNavigationView navBar = getActivity().findViewById(R.id.bottom_navigation);
                                        if (null != navBar)
                                            navBar.setVisibility(View.GONE);
                                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_passcode_option_Screen);
                                    }
                                }).show(getActivity().getSupportFragmentManager(), "");

                        break;
                    case R.string.Disguise:
                        // Disguise, UI tweaking, feedback, backup, help and donation need no
                        // unlock: they hide the bottom bar and navigate straight away.
                        BottomNavigationView navBar = getActivity().findViewById(R.id.bottom_navigation);
                        if (null != navBar)
                        navBar.setVisibility(View.GONE);
                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_disguise_Screen);

                        break;
                    case R.string.Pseudo_space:

                        PasscodeFragment.newInstance().setListener(
                                new PasscodeFragment.OnUnlockListener() {

                                    @Override
                                    public void onResult(boolean result) {
                                        if (!result)
                                            return;
                                        BottomNavigationView navBar = getActivity().findViewById(R.id.bottom_navigation);
                                        if (null != navBar)
                                            navBar.setVisibility(View.GONE);
                                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_pseudo_space_Screen);
                                    }
                                }).show(getActivity().getSupportFragmentManager(), "");

                        break;
                    case R.string.ui_tweaking:
                    {
                        BottomNavigationView bnv = getActivity().findViewById(R.id.bottom_navigation);
                        if (null != bnv)
                            bnv.setVisibility(View.GONE);
                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_uitweaking_Screen);
                    }
                        break;
                    case R.string.evaluate:
                        // rate us
                        openRateDialog(ProfileFragment.this);
                        break;
                    case R.string.feedback:
                        BottomNavigationView navBar2 = getActivity().findViewById(R.id.bottom_navigation);
                        if (null != navBar2)
                            navBar2.setVisibility(View.GONE);
                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_feedback_Screen);
                        break;
                    case R.string.network_backup:
                        BottomNavigationView navBar3 = getActivity().findViewById(R.id.bottom_navigation);
                        if (null != navBar3)
                            navBar3.setVisibility(View.GONE);
                        // The network backup row leads to the destination reached by the dropbox
                        // navigation action.
                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_dropbox_Screen);
                        break;
                    case R.string.help:
                        // Help
                        BottomNavigationView navBar4 = getActivity().findViewById(R.id.bottom_navigation);
                        if (null != navBar4)
                            navBar4.setVisibility(View.GONE);
                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_help_Screen);
                        break;

                    case R.string.donation:
                        BottomNavigationView navBar5 = getActivity().findViewById(R.id.bottom_navigation);
                        if (navBar5 != null) {
                            navBar5.setVisibility(View.GONE);
                        }
                        Navigation.findNavController(getView()).navigate(R.id.action_profile_Screen_to_donation_Screen);
                        break;
                }
            }
        });
    }
}
