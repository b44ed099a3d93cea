/*
 * Shows an options list with one switch row, which turns the confirm-on-back-pressed preference on
 * or off, followed by a hint row. buildItems reads the stored value for the switch's starting
 * state and attaches a listener that writes every change back to AppPrefs. The adapter is created
 * and filled once per fragment instance and is attached again to each new ListView in
 * onViewCreated.
 */
package com.galtevex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.res.styleable.AppPrefs;
import app.accounts.MixedItemAdapter;
import app.ui.row.SimpleTextRow;
import app.model.row.HintItem;
import app.model.row.LabelledItem;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.adapter.uikit.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class UiTweakingFragment extends Fragment {

    public MixedItemAdapter adapter;
    public ListView listView;

    public void setupNavigationBar(View view) {
        TextView titleView = view.findViewById(R.id.navigation_bar_textview_title);
        titleView.setText(R.string.ui_tweaking);

        View backButton = view.findViewById(R.id.navigation_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Resolves the controller from the fragment itself instead of from its view.
                NavHostFragment.findNavController(UiTweakingFragment.this).navigateUp();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new VaultUtils.ContextThread(getActivity(), "UiTweakingFragment", "UiTweakingFragment").start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, container, false);

        view.setBackgroundResource(R.color.metadata_background);
        listView = view.findViewById(R.id.list);
        listView.setBackgroundResource(R.color.metadata_background);

        setupNavigationBar(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter outlives the view, so rows are built only while it is empty and are not
        // rebuilt when the view returns.
        if (adapter == null) {
            adapter = new MixedItemAdapter(getActivity());
        }

        if (adapter.isEmpty()) {
            adapter.setItems(buildItems());
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final LabelledItem item = (LabelledItem) parent.getItemAtPosition(position);

                // No row reacts to plain clicks; the switch is handled by its own listener in
                // buildItems.
                switch (item.getLabelResId()) {

                    default:
                        break;
                }
            }
        });
    }

    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<Object>();

        boolean confirmOnBackPressed = AppPrefs.getInstance(ThisApplication.getInstance()).isConfirmOnBackPressed();
        items.add(new MenuItem(R.string.confirm_on_back_pressed, confirmOnBackPressed, new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The switch is set from the outcome of the save. Example: the user turns it on,
                // setConfirmOnBackPressed returns false, and the stored value is still off, so the
                // switch is turned back off; on success the new state is kept.
                boolean success = AppPrefs.getInstance(ThisApplication.getInstance()).setConfirmOnBackPressed(checked);
                if (!success) {
                    SimpleTextRow.applyChecked(button, AppPrefs.getInstance(ThisApplication.getInstance()).isConfirmOnBackPressed());
                } else {
                    SimpleTextRow.applyChecked(button, checked);
                }
            }
        }));
        items.add(new HintItem(R.string.confirm_on_back_pressed_hint));

        return items;
    }
}
