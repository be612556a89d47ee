/*
 * Builds the translation help dialog, whose close button only dismisses it and whose feedback
 * button opens a mail app addressed to the studio.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * The "help translate" dialog: tells how to help and offers to write to the studio.
 */
public class TranslateFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nav_translate)
                .setMessage(R.string.translateDesc)
                .setNegativeButton(R.string.mobClose, null)
                .setPositiveButton(R.string.nav_feedback, (dialog, which) -> {
                    // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email,
                    // so other apps are not offered.
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@studio.example"));
                    try {
                        // With no app able to handle mail, startActivity throws, and the catch
                        // shows a short toast so the dialog does not crash.
                        startActivity(mail);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(requireContext(), R.string.noEmailClient, Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }
}
