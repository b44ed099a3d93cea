/*
 * Backs an expandable RecyclerView list of account categories: each group row shows a category's
 * name, icon and child count from the shared AccountDataProvider, and each child row shows one
 * stored account. Group position serves as the category index throughout. It picks the icon from
 * groupIcons, the detail layout put in the navigation bundle and the store used for deletion, so
 * those three lookups must keep the same 0 to 15 order. Tapping a child or a group's add button
 * hides the bottom navigation bar and navigates to the detail screen with a bundle, while a long
 * press on a child opens a menu whose first item deletes that account.
 */
package app.accounts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.account.AccountDao;
import app.account.AccountDao2;
import app.account.AccountDao3;
import app.account.AccountDatabase;
import app.account.AccountStore;
import app.account.AccountStore2;
import app.account.AccountBackup;
import app.account.BankCardDao;
import app.account.CreditCardDao;
import app.account.DriverLicenseDao;
import app.account.EmailAccountDb;
import app.account.IdentityAccountDb;
import app.account.MembershipAccountDao;
import app.account.OutdoorLicenseStore;
import app.account.PassportDao;
import app.account.WirelessAccountDb;
import app.gallery.account.Account;
import app.gallery.account.AccountDataProvider;
import app.permission.PermissionRequester;
import app.util.VaultUtils;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemState;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import com.galtevex.android.R;
import com.galtevex.android.widget.ExpandableItemIndicator;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.android.widget.RoundButton;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AccountExpandableAdapter extends AbstractExpandableItemAdapter<AccountExpandableAdapter.GroupViewHolder, AccountExpandableAdapter.ChildViewHolder> {
    public AccountDataProvider dataManager;
    public FragmentActivity activity;
    public Fragment fragment;
    /**
     * Static, so every adapter instance shares it; -1 means no category is selected, and both
     * navigation paths overwrite it with the group position before navigating.
     */
    public static int selectedType = -1;
    /**
     * Holds the menu dialog last built by showChildMenu, which dismisses it before building a new
     * one so at most one is kept.
     */
    public NxDialogBuilder dialogBuilder = null;

    public int getSelectedType() {
        return selectedType;
    }

    public void resetSelectedType() {
        selectedType = -1;
    }

    public AccountExpandableAdapter(FragmentActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        dataManager = AccountDataProvider.getInstance(activity);
        // Stable ids require getGroupId and getChildId to return provider ids that stay with an
        // item when positions shift.
        setHasStableIds(true);
    }

    /**
     * Indexed directly by group position, so its 16 entries cover positions 0 to 15 only; a
     * provider reporting more groups would make the lookups in the bind methods throw
     * ArrayIndexOutOfBoundsException.
     */
    public int[] groupIcons = {R.mipmap.login, R.mipmap.creditcard, R.mipmap.bankcard, R.mipmap.stock, R.mipmap.digital_currency, R.mipmap.identity,
            R.mipmap.password, R.mipmap.membership, R.mipmap.passport,
            R.mipmap.wireless_router, R.mipmap.email, R.mipmap.social_security_number,
            R.mipmap.driver_license, R.mipmap.outdoor_license, R.mipmap.server, R.mipmap.database};

    @Override
    public int getGroupCount() {
        return dataManager.getGroupCount();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildCount(int groupPosition) {
        return dataManager.getChildCount(groupPosition);
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return dataManager.getGroup(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns -1 for an empty group or a missing child, so the library still receives an id
        // instead of the code dereferencing null.
        if(dataManager.getChildCount(groupPosition) == 0)
            return -1L;

        Account.ChildEntry accountItem = dataManager.getChild(groupPosition, childPosition);
        if(null == accountItem)
            return -1L;
        else
            return accountItem.getId();
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_item, parent, false);
        GroupViewHolder vh = new GroupViewHolder(v);
        return vh;
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        ChildViewHolder vh = new ChildViewHolder(v);
        return vh;
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int i) {
        Account.BaseEntry baseEntry = dataManager.getGroup(groupPosition);

        holder.title.setText(baseEntry.getName());

        // Icon chosen by position; the group's children reuse the same drawable in
        // onBindChildViewHolder.
        holder.titleIcon.setImageDrawable(activity.getDrawable(groupIcons[groupPosition]));

        // The badge shows the provider's count at bind time; notifyDataSetChanged after a delete
        // in showChildMenu rebinds it with the new count.
        String account_count = String.valueOf(dataManager.getChildCount(groupPosition));
        holder.accountCount.setText(account_count);

        // The listener captures groupPosition from this bind, and a fresh listener is set on every
        // rebind so it tracks the row's current position.
        holder.addAccount.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both storage permissions are requested together, although checkStoragePermission
                // tests each one on its own first.
                String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                checkStoragePermission(groupPosition, permissions);
            }
        });

        holder.itemView.setClickable(true);

        ExpandableItemState state = holder.getExpandState();
        // Background and indicator are only touched when the library reports a state update, so a
        // rebind without a change leaves them as they were.
        if (state.isUpdated()) {
            // True when the expanded state changed since the last bind; it goes to the indicator
            // as the second argument alongside the current state.
            boolean isExpandedOrExpanding = state.hasExpandedStateChanged();
            int bgResId = state.isExpanded() ? R.drawable.bg_group_item_expanded_state : R.drawable.bg_group_item_normal_state;

            holder.container.setBackgroundResource(bgResId);
            holder.indicator.setExpanded(state.isExpanded(), isExpandedOrExpanding);
        }
    }

    /**
     * Opens the add screen for a category once storage access is settled. If either permission
     * check returns -1, it marks the request through VaultUtils and asks for both permissions;
     * otherwise it opens the detail screen at once. For example, with read granted but write
     * returning -1, the request path is taken.
     */
    public final void checkStoragePermission(int groupPosition, String... permissions) {
        if (PermissionRequester.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1 ||
                PermissionRequester.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == -1) {
            VaultUtils.markPermissionRequest(activity);
            PermissionRequester.requestPermissions(activity, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied(int flag) {
                    // A nonzero flag from a denial runs the whole check again, which can prompt
                    // once more; a zero flag ends here without opening anything.
                    if (flag != 0) {
                        checkStoragePermission(groupPosition, permissions);
                    }
                }

                @Override
                public void onCanceled() {
                    // A cancelled request still opens the detail screen.
                    openAccountDetail(groupPosition);
                }
            }, permissions);
        } else {
            openAccountDetail(groupPosition);
        }
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, int i) {
        // Guards against positions at or past the provider's count; such a row keeps whatever
        // content the recycled holder last showed.
        int count = dataManager.getChildCount(groupPosition);
        String message = "onBindChildViewHolder:groupPosition=" + groupPosition + " childPosition=" + childPosition + " count=" + count;
        if (0 == count || count <= childPosition) {

        } else {
            Account.BaseEntry childItem = dataManager.getChild(groupPosition, childPosition);
            if (null == childItem) {
                String missingMessage = "onBindChildViewHolder:groupPosition=" + groupPosition + " childPosition=" + childPosition;
                return;
            }

            // Children share their group's icon, so groupIcons must cover this position too.
            holder.itemIcon.setImageDrawable(activity.getDrawable(groupIcons[groupPosition]));

            holder.title.setText(childItem.getName());

            holder.container.setBackgroundResource(R.drawable.bg_item_normal_state);

            // Opens the detail screen for an existing account, as openAccountDetail does for a new
            // one, but with account_type_key 2 and the child's id added.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = null;
                    selectedType = groupPosition;

                    bundle = new Bundle();
                    bundle.putString("fragmenttag", "AccountManageFragment");
                    bundle.putInt("accounttype", groupPosition);
                    bundle.putInt("account_type_key", 2);
                    // The child is looked up again at tap time using the positions captured at
                    // bind, so the id is that of whatever sits there when tapped.
                    bundle.putLong("loginaccount_childid", dataManager.getChild(groupPosition, childPosition).getId());

                    // A position outside 0 to 15 puts no viewresource key in the bundle.
                    switch (groupPosition) {
                        case 0:
                            bundle.putInt("viewresource", R.layout.fragment_loginaccount);
                            break;
                        case 1:
                            bundle.putInt("viewresource", R.layout.fragment_creditcard);
                            break;
                        case 2:
                            bundle.putInt("viewresource", R.layout.fragment_bankcard);
                            break;
                        case 3:
                            bundle.putInt("viewresource", R.layout.fragment_stock);
                            break;
                        case 4:
                            bundle.putInt("viewresource", R.layout.fragment_digital_currency);
                            break;
                        case 5:
                            bundle.putInt("viewresource", R.layout.fragment_identity);
                            break;
                        case 6:
                            bundle.putInt("viewresource", R.layout.fragment_passwordaccount);
                            break;
                        case 7:
                            bundle.putInt("viewresource", R.layout.fragment_membership);
                            break;
                        case 8:
                            bundle.putInt("viewresource", R.layout.fragment_passport);
                            break;
                        case 9:
                            bundle.putInt("viewresource", R.layout.fragment_wifi);
                            break;
                        case 10:
                            bundle.putInt("viewresource", R.layout.fragment_email);
                            break;
                        case 11:
                            bundle.putInt("viewresource", R.layout.fragment_social_seurity_number);
                            break;
                        case 12:
                            bundle.putInt("viewresource", R.layout.fragment_driver_license);
                            break;
                        case 13:
                            bundle.putInt("viewresource", R.layout.fragment_outdoor_license);
                            break;
                        case 14:
                            bundle.putInt("viewresource", R.layout.fragment_server);
                            break;
                        case 15:
                            bundle.putInt("viewresource", R.layout.fragment_database);
                            break;
                    }

                    BottomNavigationView frameLayout;
                    // The bar may be absent from the activity's layout, hence the null check; it
                    // is hidden before navigating and not shown again here.
                    frameLayout = activity.findViewById(R.id.bottom_navigation);
                    if (null != frameLayout) {
                        frameLayout.setVisibility(View.GONE);
                    }

                    // Requires the fragment's view to exist; the action moves from the accounts
                    // screen to the detail screen with the bundle built above.
                    NavController navController = Navigation.findNavController(fragment.getView());
                    navController.navigate(R.id.action_accounts_Screen_to_detail_accunt_Screen, bundle);
                }
            });

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showChildMenu(groupPosition, childPosition);
                    // Returning true consumes the long press so the click listener on the same
                    // container does not also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Shows the item menu for one child. The child is fetched only when a menu item is chosen,
     * with childPosition cast back to int. Item 0 deletes it through the store that matches the
     * group position, and any other item only closes the dialog. Choosing an item and cancelling
     * both reapply the hide-navigation system UI flags.
     */
    public final void showChildMenu(int groupPosition, long childPosition) {
        Resources res = activity.getResources();
        // Only index 0 of this array has behaviour here, so delete must stay the first entry in
        // the resource.
        final String[] menu = res.getStringArray(R.array.menu_list);

        if (dialogBuilder != null) {
            dialogBuilder.dismiss();
            dialogBuilder = null;
        }
        // Titled with the app name; items and listeners are attached before the dialog is shown at
        // the end of this method.
        dialogBuilder = new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.app_name));
        dialogBuilder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Account.ChildEntry account = dataManager.getChild(groupPosition, (int)childPosition);
                if (item == 0) {
                    int delResult = -1;
                    // Each store takes the id as a decimal string; for example id 42 becomes "42".
                    long accId = account.getId();
                    String accountId = String.valueOf(accId);
                    // Case order mirrors groupIcons and the layout switches, so each category
                    // deletes from its own store; an unmatched position leaves delResult at -1, so
                    // the check below takes the non-zero branch.
                    switch (groupPosition) {
                        case 0:
                            delResult = AccountStore.deleteAccount(activity, accountId);
                            break;
                        case 1:
                            delResult = CreditCardDao.deleteCard(activity, accountId);
                            break;
                        case 2:
                            delResult = BankCardDao.deleteById(activity, accountId);
                            break;
                        case 3:
                            delResult = AccountDatabase.deleteAccount(activity, accountId);
                            break;
                        case 4:
                            delResult = AccountDao2.deleteAccount(activity, accountId);
                            break;
                        case 5:
                            delResult = IdentityAccountDb.deleteAccount(activity, accountId);
                            break;
                        case 6:
                            delResult = AccountBackup.deleteAccount(activity, accountId);
                            break;
                        case 7:
                            delResult = MembershipAccountDao.deleteAccount(activity, accountId);
                            break;
                        case 8:
                            delResult = PassportDao.deletePassport(activity,accountId);
                            break;
                        case 9:
                            delResult = WirelessAccountDb.deleteAccount(activity, accountId);
                            break;
                        case 10:
                            delResult = EmailAccountDb.deleteAccount(activity, accountId);
                            break;
                        case 11:
                            delResult = AccountDao3.deleteAccount(activity, accountId);
                            break;
                        case 12:
                            delResult = DriverLicenseDao.deleteAccount(activity, accountId);
                            break;
                        case 13:
                            delResult = OutdoorLicenseStore.deleteLicense(activity, accountId);
                            break;
                        case 14:
                            delResult = AccountStore2.deleteAccount(activity, accountId);
                            break;
                        case 15:
                            delResult = AccountDao.deleteAccount(activity, accountId);
                            break;
                    }
                    // A result of 0 leaves the list unchanged. Any other result removes the child
                    // by id from the provider and then refreshes the list.
                    if (0 == delResult) {
                    } else {
                        dataManager.removeChild(groupPosition, account.getId());
                        notifyDataSetChanged();
                    }
                }
                dialog.dismiss();
                // KITKAT is API 19; from there immersive mode is added to hiding the navigation
                // bar once the dialog closes, while older versions only hide it.
                int uiVisibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            }
        });
        // Dismissing by back or an outside touch takes this path instead of onClick, so the same
        // flags are reapplied here.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                int uiVisibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            }
        }).setCancelable(true).setCanceledOnTouchOutside(true).getDialog().show();

    }

    /**
     * Starts the detail screen for adding an account to a category. It records the category in
     * selectedType and builds a bundle with account_type_key 1 and no child id, then hides the
     * bottom bar and navigates. It is reached only from checkStoragePermission.
     */
    public final void openAccountDetail(int groupPosition) {
        selectedType = groupPosition;
        Bundle bundle = null;

        bundle = new Bundle();
        bundle.putString("fragmenttag", "AccountManageFragment");
        bundle.putInt("accounttype", groupPosition);
        bundle.putInt("account_type_key", 1);

        // Same position-to-layout mapping as the child click handler, so the two switches must be
        // changed together.
        switch (groupPosition) {
            case 0:
                bundle.putInt("viewresource", R.layout.fragment_loginaccount);
                break;
            case 1:
                bundle.putInt("viewresource", R.layout.fragment_creditcard);
                break;
            case 2:
                bundle.putInt("viewresource", R.layout.fragment_bankcard);
                break;
            case 3:
                bundle.putInt("viewresource", R.layout.fragment_stock);
                break;
            case 4:
                bundle.putInt("viewresource", R.layout.fragment_digital_currency);
                break;
            case 5:
                bundle.putInt("viewresource", R.layout.fragment_identity);
                break;
            case 6:
                bundle.putInt("viewresource", R.layout.fragment_passwordaccount);
                break;
            case 7:
                bundle.putInt("viewresource", R.layout.fragment_membership);
                break;
            case 8:
                bundle.putInt("viewresource", R.layout.fragment_passport);
                break;
            case 9:
                bundle.putInt("viewresource", R.layout.fragment_wifi);
                break;
            case 10:
                bundle.putInt("viewresource", R.layout.fragment_email);
                break;
            case 11:
                bundle.putInt("viewresource", R.layout.fragment_social_seurity_number);
                break;
            case 12:
                bundle.putInt("viewresource", R.layout.fragment_driver_license);
                break;
            case 13:
                bundle.putInt("viewresource", R.layout.fragment_outdoor_license);
                break;
            case 14:
                bundle.putInt("viewresource", R.layout.fragment_server);
                break;
            case 15:
                bundle.putInt("viewresource", R.layout.fragment_database);
                break;
        }

        BottomNavigationView frameLayout;
        frameLayout = activity.findViewById(R.id.bottom_navigation);
        if (null != frameLayout) {
            frameLayout.setVisibility(View.GONE);
        }

        NavController navController = Navigation.findNavController(fragment.getView());
        navController.navigate(R.id.action_accounts_Screen_to_detail_accunt_Screen, bundle);
    }

    /**
     * The library consults this when a group row is clicked, and returning true lets it toggle
     * that group. The parameters after groupPosition are not read here.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int childPosition, int id, boolean newCheckState) {
        Account.BaseEntry baseEntry = dataManager.getGroup(groupPosition);
        // Groups whose entry reports isExpanded never pass this check (the provider never sets it).
        if (baseEntry.isExpanded()) {
            return false;
        }
        // Only passes when the row is enabled and clickable. onBindGroupViewHolder sets it
        // clickable on every bind.
        if (holder.itemView.isEnabled() && holder.itemView.isClickable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Child rows add only the icon to the container and title held by the base holder.
     */
    public static class ChildViewHolder extends BaseViewHolder {
        public ImageView itemIcon;

        public ChildViewHolder(View itemView) {
            super(itemView);

            itemIcon = itemView.findViewById(R.id.itemicon);
        }
    }

    /**
     * Group rows also carry the expand indicator, the count badge and the add button, each looked
     * up by id in the inflated group layout.
     */
    public static class GroupViewHolder extends BaseViewHolder {
        public ExpandableItemIndicator indicator;
        public ImageView titleIcon;
        public RoundButton accountCount;
        public RoundButton addAccount;

        public GroupViewHolder(View itemView) {
            super(itemView);

            indicator = itemView.findViewById(R.id.indicator);
            titleIcon = itemView.findViewById(R.id.titleicon);
            accountCount = itemView.findViewById(R.id.accountcount);
            addAccount = itemView.findViewById(R.id.addaccount);
        }
    }

    /**
     * Both row layouts must provide a view with id container and one with android.R.id.title,
     * since every bind writes to them.
     */
    public static abstract class BaseViewHolder extends AbstractExpandableItemViewHolder {
        public FrameLayout container;
        public TextView title;

        public BaseViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            title = itemView.findViewById(android.R.id.title);
        }
    }

    public void updateActivity(FragmentActivity activity) {
        // The stored activity is always replaced. With no provider, nothing else happens. Otherwise
        // the current one is released and a new one is fetched for the given activity.
        this.activity = activity;
        if(null != dataManager){
            // reset receives the new activity, and only afterwards is the provider instance
            // fetched again for it.
            dataManager.reset(activity);
            dataManager = AccountDataProvider.getInstance(activity);
        }
    }

}
