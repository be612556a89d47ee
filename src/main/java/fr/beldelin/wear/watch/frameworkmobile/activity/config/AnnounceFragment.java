/*
 * The detail given to the second constructor goes into the arguments bundle and is read back in
 * onCreateDialog, which renders it as styled text in an AlertDialog with a single close button.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * Shows the HTML detail of the announce card. The text lives in the arguments, so the fragment
 * can be recreated through its no-argument constructor.
 */
public class AnnounceFragment extends DialogFragment {

    private static final String ARG_DETAIL = "detail";

    public AnnounceFragment() {
    }

    public AnnounceFragment(String detailHtml) {
        Bundle args = new Bundle();
        args.putString(ARG_DETAIL, detailHtml);
        setArguments(args);
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing key both yield an empty message instead of passing null
        // to fromHtml.
        String detail = getArguments() != null ? getArguments().getString(ARG_DETAIL, "") : "";
        return new AlertDialog.Builder(requireContext())
                .setMessage(Html.fromHtml(detail))
                .setPositiveButton(R.string.mobClose, null)
                .create();
    }
}
