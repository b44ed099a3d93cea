/*
 * Shows the passcode options screen as a list with a "change passcode" row and an erase-data
 * switch. onCreateView inflates the layout and wires the title and back button. onViewCreated then
 * fills a MixedItemAdapter from buildMenuItems and handles row clicks by each row's label resource
 * id. The switch reads and writes the erase-data flag through AppPrefs, and enabling it needs
 * confirmation in a dialog. Navigating to the change-passcode screen hides the activity's bottom
 * navigation bar first.
 */
package com.galtevex.android.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res.styleable.AppPrefs;
import app.accounts.MixedItemAdapter;
import app.model.row.EmptyItem;
import app.model.row.HintItem;
import app.model.row.LabelledItem;
import app.ui.row.SimpleTextRow;
import app.util.VaultUtils;

import androidx.navigation.Navigation;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.adapter.uikit.MenuItem;
import com.galtevex.android.widget.NxDialogBuilder;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class PasscodeOptionFragment extends Fragment {
    /**
     * Kept on the fragment rather than the view, so when the view is rebuilt, onViewCreated reuses
     * the existing adapter and its already built rows instead of creating new ones.
     */
    public MixedItemAdapter menuAdapter;
    public ListView listView;

    /**
     * create & configure navigator bar
     */
    public void initNavigationBar(View rootView) {
        //title
        TextView titleTextView = rootView.findViewById(R.id.navigation_bar_textview_title);
        titleTextView.setText(R.string.passcode_options);

        //back button
        View navigationBarBackButton = rootView.findViewById(R.id.navigation_bar_button_back);
        navigationBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The back button pops this screen off the navigation back stack, using the
                // controller found from the inflated root view.
                Navigation.findNavController(rootView).navigateUp();
            }
        });
    }

    /**
     * Rows are listed in display order; EmptyItem entries act as spacers and each HintItem shows
     * explanatory text under the row before it.
     */
    public final List<Object> buildMenuItems() {
        ArrayList<Object> uiSettings = new ArrayList<>();

        uiSettings.add(new EmptyItem());

        uiSettings.add(new MenuItem(R.string.change_passcode));
        uiSettings.add(new EmptyItem());

        uiSettings.add(new HintItem(R.string.simple_passcode_hint));
        uiSettings.add(new EmptyItem());
        // The switch's starting state is read once here, so it reflects the stored flag at the
        // moment the rows are built, not when the screen is later shown again.
        boolean erase_en = AppPrefs.getInstance(ThisApplication.getInstance()).isEraseDataEnabled();

        uiSettings.add(new MenuItem(R.string.erase_data, erase_en , new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // By the time this runs the switch already shows the new state, so every path
                    // that does not commit "enabled" must set it back to unchecked itself.
                    if (isChecked){
                            NxDialogBuilder dialog = new NxDialogBuilder(getActivity());
                            dialog.setTitle(R.string.confirm_erase_data_title).setMessage(R.string.confirm_erase_data_text)
                                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // setEraseDataEnabled reports success; on failure the
                                            // switch is re-synced to whatever value the
                                            // preferences actually hold, rather than left checked.
                                            boolean set_ok = AppPrefs.getInstance(ThisApplication.getInstance()).setEraseDataEnabled(true);
                                            if (!set_ok)
                                                SimpleTextRow.applyChecked(compoundButton, AppPrefs.getInstance(ThisApplication.getInstance()).isEraseDataEnabled());
                                            dialogInterface.dismiss();
                                            // Each way the dialog closes (positive button,
                                            // negative button, cancel) calls
                                            // VaultUtils.setFullscreen on the activity after the
                                            // dialog goes away.
                                            VaultUtils.setFullscreen(getActivity());
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            SimpleTextRow.applyChecked(compoundButton, false);
                                            dialogInterface.dismiss();
                                            VaultUtils.setFullscreen(getActivity());
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling by back key or by a tap outside the
                                            // dialog fires this listener, not the negative button,
                                            // so the switch must be reset here too.
                                            SimpleTextRow.applyChecked(compoundButton, false);
                                            VaultUtils.setFullscreen(getActivity());
                                        }
                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCanceledOnTouchOutside(true).getDialog().show();
                    }else{
                        // Turning the option off is written at once, with no confirmation; a
                        // failed write puts the switch back to the stored value.
                        boolean set_ok = AppPrefs.getInstance(ThisApplication.getInstance()).setEraseDataEnabled(false);
                        if (!set_ok)
                            SimpleTextRow.applyChecked(compoundButton, AppPrefs.getInstance(ThisApplication.getInstance()).isEraseDataEnabled());
                    }
            }
        }));

            uiSettings.add(new HintItem(R.string.erase_data_hint));
        List<Object> menuItems = uiSettings;
        return menuItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_options, container, false);

        // set background color
        rootView.setBackgroundResource(R.color.metadata_background);

        listView = rootView.findViewById(R.id.list);
        listView.setBackgroundResource(R.color.metadata_background);

        // navigator bar
        initNavigationBar(rootView);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creating the adapter only when null and filling it only when empty means rows are built
        // once per fragment instance, even across view recreation.
        if (menuAdapter == null)
            menuAdapter = new MixedItemAdapter(getActivity());

        if (menuAdapter.isEmpty()) {
            menuAdapter.setItems(buildMenuItems());
        }

        // Each onCreateView inflates a new ListView with no adapter, so this attaches the shared
        // adapter to the fresh list.
        if (listView.getAdapter() ==  null){
            listView.setAdapter(menuAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("NonConstantResourceId")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Object item = parent.getItemAtPosition(position);
                LabelledItem labeledItem = (LabelledItem) item;

                // Clicks are matched by the row's label string resource, so the order of rows in
                // buildMenuItems does not affect which action runs.
                switch (labeledItem.getLabelResId()) {

                    case R.string.change_passcode:
                        Bundle args = new Bundle();
                        // The change-passcode destination receives a boolean argument under the
                        // key "truespace", set to true.
                        args.putBoolean("truespace", true);
                        View rootView = getView();
                        // getView is null once the view is destroyed; the navigation controller is
                        // looked up from the view, so the click is dropped then.
                        if (rootView == null)
                            return;

                        // The bottom bar is hidden before leaving; ProfileFragment.onResume makes
                        // it visible again when that screen returns.
                        BottomNavigationView navBar = getActivity().findViewById(R.id.bottom_navigation);
                        if (navBar != null) {
                            navBar.setVisibility(View.GONE);
                        }

                        Navigation.findNavController(rootView).navigate(R.id.action_passcode_option_Screen_to_change_passcode_Screen, args);
                        break;
                    default:
                        break;
                }

            }
        });
    }

}
