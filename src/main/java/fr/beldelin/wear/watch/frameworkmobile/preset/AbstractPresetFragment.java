package fr.beldelin.wear.watch.frameworkmobile.preset;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The presets dialog: the face's built-in presets (fillDefault), then the user's own ones. A tap
 * applies one; the user saves the current settings under a name and removes own presets.
 * As the config screen's initPreset reads it, PRESET_NAME holds the name of the current preset
 * and the preference under that name holds its data.
 */
public abstract class AbstractPresetFragment extends DialogFragment {

    private static final String TAG = "AbstractPresetFragment";
    private static final String PREF_PRESET_NAME = "PRESET_NAME";
    /** Names of the user's own presets. */
    private static final String PREF_USER_PRESETS = "PRESET_LIST";

    private final LinkedHashMap<String, String> mDefaultPresets = new LinkedHashMap<>();
    private final List<String> mNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    protected abstract void fillDefault();

    protected void addDefaultPreset(String name, String data) {
        mDefaultPresets.put(name, data);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDefaultPresets.clear();
        fillDefault();

        View view = getLayoutInflater().inflate(R.layout.dialog_preset, null);
        mAdapter = new ArrayAdapter<String>(requireContext(), R.layout.preset_row, R.id.presetRowName, mNames) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final String name = getItem(position);
                final boolean own = position >= mDefaultPresets.size();
                row.setOnClickListener(v -> applyPreset(name, own ? prefs().getString(name, "") : mDefaultPresets.get(name)));
                View remove = row.findViewById(R.id.presetRowRemove);
                remove.setVisibility(own ? View.VISIBLE : View.GONE);
                remove.setOnClickListener(v -> removePreset(name));
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.presetList)).setAdapter(mAdapter);
        refresh();

        final EditText nameEdit = view.findViewById(R.id.presetName);
        view.findViewById(R.id.presetSave).setOnClickListener(v -> savePreset(nameEdit.getText().toString().trim()));

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.presets)
                .setView(view)
                .setNegativeButton(R.string.mobClose, null)
                .create();
    }

    private static SharedPreferences prefs() {
        return AbstractMobileApplication.getInstance().getPrefs();
    }

    private AbstractWatchFaceCompanionConfigActivity getConfigActivity() {
        return (AbstractWatchFaceCompanionConfigActivity) requireActivity();
    }

    private Set<String> getUserPresets() {
        return new HashSet<>(prefs().getStringSet(PREF_USER_PRESETS, Collections.emptySet()));
    }

    private void refresh() {
        mNames.clear();
        mNames.addAll(mDefaultPresets.keySet());
        List<String> own = new ArrayList<>(getUserPresets());
        Collections.sort(own);
        mNames.addAll(own);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets every control, sends the whole preset to the watch and makes it the current preset.
     */
    private void applyPreset(String name, String data) {
        Logger.d(TAG, "applyPreset: " + name);
        Preset preset = new Preset();
        preset.loadFromData(name, data);
        getConfigActivity().applyPreset(preset);
        prefs().edit().putString(name, data).putString(PREF_PRESET_NAME, name).apply();
        dismiss();
    }

    private void savePreset(String name) {
        if (name.isEmpty()) {
            return;
        }
        final String data = getConfigActivity().getPreset().saveToData();
        Logger.d(TAG, "savePreset: " + name + " = " + data);
        Set<String> own = getUserPresets();
        own.add(name);
        prefs().edit().putStringSet(PREF_USER_PRESETS, own).putString(name, data).putString(PREF_PRESET_NAME, name).apply();
        getConfigActivity().resetPresetButton();
        Toast.makeText(requireContext(), R.string.presetSaved, Toast.LENGTH_SHORT).show();
        refresh();
    }

    private void removePreset(String name) {
        Logger.d(TAG, "removePreset: " + name);
        Set<String> own = getUserPresets();
        own.remove(name);
        SharedPreferences.Editor editor = prefs().edit().putStringSet(PREF_USER_PRESETS, own).remove(name);
        if (name.equals(prefs().getString(PREF_PRESET_NAME, ""))) {
            editor.remove(PREF_PRESET_NAME);
        }
        editor.apply();
        refresh();
    }
}
