/*
 * Extends the shared dial widget with watch-only behaviour. A slot of type
 * WIDGET_TYPE_COMPLICATION shows system complication data, and other types handle taps that need
 * permissions or count a drink. The face feeds data through onComplicationDataUpdate.
 * initVisualContent turns the stored data into text, icon and range fields, and
 * executeInteractivity picks a tap's effect from the type, the data and the permission state.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.activity.PermissionRequestActivity;

import java.nio.ByteBuffer;

/**
 * A dial widget: a widget type, or with type 8 the complication of its id
 */
public class InteractiveAreaComplication extends InteractiveAreaWidget {
    private static final String TAG = "InteractiveAreaComplica";

    /**
     * Data types offered in the provider chooser. initVisualContent draws LARGE_IMAGE on its own
     * and the rest through its text-and-icon branch.
     */
    private static final int[] SUPPORTED_TYPES = {ComplicationData.TYPE_SHORT_TEXT, ComplicationData.TYPE_RANGED_VALUE,
            ComplicationData.TYPE_ICON, ComplicationData.TYPE_SMALL_IMAGE, ComplicationData.TYPE_LARGE_IMAGE};

    /**
     * Complication slot id handed to the provider chooser; set once in the constructor.
     */
    private final int mComplicationId;
    /**
     * Latest data from the face; null until the first update.
     */
    private ComplicationData mComplicationData;

    public InteractiveAreaComplication(Context context, IInteractiveAreaUser interactiveAreaUser, String key, int type, int complicationId, PathGiver pathGiver) {
        super(context, interactiveAreaUser, key, type, pathGiver);
        mComplicationId = complicationId;
    }

    public int getComplicationId() {
        return mComplicationId;
    }

    public void onComplicationDataUpdate(ComplicationData complicationData) {
        mComplicationData = complicationData;
        // initVisualContent converts an icon only while mIcon is null, which is why a data update
        // goes through freeIconForRenew.
        freeIconForRenew();
    }

    /**
     * @return the widget type after this one in the widgets list
     */
    public int getNext() {
        // Cycles through the widget list. At index 3 of 4 widgets, (3 + 1) % 4 = 0 picks the first
        // one again.
        return BaseConfig.getWrappedWidget((BaseConfig.getWidgetIndex(mType) + 1) % BaseConfig.getWidgetsCount());
    }

    public boolean shouldDefineComplication() {
        // True only for a complication slot that has no data yet or whose provider is not set.
        return isType(BaseConfig.WIDGET_TYPE_COMPLICATION)
                && (mComplicationData == null || mComplicationData.getType() == ComplicationData.TYPE_NOT_CONFIGURED);
    }

    public boolean hasNoPerm() {
        // Each kind of widget has its own permission source: the complication's data type, the
        // watch's BODY_SENSORS grant, or the bridge data.
        if (isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
            return mComplicationData != null && mComplicationData.getType() == ComplicationData.TYPE_NO_PERMISSION;
        }
        if (isType(BaseConfig.WIDGET_TYPE_HEART)) {
            return mContext.checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED;
        }
        return mBridge != null && mBridge.hasNoPerm();
    }

    /**
     * Opens the system's choice of a provider for this complication
     */
    public void defineComplication() {
        start(ComplicationHelperActivity.createProviderChooserHelperIntent(mContext, getWatchFace(), mComplicationId, SUPPORTED_TYPES));
    }

    private ComponentName getWatchFace() {
        // Assumes mContext is the watch face service itself, since its class becomes the face
        // component given to the chooser.
        return new ComponentName(mContext, mContext.getClass());
    }

    private void start(Intent intent) {
        // mContext is not an activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void executeInteractivity() {
        if (isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
            // Order matters. An unset slot is offered a provider first, then a missing permission
            // is requested, and only then is the provider's tap action sent. Data without a tap
            // action does nothing.
            if (shouldDefineComplication()) {
                defineComplication();
            } else if (hasNoPerm()) {
                start(ComplicationHelperActivity.createPermissionRequestHelperIntent(mContext, getWatchFace()));
            } else if (mComplicationData.getTapAction() != null) {
                try {
                    mComplicationData.getTapAction().send();
                } catch (PendingIntent.CanceledException e) {
                    // The provider's PendingIntent is no longer valid, so the tap is only logged.
                    Logger.w(TAG, "executeInteractivity: tap action canceled");
                }
            }
        } else if (isType(BaseConfig.WIDGET_TYPE_HEART) && hasNoPerm()) {
            // Heart data needs the watch's own BODY_SENSORS grant, asked through
            // PermissionRequestActivity on the watch.
            start(new Intent(mContext, PermissionRequestActivity.class).putExtra("KEY_PERMISSIONS", Manifest.permission.BODY_SENSORS));
        } else if (hasNoPerm()) {
            askPhonePermission();
        } else if (isType(BaseConfig.WIDGET_TYPE_COFFEE) || isType(BaseConfig.WIDGET_TYPE_WATER)) {
            // one more drink
            Intent intent = new Intent("LIQUID_CHANGE")
                    .putExtra("LIQUID_CHANGE_DATA", isType(BaseConfig.WIDGET_TYPE_COFFEE) ? "COFFEE" : "WATER")
                    .putExtra("LIQUID_CHANGE_VALUE", (Integer) mBridge.get() + 1);
            // The bridge value must be an Integer. With 2 drinks stored, LIQUID_CHANGE_VALUE
            // carries 3. The broadcast stays inside this app's process.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Asks the phone to request the permission its data of this widget type needs
     */
    private void askPhonePermission() {
        String path = AbstractWearApplication.getInstance().getFeaturePath() + BaseConfig.PATH_ENDPOINT_PERMISSION;
        // The widget type as a four-byte big-endian int, which is ByteBuffer's default order.
        byte[] type = ByteBuffer.allocate(4).putInt(mType).array();
        // Only a successful node query sends anything, and every connected node gets the same
        // message.
        Wearable.getNodeClient(mContext).getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes) {
                Logger.d(TAG, "askPhonePermission: on " + node.getId());
                Wearable.getMessageClient(mContext).sendMessage(node.getId(), path, type);
            }
        });
    }

    @Override
    protected void initVisualContent(WidgetFormatter widgetFormatters, boolean refreshContent) {
        if (!isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
            super.initVisualContent(widgetFormatters, refreshContent);
            return;
        }
        ComplicationData data = mComplicationData;
        // An unset slot shows the widget's base look for its type, with the text cleared.
        if (data == null || data.getType() == ComplicationData.TYPE_NOT_CONFIGURED) {
            // the complication sign, to tap for a provider
            super.initVisualContent(widgetFormatters, refreshContent);
            mText = "";
            return;
        }
        switch (data.getType()) {
            case ComplicationData.TYPE_NO_PERMISSION:
                mText = BridgeData.NO_PERMISSION;
                break;
            case ComplicationData.TYPE_LARGE_IMAGE:
                // The large image is drawn at the full widget picture size and shown without
                // blending.
                if (mIcon == null && data.getLargeImage() != null) {
                    mIcon = toBitmap(data.getLargeImage(), mFullWidgetPictureSize);
                }
                mDisplayedIcon = mIcon;
                mShouldBlendIcon = false;
                break;
            default:
                // Short text and short title go to the main and sub lines; missing parts become
                // empty strings.
                mText = getText(data.getShortText());
                mSubText = getText(data.getShortTitle());
                if (mIcon == null && data.getIcon() != null) {
                    mIcon = toBitmap(data.getIcon(), 0);
                }
                mDisplayedIcon = mIcon;
                // Only ranged data sets min, max and value; other types leave the previous ones in
                // place.
                if (data.getType() == ComplicationData.TYPE_RANGED_VALUE) {
                    mMin = data.getMinValue();
                    mMax = data.getMaxValue();
                    mVal = data.getValue();
                }
        }
    }

    private String getText(ComplicationText text) {
        // Time-dependent texts are evaluated at the current time, so successive calls may give
        // different strings.
        return text == null ? "" : text.getText(mContext, System.currentTimeMillis()).toString();
    }

    /**
     * @param size the side of the square image, or 0 for the icon size
     */
    private Bitmap toBitmap(Icon icon, int size) {
        Drawable drawable = icon.loadDrawable(mContext);
        if (drawable == null) {
            return null;
        }
        // Example: an intrinsic width of 24 with mScale 1.5 and mIconFactor 0.5 gives 18 px. A
        // drawable without an intrinsic size reports -1, which Math.max turns into 1.
        int width = (size > 0) ? size : Math.max(1, (int) (drawable.getIntrinsicWidth() * mScale * mIconFactor));
        int height = (size > 0) ? size : Math.max(1, (int) (drawable.getIntrinsicHeight() * mScale * mIconFactor));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
