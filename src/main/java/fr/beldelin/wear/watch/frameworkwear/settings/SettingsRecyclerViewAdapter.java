/*
 * Binds a list of settings entries to RecyclerView rows, with one layout and one holder class per
 * entry kind. getItemViewType reads each entry's config type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the entry to its subclass and hands it to that
 * holder's init. Each init reads the current value from the entry's DataMap, or from the entry's
 * default, shows a premium marker when the entry is not available, and wires the click handlers.
 * Those handlers save a one-key DataMap through WatchFaceUtil.overwriteKeysInConfigDataMap under
 * the application's feature path. Spinner rows open ConfigSpinnerActivity for a result, spinner
 * item rows save the chosen value and return it, and color rows open a picker dialog and then
 * refresh themselves through updateItem.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.BaseConfig;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import fr.beldelin.wear.watch.framework.color.ColorPickerDialog;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.OnCheckedChangeListenerWrapper;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.ButtonConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.ColorConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.ConfigItemType;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.EditConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.HelperConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.InnerHelperConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.LogConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.RowButtonConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.SpinnerConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.SpinnerItemConfigItem;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData.SwitchConfigItem;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.util.ArrayList;

public class SettingsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each constant must equal the value that an entry's getConfigType returns. The same int picks
     * the holder in onCreateViewHolder and the cast in onBindViewHolder, so an entry whose
     * subclass does not match its type fails with a ClassCastException at bind time.
     */
    public static final int TYPE_COLOR_CONFIG = 0;
    public static final int TYPE_SWITCH_CONFIG = 1;
    public static final int TYPE_SPINNER_CONFIG = 2;
    public static final int TYPE_SPINNER_ITEM_CONFIG = 3;
    public static final int TYPE_HELPER_CONFIG = 4;
    public static final int TYPE_INNERHELPER_CONFIG = 5;
    public static final int TYPE_BUTTON_CONFIG = 6;
    public static final int TYPE_ROWBUTTON_CONFIG = 7;
    public static final int TYPE_EDIT_CONFIG = 8;
    public static final int TYPE_LOG_CONFIG = 9;

    /**
     * Used for toasts and for reading the color array resource. It is the context given to the
     * constructor, not the context of each row's view.
     */
    private final Context mContext;

    /**
     * This is the caller's list itself, not a copy. Adding or removing entries must be followed by
     * the matching notify call, or the counts and positions RecyclerView relies on go stale.
     */
    private final ArrayList<ConfigItemType> mSettingsDataSet;
    private static final String TAG = "SettingsRecyclerViewAda";

    // Provide a suitable constructor (depends on the kind of dataset)
    public SettingsRecyclerViewAdapter(Context context, ArrayList<ConfigItemType> dataSet) {
        this.mContext = context;
        mSettingsDataSet = dataSet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.d(TAG, "onCreateViewHolder: viewType: "+viewType);

        RecyclerView.ViewHolder vh;
        // Every branch inflates with attachToRoot false, because RecyclerView attaches the row
        // itself. Helper and inner-helper rows share HelperViewHolder and differ only in their
        // layout.
        switch (viewType) {
            case TYPE_COLOR_CONFIG: // colored dot
                vh = new ColorPickerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_color_item, parent, false));
                break;
            case TYPE_SWITCH_CONFIG: // Switch
                vh = new SwitchViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_switch_item, parent, false));
                break;
            case TYPE_SPINNER_CONFIG: // Spinner preselect
                vh = new SpinnerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_spinner_item, parent, false));
                break;
            case TYPE_SPINNER_ITEM_CONFIG: // List of spinner values
                vh = new SpinnerItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_spinner_item_item, parent, false));
                break;
            case TYPE_HELPER_CONFIG: // helper
                vh = new HelperViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_helper_item, parent, false));
                break;
            case TYPE_INNERHELPER_CONFIG: // inner helper
                vh = new HelperViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_innerhelper_item, parent, false));
                break;
            case TYPE_BUTTON_CONFIG: // Button
                vh = new ButtonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_button_item, parent, false));
                break;
            case TYPE_ROWBUTTON_CONFIG: // Button in a row
                vh = new RowButtonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_rowbutton_item, parent, false));
                break;
            case TYPE_EDIT_CONFIG: // Edit
                vh = new EditViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_edit_item, parent, false));
                break;
            case TYPE_LOG_CONFIG: // Log
                vh = new LogViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_log_item, parent, false));
                break;
            // An unknown type still gets a holder with the inner-helper layout. However,
            // onBindViewHolder has no branch for that type, so such a row is shown without ever
            // being bound.
            default:
                vh = new HelperViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_config_list_innerhelper_item, parent, false));
                break;

        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");

        // The entry is fetched once, before the switch, so each branch only needs to cast it. Each
        // cast holds only if the entry's subclass matches the type its holder was created for.
        ConfigItemType currentConfigData = mSettingsDataSet.get(position);
        // The holder's type came from getItemViewType for this position, so it is the entry's
        // config type.
        switch (viewHolder.getItemViewType()) {
            // Color and spinner rows also receive the position, so their clicks can refresh or
            // report this particular row.
            case TYPE_COLOR_CONFIG:
                ((ColorPickerViewHolder) viewHolder).init((ColorConfigItem) currentConfigData, position);
                break;
            case TYPE_SWITCH_CONFIG:
                ((SwitchViewHolder) viewHolder).init((SwitchConfigItem) currentConfigData);
                break;
            case TYPE_SPINNER_CONFIG:
                ((SpinnerViewHolder) viewHolder).init((SpinnerConfigItem) currentConfigData, position);
                break;
            case TYPE_SPINNER_ITEM_CONFIG:
                ((SpinnerItemViewHolder) viewHolder).init((SpinnerItemConfigItem) currentConfigData);
                break;
            case TYPE_HELPER_CONFIG:
                ((HelperViewHolder) viewHolder).init((HelperConfigItem) currentConfigData);
                break;
            // This call compiles only because an InnerHelperConfigItem is a HelperConfigItem,
            // since HelperViewHolder has a single init. Both kinds therefore show the same content
            // field.
            case TYPE_INNERHELPER_CONFIG:
                ((HelperViewHolder) viewHolder).init((InnerHelperConfigItem) currentConfigData);
                break;
            case TYPE_BUTTON_CONFIG:
                ((ButtonViewHolder) viewHolder).init((ButtonConfigItem) currentConfigData);
                break;
            case TYPE_ROWBUTTON_CONFIG:
                ((RowButtonViewHolder) viewHolder).init((RowButtonConfigItem) currentConfigData);
                break;
            case TYPE_EDIT_CONFIG:
                ((EditViewHolder) viewHolder).init((EditConfigItem) currentConfigData);
                break;
            case TYPE_LOG_CONFIG:
                ((LogViewHolder) viewHolder).init((LogConfigItem) currentConfigData);
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Each entry decides its own row kind. Values outside 0 to 9 fall to the default branch of
        // onCreateViewHolder.
        ConfigItemType currentItem = mSettingsDataSet.get(position);
        return currentItem.getConfigType();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mSettingsDataSet.size();
    }

    /**
     * Replaces one entry's DataMap and asks RecyclerView to rebind that row, which runs the
     * holder's init again with the new values. The color row calls this after a pick.
     * refreshPosition must be a current index in the list, or get throws.
     */
    public void updateItem(int refreshPosition, DataMap config) {
        ConfigItemType item = mSettingsDataSet.get(refreshPosition);
        item.config = config;
        this.notifyItemChanged(refreshPosition);
    }

    /**
     * Row with an on/off switch whose state is stored as an int under configKey. When the entry is
     * not available, the switch is disabled and the premium marker is shown.
     */
    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        private final Switch mSwitch;
        private final View mPremium;

        public SwitchViewHolder(View v) {
            super(v);
            mSwitch = v.findViewById(R.id.switch_picker_button);
            mPremium = v.findViewById(R.id.switch_picker_button_premium);
        }

        public void init(SwitchConfigItem switchConfigItem) {
            int name = switchConfigItem.name;
            DataMap config = switchConfigItem.config;
            boolean available = switchConfigItem.available;
            String configKey = switchConfigItem.configKey;
            int configDefaultSwitchData = switchConfigItem.defaultValue;

            // Example: with defaultValue 1 and no DataMap, value is 1 and the switch starts on.
            // With a DataMap holding 0 under the key, the switch starts off.
            int value = configDefaultSwitchData;
            if (config != null)
                value =  config.getInt(configKey, configDefaultSwitchData);

            // The cast supplies getApplication for the save call. A row hosted outside
            // AbstractSettingsActivity throws a ClassCastException here on bind.
            final AbstractSettingsActivity context = (AbstractSettingsActivity) this.itemView.getContext();
            if (available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }
            Logger.d(TAG, "init: defaultValue="+configDefaultSwitchData);
            Logger.d(TAG, "init: value="+value);

            mSwitch.setText(name);

            // Switch state is stored as an int: 1 means on and any other value means off. Clicks
            // write 1 or 0. The previous bind's listener is removed first, so that setting the
            // state of a recycled row does not write it under the previous row's key.
            mSwitch.setOnCheckedChangeListener(null);
            mSwitch.setChecked(value==1);
            mSwitch.setEnabled(available);

            // The wrapper receives the starting state together with the callback. The callback
            // re-applies isChecked to the switch and then saves it.
            mSwitch.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(value==1, (buttonView, isChecked) -> {
                mSwitch.setChecked(isChecked);

                // Only the switch's key goes into the map passed to the save call, written as 1 or
                // 0.
                DataMap selectedPart = new DataMap();
                    selectedPart.putInt(configKey, isChecked?1:0);
                WatchFaceUtil.overwriteKeysInConfigDataMap(context, ((AbstractWearApplication)context.getApplication()).getFeaturePath(), selectedPart, null);
            }));
        }
    }

    /**
     * Plain text row used for both helper kinds. content is a string resource id, because it is
     * passed to setText(int).
     */
    public static class HelperViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;

        public HelperViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.text_picker_button);
        }

        public void init(HelperConfigItem helperConfigItem) {

            int name = helperConfigItem.content;

            mTextView.setText(name);
        }
    }

    /**
     * Button row whose click handler comes straight from the entry. Setting the handler on every
     * bind replaces whatever listener a recycled row still had.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;

        public ButtonViewHolder(View v) {
            super(v);
            mButton = v.findViewById(R.id.button_picker_button);
        }

        public void init(ButtonConfigItem buttonConfigItem) {

            int name = buttonConfigItem.content;

            mButton.setText(name);
            mButton.setOnClickListener(buttonConfigItem.listener);
        }
    }

    /**
     * Works like ButtonViewHolder, except that a locked entry shows the premium marker and
     * disables the button, so the entry's listener cannot fire.
     */
    public static class RowButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;
        private final View mPremium;

        public RowButtonViewHolder(View v) {
            super(v);
            mButton = v.findViewById(R.id.rowbutton_picker_button);
            mPremium = v.findViewById(R.id.rowbutton_picker_button_premium);
        }

        public void init(RowButtonConfigItem buttonConfigItem) {
            if (buttonConfigItem.available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }

            int name = buttonConfigItem.content;

            mButton.setText(name);
            mButton.setEnabled(buttonConfigItem.available);
            mButton.setOnClickListener(buttonConfigItem.listener);
        }
    }

    /**
     * Text field row with a title, an OK button and a reset button. The field holds a string
     * stored under configKey, and the entry's editorValue is its default.
     */
    public static class EditViewHolder extends RecyclerView.ViewHolder {
        private final Button mButtonOk;
        private final Button mButtonReset;
        private final View mPremium;
        private final TextView mTitle;
        private final EditText mEditor;

        public EditViewHolder(View v) {
            super(v);
            mButtonOk = v.findViewById(R.id.edit_picker_button_ok);
            mButtonReset = v.findViewById(R.id.edit_picker_button_reset);
            mPremium = v.findViewById(R.id.edit_picker_button_premium);
            mTitle = v.findViewById(R.id.edit_picker_button_title);
            mEditor = v.findViewById(R.id.edit_picker_button_editor);
        }

        public void init(EditConfigItem editConfigItem) {
            String defaultValue = editConfigItem.editorValue;
            DataMap config = editConfigItem.config;
            boolean available = editConfigItem.available;
            String configKey = editConfigItem.configKey;

            // Example: with editorValue "Hi" and a DataMap without the key, the field shows "Hi".
            // With a DataMap holding "Bye" under the key, it shows "Bye".
            String value = defaultValue;
            if (config != null)
                value =  config.getString(configKey, defaultValue);

            Logger.d(TAG, "init: defaultValue="+defaultValue);
            Logger.d(TAG, "init: value="+value);

            if (available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }
            mEditor.setText(value);
            mTitle.setText(editConfigItem.content);

            // Locking disables the field and both buttons, so neither listener can run for an
            // unavailable entry.
            mEditor.setEnabled(available);
            mButtonOk.setEnabled(available);
            mButtonReset.setEnabled(available);

            // Cast needed for getApplication and getResources in the click handlers. A host that
            // is not an AbstractSettingsActivity throws here on bind.
            final AbstractSettingsActivity context = (AbstractSettingsActivity) this.itemView.getContext();

            mButtonOk.setOnClickListener(v -> {
                String saved = mEditor.getText().toString();

                // Text containing '=', '|' or ';' is refused with a toast, and nothing is saved.
                // Any other text, including an empty string, is written exactly as typed.
                if (saved.contains("=") || saved.contains("|") || saved.contains(";")) {
                    Toast.makeText(context.getBaseContext(), context.getResources().getString(R.string.charNotAllowed), Toast.LENGTH_SHORT).show();
                } else {
                    DataMap selectedPart = new DataMap();
                    selectedPart.putString(configKey, saved);
                    WatchFaceUtil.overwriteKeysInConfigDataMap(context, ((AbstractWearApplication)context.getApplication()).getFeaturePath(), selectedPart, null);
                }
            });

            // Reset restores the entry's editorValue in both the field and storage, and does not
            // go through the character check.
            mButtonReset.setOnClickListener(v -> {
                mEditor.setText(defaultValue);
                DataMap selectedPart = new DataMap();
                selectedPart.putString(configKey, defaultValue);
                WatchFaceUtil.overwriteKeysInConfigDataMap(context, ((AbstractWearApplication)context.getApplication()).getFeaturePath(), selectedPart, null);
            });
        }
    }

    /**
     * Read-only log line whose text color shows its level: white for debug, yellow for warning and
     * red for error.
     */
    public static class LogViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;

        public LogViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.text_picker_button);
        }

        public void init(LogConfigItem logConfigItem) {
            String content = logConfigItem.content;

            if (logConfigItem.type ==LogConfigItem.LOG_TYPE_DEBUG) {
                mTextView.setTextColor(Color.WHITE);
            } else if (logConfigItem.type ==LogConfigItem.LOG_TYPE_WARNING) {
                mTextView.setTextColor(Color.YELLOW);
            } else if (logConfigItem.type ==LogConfigItem.LOG_TYPE_ERROR) {
                mTextView.setTextColor(Color.RED);
            }
            mTextView.setText(content);
        }
    }

    /**
     * One choice shown inside ConfigSpinnerActivity. A check mark appears on the row whose value
     * matches the stored one, and a click saves that value and closes the activity with it as the
     * result.
     */
    public static class SpinnerItemViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;
        private final ImageView mImage;
        private final View mChecked;

        public SpinnerItemViewHolder(View v) {
            super(v);
            mImage = v.findViewById(R.id.spinner_item_picker_button_image);
            mButton = v.findViewById(R.id.spinner_item_picker_button);
            mChecked = v.findViewById(R.id.spinner_item_picker_button_checked);
        }

        public void init(SpinnerItemConfigItem spinnerItemConfigItem) {
            String name = spinnerItemConfigItem.name;
            DataMap config = spinnerItemConfigItem.config;
            int value = spinnerItemConfigItem.value;
            String configKey = spinnerItemConfigItem.configKey;
            int drawableValues = spinnerItemConfigItem.drawableValues;

            // Without a DataMap, or when the key is absent, the stored value counts as 0. So the
            // choice whose compared value is 0 is the one checked.
            int currentValue = 0;

            if (config != null)
                currentValue = config.getInt(configKey, 0);
            Logger.d(TAG, "init: configKey="+configKey);
            Logger.d(TAG, "init: currentValue="+currentValue);
            Logger.d(TAG, "init: value="+value);
            int intValue = value;
            // For widget lists the stored value is the wrapped form from
            // BaseConfig.getWrappedWidget, not the list index. Both the check-mark comparison and
            // the saved value use this wrapped form, while the image below still uses the raw
            // index value.
            if (spinnerItemConfigItem.isWidget)
                intValue =  BaseConfig.getWrappedWidget(value);
            if (intValue == currentValue)
                mChecked.setVisibility(View.VISIBLE);
            else
                mChecked.setVisibility(View.GONE);

            // Spinner item rows are only usable inside ConfigSpinnerActivity. The cast supplies
            // getParentPosition, setResult and finish.
            final ConfigSpinnerActivity context = (ConfigSpinnerActivity) this.itemView.getContext();

            // -1 marks a list without pictures. Otherwise value must be an index into the drawable
            // array, and that entry must be a bitmap, or the BitmapDrawable cast fails.
            if (drawableValues != -1) {
                TypedArray drawableList = context.getResources().obtainTypedArray(drawableValues);
                // Extract your drawable
                BitmapDrawable image = (BitmapDrawable) drawableList.getDrawable(value);
                // The TypedArray is recycled right after its single read, which returns it to the
                // shared pool.
                drawableList.recycle();
                mImage.setBackground(image);
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setVisibility(View.GONE);
            }
            mButton.setText(name);
            final int finalIntValue = intValue;
            // The click saves first, then puts the same value in the result together with the
            // parent row position and the config key, and finally finishes, which closes the list.
            mButton.setOnClickListener(v -> {
                Logger.d(TAG, "onClick: configKey = "+configKey + " value = "+finalIntValue);

                DataMap selectedPart = new DataMap();
                selectedPart.putInt(configKey, finalIntValue);
                WatchFaceUtil.overwriteKeysInConfigDataMap(context, ((AbstractWearApplication)context.getApplication()).getFeaturePath(), selectedPart, null);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("POSITION_KEY", context.getParentPosition());
                resultIntent.putExtra("CONFIG_KEY", configKey);
                resultIntent.putExtra("SELECTED_VALUE_KEY", finalIntValue);
                context.setResult(Activity.RESULT_OK, resultIntent);
                context.finish();
            });
        }
    }

    /**
     * Inner class rather than static, because its toast uses the adapter's mContext. The row shows
     * the current choice's label and picture and opens ConfigSpinnerActivity to change it.
     */
    public class SpinnerViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;
        private final ImageView mImage;
        private final View mPremium;
        private final TextView mTextValue;

        public SpinnerViewHolder(View v) {
            super(v);
            mButton = v.findViewById(R.id.spinner_picker_button);
            mImage = v.findViewById(R.id.spinner_picker_button_image);
            mPremium = v.findViewById(R.id.spinner_picker_button_premium);
            mTextValue = v.findViewById(R.id.spinner_picker_button_txtvalue);
        }

        public void init(SpinnerConfigItem spinnerConfigItem, final int position) {
            int name = spinnerConfigItem.name;
            int values = spinnerConfigItem.values;
            ArrayList<String> valuesArray = spinnerConfigItem.valuesArray;
            int drawableValues = spinnerConfigItem.drawableValues;
            DataMap config = spinnerConfigItem.config;
            boolean available = spinnerConfigItem.available;
            final String configKey = spinnerConfigItem.configKey;
            int configDefaultSpinner = spinnerConfigItem.defaultValue;
            final boolean isWidget = spinnerConfigItem.isWidget;

            // Example: a default of 2 with no DataMap gives 2. For widget lists,
            // BaseConfig.getWidgetIndex turns the stored value back into a list index before any
            // lookup.
            int currentValue = configDefaultSpinner;
            if (config != null)
                currentValue = config.getInt(configKey, configDefaultSpinner);

            Logger.d(TAG, "init: defaultValue="+configDefaultSpinner);
            Logger.d(TAG, "init: value="+currentValue);

            final AbstractSettingsActivity context = (AbstractSettingsActivity) this.itemView.getContext();

            if (isWidget)
                currentValue = BaseConfig.getWidgetIndex(currentValue);

            // Labels come from valuesArray when it is set, and otherwise from the string-array
            // resource values. The current index must lie inside that array, or the lookup below
            // throws. Locked entries load no labels at all, so strTab stays null and the value
            // text is hidden.
            String[] strTab = null;
            if (available) {
                mPremium.setVisibility(View.GONE);
                if (valuesArray != null) {
                    strTab = valuesArray.toArray(new String[0]);
                } else {
                    strTab = context.getResources().getStringArray(values);
                }
                mTextValue.setText(strTab[currentValue]);
                mTextValue.setVisibility(View.VISIBLE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
                mTextValue.setVisibility(View.GONE);
            }

            // The picture uses the same index as the label. -1 means the row has no picture.
            if (drawableValues != -1) {
                TypedArray drawableList = context.getResources().obtainTypedArray(drawableValues);
                // Extract your drawable
                BitmapDrawable image = (BitmapDrawable) drawableList.getDrawable(currentValue);
                drawableList.recycle();
                mImage.setBackground(image);
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setVisibility(View.GONE);
            }
            mButton.setText(name);

            // Copied into a final local so the lambda can capture it. It is null for locked rows,
            // which never reach the intent code.
            final String[] finalStrTab = strTab;
            mButton.setOnClickListener(v -> {
                Logger.d(TAG, "onClick: ");

                // Locked items show a toast instead of opening the value list. REQUEST_SPINNER
                // identifies this result in the settings activity.
                if (available) {
                    // The list activity receives the labels already resolved, the drawable array
                    // id, this row's position and the widget flag. REQUEST_SPINNER tags the result
                    // that comes back.
                    Intent mainIntent = new Intent(context, ConfigSpinnerActivity.class);
                    mainIntent.putExtra("CONFIG_KEY", configKey);
                    mainIntent.putExtra("VALUES_KEY", finalStrTab);
                    mainIntent.putExtra("DRAWABLE_VALUES_KEY", drawableValues);
                    // position is the adapter index at bind time, so it can go stale if entries
                    // are inserted or removed before the result arrives.
                    mainIntent.putExtra("POSITION_KEY", position);
                    mainIntent.putExtra("IS_WIDGET_KEY", isWidget);
                    context.startActivityForResult(mainIntent, AbstractSettingsActivity.REQUEST_SPINNER);
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Inner class because it calls the adapter's updateItem and uses mContext. The row previews
     * the stored color and opens a ColorPickerDialog over the colors of the entry's array
     * resource.
     */
    public class ColorPickerViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;
        private final View mPremium;

        /**
         * Formats the color with at least six upper-case hex digits, for the logs only. 0x00FF00
         * gives #00FF00, while a color with alpha such as 0xFFFF0000, a negative int, gives
         * #FFFF0000.
         */
        private String colorToHexString(int color) {
            return String.format("#%06X", color);
        }

        public ColorPickerViewHolder(View v) {
            super(v);
            mButton = v.findViewById(R.id.color_picker_button);
            mPremium = v.findViewById(R.id.color_picker_button_premium);
        }

        public void init(final ColorConfigItem colorConfigItem, final int position) {
            DataMap config = colorConfigItem.config;
            boolean available = colorConfigItem.available;
            final String configKey = colorConfigItem.configKey;
            int defaultColor = colorConfigItem.defaultColor;
            final int colorArray = colorConfigItem.colorArray;
            final int name = colorConfigItem.name;

            // The stored value is a color int and is shown as-is. defaultColor serves both as
            // the fallback when the key is absent and as the color for array entries that cannot
            // be read as colors.
            int color = defaultColor;
            if (config != null)
                color = config.getInt(configKey, defaultColor);

            Logger.d(TAG, "init: defaultColor="+defaultColor+" "+colorToHexString(defaultColor));
            Logger.d(TAG, "init: color="+color+" "+colorToHexString(color));

            if (available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }
            // set the color to a preview.
            final ColorPanelView view = this.itemView.findViewById(R.id.color_picker_preview);
            view.setColor(color);

            final AbstractSettingsActivity context = (AbstractSettingsActivity) this.itemView.getContext();

            // finalColor is fixed at bind time. The next dialog opens on a newly picked color only
            // because the pick calls updateItem, which rebinds the row and captures the new value.
            final int finalColor = color;
            mButton.setText(name);
            mButton.setOnClickListener(v -> {
                Logger.d(TAG, "onClick: ");

                // Locked entries only get the premium toast, and neither the color array nor the
                // dialog is built for them.
                if (available) {
                    ColorPickerDialog cpd = new ColorPickerDialog();
                    // get array of colors
                    TypedArray colorList = mContext.getResources().obtainTypedArray(colorArray);
                    // The color array is read on each click rather than at bind time, and the
                    // TypedArray is recycled once its colors are copied out.
                    int[] colors = new int[colorList.length()];
                    for (int i = 0; i < colorList.length(); i++)
                        colors[i] = colorList.getColor(i, defaultColor);
                    colorList.recycle();
                    cpd.initialize(name, colors, finalColor, 5, false);
                    // After a pick, the color is shown on the preview and saved. It is also merged
                    // into the entry's own DataMap, which is created if missing, so the rebind
                    // from updateItem reads the new color instead of the old one.
                    cpd.setOnColorSelectedListener(selectedColor -> {
                        // Set the color on preview.
                        Logger.d(TAG, "onColorSelected: final value:" + selectedColor + " " + colorToHexString(selectedColor));
                        view.setColor(selectedColor);
                        DataMap selectedPart = new DataMap();
                        selectedPart.putInt(configKey, selectedColor);
                        WatchFaceUtil.overwriteKeysInConfigDataMap(context, ((AbstractWearApplication)context.getApplication()).getFeaturePath(), selectedPart, null);
                        if (colorConfigItem.config == null)
                            colorConfigItem.config = new DataMap();
                        colorConfigItem.config.putAll(selectedPart);
                        // position is the value captured at bind time, and updateItem rebinds the
                        // row at that index.
                        updateItem(position, colorConfigItem.config);
                    });
                    cpd.show(context.getSupportFragmentManager(), "colorpicker");
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


}
