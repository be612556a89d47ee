/*
 * Builds a dialog from a layout holding two switches, each preset from the stored consent and
 * written back through CollectHelper on every flip.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.utils.CollectHelper;

/**
 * The data collection dialog: crash reports and usage statistics, each stored as soon as it is
 * switched.
 */
public class CollectFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the AlertDialog hosts the view, so layout parameters of the
        // inflated root are not applied.
        View view = getLayoutInflater().inflate(R.layout.dialog_collect, null);
        final CollectHelper collect = CollectHelper.getInstance();

        SwitchCompat crash = view.findViewById(R.id.switchCollectCrash);
        // The state is set before the listener is attached, so presetting it does not write the
        // value back.
        crash.setChecked(collect.canCollectCrash());
        crash.setOnCheckedChangeListener((buttonView, isChecked) -> collect.setCollectCrash(isChecked));

        SwitchCompat usage = view.findViewById(R.id.switchCollectUsage);
        usage.setChecked(collect.canCollectUsage());
        usage.setOnCheckedChangeListener((buttonView, isChecked) -> collect.setCollectUsage(isChecked));

        // Closing only dismisses: each choice is already stored when switched, and nothing is
        // undone.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nav_collect)
                .setView(view)
                .setPositiveButton(R.string.mobClose, null)
                .create();
    }
}
