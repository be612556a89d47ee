package fr.beldelin.wear.watch.frameworkmobile.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The phone's side of the watch's requests: phone battery, weather, steps, calories, distance and
 * Gmail unread count are answered ("noperm" when a permission is missing), the permissions a watch
 * widget lacks are asked for.
 */
public class PhoneListenerService extends WearableListenerService {

    private static final String TAG = "PhoneListenerService";

    private static final byte[] NO_PERMISSION = "noperm".getBytes(StandardCharsets.UTF_8);

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        final String featurePath = AbstractMobileApplication.getInstance().getFeaturePath();
        final String path = messageEvent.getPath();
        final String node = messageEvent.getSourceNodeId();
        Logger.d(TAG, "onMessageReceived: " + path + " from " + node);
        if (!path.startsWith(featurePath)) {
            return;
        }
        final Context context = getApplicationContext();
        final String endpoint = path.substring(featurePath.length());
        switch (endpoint) {
            case BaseConfig.PATH_ENDPOINT_PHONE_BATTERY:
                reply(node, path, BatterySequence.getBatteryData(context));
                break;
            case BaseConfig.PATH_ENDPOINT_PHONE_WEATHER:
                new Thread(() -> {
                    byte[] data = WeatherSequence.getWeatherData(context);
                    if (data != null) {
                        reply(node, path, data);
                    }
                }).start();
                break;
            case BaseConfig.PATH_ENDPOINT_PHONE_STEPS:
            case BaseConfig.PATH_ENDPOINT_PHONE_CALORIES:
            case BaseConfig.PATH_ENDPOINT_PHONE_DISTANCE:
                FitnessOptions options = FitRequestActivity.getFitnessOptionsForRequest();
                GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(context, options);
                if (!FitRequestActivity.hasFitPermissionAccess(context) || !GoogleSignIn.hasPermissions(account, options)) {
                    reply(node, path, NO_PERMISSION);
                } else {
                    replyFitTotal(node, path, account, endpoint.equals(BaseConfig.PATH_ENDPOINT_PHONE_STEPS) ? DataType.TYPE_STEP_COUNT_DELTA
                            : endpoint.equals(BaseConfig.PATH_ENDPOINT_PHONE_CALORIES) ? DataType.TYPE_CALORIES_EXPENDED
                            : DataType.TYPE_DISTANCE_DELTA);
                }
                break;
            case BaseConfig.PATH_ENDPOINT_PHONE_GMAIL:
                if (!PermissionHelper.getMissingPermissionList(context, BaseConfig.WIDGET_TYPE_GMAIL).isEmpty()) {
                    reply(node, path, NO_PERMISSION);
                } else {
                    new Thread(() -> reply(node, path, getGmailUnread(context).getBytes(StandardCharsets.UTF_8))).start();
                }
                break;
            case BaseConfig.PATH_ENDPOINT_PERMISSION:
                // a widget of the watch showed "noperm" and was tapped: ask for its permissions here
                startActivity(new Intent(context, PermissionRequestActivity.class)
                        .putExtra(PermissionRequestActivity.EXTRA_PERMISSION_TYPE, ByteBuffer.wrap(messageEvent.getData()).getInt())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }

    private void reply(String node, String path, byte[] data) {
        Wearable.getMessageClient(getApplicationContext()).sendMessage(node, path, data);
    }

    /**
     * Today's total from Google Fit's history, as the watch decodes it: steps, whole kilocalories
     * or whole metres. No reading answers nothing.
     */
    private void replyFitTotal(String node, String path, GoogleSignInAccount account, DataType type) {
        Fitness.getHistoryClient(getApplicationContext(), account).readDailyTotal(type)
                .addOnSuccessListener(dataSet -> {
                    if (dataSet.isEmpty()) {
                        return;
                    }
                    Field field = type.getFields().get(0);
                    Value value = dataSet.getDataPoints().get(0).getValue(field);
                    int total = field.getFormat() == Field.FORMAT_INT32 ? value.asInt() : Math.round(value.asFloat());
                    reply(node, path, ByteBuffer.allocate(4).putInt(total).array());
                })
                .addOnFailureListener(e -> Logger.w(TAG, "replyFitTotal: " + path + " " + e));
    }

    /**
     * Unread conversations of the Gmail inboxes: "count__accounts".
     */
    private static String getGmailUnread(Context context) {
        int unread = 0;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts) {
            Uri labels = Uri.parse("content://com.google.android.gm/" + account.name + "/labels");
            try (Cursor cursor = context.getContentResolver().query(labels, null, null, null, null)) {
                if (cursor == null) {
                    continue;
                }
                int nameIndex = cursor.getColumnIndex("canonicalName");
                int unreadIndex = cursor.getColumnIndex("numUnreadConversations");
                while (cursor.moveToNext()) {
                    if ("^i".equals(cursor.getString(nameIndex))) {
                        unread += cursor.getInt(unreadIndex);
                    }
                }
            } catch (RuntimeException e) {
                Logger.w(TAG, "getGmailUnread: " + e);
            }
        }
        return unread + "__" + accounts.length;
    }
}
