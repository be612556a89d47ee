/*
 * Shows a titled dialog with a grid of round colour swatches built from the arguments given to
 * initialize. onCreateDialog reads those fields, so initialize must run before the dialog is
 * shown. A tap passes the swatch's colour to the optional listener and always dismisses the
 * dialog.
 */
package fr.beldelin.wear.watch.framework.color;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorShape;

/**
 * A palette of colours in a grid; tapping one hands it to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private int mTitle;
    /**
     * Empty by default, so without initialize the grid has no swatches.
     */
    private int[] mColors = new int[0];
    private int mSelectedColor;
    private int mColumns = 4;
    private boolean mLarge;
    private OnColorSelectedListener mListener;

    public ColorPickerDialog() {
    }

    /**
     * @param title    label of the dialog
     * @param colors   the colours offered
     * @param selected the colour shown as selected
     * @param columns  colours on a row
     * @param large    large swatches instead of small ones
     */
    public void initialize(int title, int[] colors, int selected, int columns, boolean large) {
        mTitle = title;
        mColors = colors;
        mSelectedColor = selected;
        mColumns = columns;
        mLarge = large;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Converts 48 or 32 dp to pixels for the current density; at density 2 a large swatch is
        // 96 px with a 12 px margin.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLarge ? 48 : 32,
                getResources().getDisplayMetrics());
        int margin = size / 8;

        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(mColumns);
        for (int color : mColors) {
            ColorPanelView swatch = new ColorPanelView(requireContext());
            swatch.setShape(ColorShape.CIRCLE);
            swatch.setColor(color);
            // The selected colour is ringed in white, the others in grey.
            swatch.setBorderColor(color == mSelectedColor ? Color.WHITE : Color.GRAY);
            swatch.setOnClickListener(v -> {
                if (mListener != null) {
                    // The lambda captures this swatch's colour, so each swatch reports its own
                    // value.
                    mListener.onColorSelected(color);
                }
                // Dismisses even when no listener is set, so a tap always closes the dialog.
                dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        // The grid is the dialog's whole content and there are no buttons, so a swatch tap or back
        // closes it.
        return new AlertDialog.Builder(requireContext())
                .setTitle(mTitle)
                .setView(grid)
                .create();
    }
}
