/*
 * Builds a settings screen holding two switches in a list adapter: one turns disguise on or off,
 * the other turns on a compass degree. A degree field and its button appear only while the compass
 * switch is on. onCreateView binds the views. onViewCreated fills the adapter from buildMenuItems
 * the first time, or restores the degree widgets' visibility when the adapter already holds rows;
 * list taps go to the tapped row. The switches depend on each other through AppPrefs: compass
 * can't be turned on while disguise is off, and disguise can't be turned off while compass is on.
 * An accepted change is written to AppPrefs, and the switch is set back when the write reports
 * failure.
 */
package com.galtevex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.navigation.Navigation;

import app.res.styleable.AppPrefs;
import app.accounts.MixedItemAdapter;
import app.ui.row.SimpleTextRow;
import app.model.row.HeaderItem;
import app.model.row.HintItem;
import app.model.row.LabelledItem;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.adapter.uikit.MenuItem;
import com.galtevex.android.views.RegionNumberEditText;

import java.util.ArrayList;
import java.util.List;

public class DisguiseFragment extends Fragment {

    /**
     * Kept on the fragment rather than on its view, so it outlives a view rebuild; onViewCreated
     * uses its emptiness to tell a first build from a return to this screen.
     */
    public MixedItemAdapter adapter;
    public ListView listView;

    /**
     * These three views are set in onCreateView and are null before it; buildMenuItems and the
     * compass switch listener change their visibility.
     */
    public TextView degreeText;
    public RegionNumberEditText degreeInput;
    public Button okButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a VaultUtils.ContextThread from the hosting activity and this fragment's name
        // each time the fragment is created; nothing here keeps a reference to the thread or waits
        // for it.
        VaultUtils.ContextThread thread = new VaultUtils.ContextThread(getActivity(), "DisguiseFragment", "DisguiseFragment");
        thread.start();
    }

    /**
     * Static accessors that hand out a fragment's bound views; they return null until that
     * fragment's onCreateView has run.
     */
    public static TextView getDegreeText(DisguiseFragment disguiseFragment) {
        return disguiseFragment.degreeText;
    }

    public static RegionNumberEditText getDegreeInput(DisguiseFragment disguiseFragment) {
        return disguiseFragment.degreeInput;
    }

    public static Button getOkButton(DisguiseFragment disguiseFragment) {
        return disguiseFragment.okButton;
    }

    /**
     * Two-step edit driven only by the button's label. While it reads change_degree, a tap unlocks
     * the field and relabels the button save_degree. Otherwise the tap validates and stores the
     * value, then locks the field again. The two strings must stay distinct for the steps to be
     * told apart.
     */
    private void onSaveDegreeClick(View view) {
        Button button = (Button) view;
        if(button.getText().toString().contentEquals(requireActivity().getResources().getString(R.string.change_degree))){
            degreeInput.setEnabled(true);
            degreeInput.setFocusableInTouchMode(true);
            button.setText(requireActivity().getResources().getString(R.string.save_degree));
        }else{
            // An empty field is refused with a toast and the button keeps its save label, so the
            // user stays in edit mode.
            if(degreeInput.getText() == null || degreeInput.getText().length() == 0){
                Toast.makeText(getActivity(), requireActivity().getResources().getString(R.string.set_degree_null_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            button.setText(requireActivity().getResources().getString(R.string.change_degree));
            // The text is parsed as a whole number before storing, e.g. "270" is saved as the
            // integer 270; the field is then disabled and made unfocusable until the next change
            // tap.
            AppPrefs.getInstance(ThisApplication.getInstance()).setCompassDegree(Integer.valueOf(degreeInput.getText().toString()));
            degreeInput.setEnabled(false);
            degreeInput.setFocusable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_optionsdisguise, vg, false);
        view.setBackgroundResource(R.color.metadata_background);
        listView = view.findViewById(R.id.list);
        listView.setBackgroundResource(R.color.metadata_background);
        degreeText = view.findViewById(R.id.degreetxt);
        degreeInput = view.findViewById(R.id.degree_input);
        // Passes 359 and 0 to the field's range; the range watcher is only added where the field
        // is made visible.
        degreeInput.setRange(359, 0);
        okButton = view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(view1 -> onSaveDegreeClick(view1));
        initNavigationBar(view);
        return view;
    }

    public void initNavigationBar(View content) {
        ((TextView) content.findViewById(R.id.navigation_bar_textview_title)).setText(R.string.advance_security);
        content.findViewById(R.id.navigation_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getView can be null if the click arrives after the view is gone, in which case
                // navigation is skipped.
                View v = getView();
                if (v != null) {
                    Navigation.findNavController(v).navigateUp();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When only the view was rebuilt, e.g. on return from another screen, the adapter still
        // holds rows and buildMenuItems is not run again. The else branch then redoes the
        // visibility that buildMenuItems would have set.
        if (adapter == null) {
            adapter = new MixedItemAdapter(getActivity());
        }
        if (adapter.isEmpty()) {
            adapter.setItems(buildMenuItems());
        } else if (AppPrefs.getInstance(ThisApplication.getInstance()).isCompassDegreeEnabled()) {
            degreeText.setVisibility(View.VISIBLE);
            degreeInput.setVisibility(View.VISIBLE);
            degreeInput.addRangeWatcher();
            okButton.setVisibility(View.VISIBLE);
        }
        // A freshly inflated ListView has no adapter; the check avoids replacing one that is
        // already set.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only LabelledItem rows react to taps; every other row is ignored.
                if (!(item instanceof LabelledItem)) {
                    return;
                }
                LabelledItem pwdItem = (LabelledItem) item;
                pwdItem.performClick();
            }
        });
    }

    /**
     * Returns the rows in display order: disguise switch, its hint, compass header, compass
     * switch, its hint. It also shows the degree widgets when compass is already on, so it must
     * run after onCreateView has bound them.
     */
    public final List<Object> buildMenuItems() {
        List<Object> items = new ArrayList<>();
        AppPrefs prefs = AppPrefs.getInstance(ThisApplication.getInstance());
        boolean disguised = prefs.isDisguiseEnabled();
        items.add(new MenuItem(R.string.disguise_application, disguised, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Each direction of the disguise switch calls ThisApplication.refreshWidget
                    // with its own code before the pref is written.
                    ThisApplication.refreshWidget(getActivity(), 3);
                }else{
                    // Disguise can't be turned off while compass degree is on: a toast explains
                    // why, and the switch is reset to the stored disguise state without writing
                    // anything.
                    if(AppPrefs.getInstance(ThisApplication.getInstance()).isCompassDegreeEnabled() == true){
                        Toast.makeText(requireContext(), requireActivity().getResources().getString(R.string.compass_degree_close_hint), Toast.LENGTH_SHORT).show();
                        SimpleTextRow.applyChecked(buttonView, AppPrefs.getInstance(ThisApplication.getInstance()).isDisguiseEnabled());
                        return;
                    }
                    ThisApplication.refreshWidget(getActivity(), 2);
                }
                // The setter reports success. On failure the switch is set to the opposite of the
                // request, e.g. a failed attempt to turn on leaves it off.
                if(!AppPrefs.getInstance(ThisApplication.getInstance()).setDisguiseEnabled(isChecked)){
                    SimpleTextRow.applyChecked(buttonView, !isChecked);
                }else {
                    SimpleTextRow.applyChecked(buttonView, isChecked);

                }
            }
        }));
        items.add(new HintItem(R.string.disguise_application_hint));

        //compass degree
        boolean compassDegreeEnabled = prefs.isCompassDegreeEnabled();
        // Shows the degree widgets when compass was already on at build time; otherwise they keep
        // the visibility the layout gives them.
        if(compassDegreeEnabled == true){
            degreeText.setVisibility(View.VISIBLE);
            degreeInput.setVisibility(View.VISIBLE);
            degreeInput.addRangeWatcher();
            okButton.setVisibility(View.VISIBLE);
        }

        items.add(new HeaderItem(R.string.compass_degree_header));
        items.add(new MenuItem(R.string.compass_degree_item, compassDegreeEnabled, new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if(isChecked){
                    // Compass can only be turned on while disguise is on; otherwise the switch is
                    // reset to the stored compass state and nothing is saved.
                    if(AppPrefs.getInstance(ThisApplication.getInstance()).isDisguiseEnabled() == false){
                        Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.compass_degree_open_hint), Toast.LENGTH_SHORT).show();
                        SimpleTextRow.applyChecked(buttonView, AppPrefs.getInstance(ThisApplication.getInstance()).isCompassDegreeEnabled());
                        return;
                    }
                    degreeText.setVisibility(View.VISIBLE);
                    degreeInput.setVisibility(View.VISIBLE);
                    degreeInput.addRangeWatcher();
                    okButton.setVisibility(View.VISIBLE);
                    // Refills the field with the stored degree each time compass is turned on.
                    degreeInput.setText(String.valueOf(AppPrefs.getInstance(ThisApplication.getInstance()).getCompassDegree()));
                }else{
                    // INVISIBLE, unlike GONE, keeps the hidden widgets' space in the layout.
                    degreeText.setVisibility(View.INVISIBLE);
                    degreeInput.setVisibility(View.INVISIBLE);
                    okButton.setVisibility(View.INVISIBLE);
                }


                // Unlike the disguise switch, a failed write here restores the value read back
                // from AppPrefs rather than the negation of the request.
                boolean checked = AppPrefs.getInstance(ThisApplication.getInstance()).setCompassDegreeEnabled(isChecked);
                if(!checked){
                    SimpleTextRow.applyChecked(buttonView, AppPrefs.getInstance(ThisApplication.getInstance()).isCompassDegreeEnabled());
                }else {
                    SimpleTextRow.applyChecked(buttonView, isChecked);
                }
            }
        }));
        items.add(new HintItem(R.string.compass_degree_item_hint));
        return items;
    }
}
