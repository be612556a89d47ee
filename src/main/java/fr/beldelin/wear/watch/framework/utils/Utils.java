/*
 * Groups stateless drawing, text, date, bitmap and network helpers used by the watch framework.
 * Date strings come from the DATE_FORMAT patterns applied to the current time, in the default
 * locale or in Locale.US when forced, and toCamelCase can upper-case their first letter.
 * DateFormatter holds an ordered list of those patterns, built lazily in a full and a small
 * variant, and turns an index stored in BridgeConfig into one of them. The network helpers block
 * the calling thread: fetch on an HTTP request and sendToConnectedNodes on each Wearable task.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Keeps the sweep just under a full turn: Path.arcTo treats the sweep modulo 360, so an exact
     * 360 would reduce to an empty arc instead of a whole ring.
     */
    private final static float CIRCLE_LIMIT = 359.9999f;

    /**
     * Formats the int as upper-case hex with at least six digits, and the alpha byte is not
     * masked: 0x00FF8800 gives #FF8800, while 0xFFFF8800 gives #FFFF8800.
     */
    public static String colorToHexString(int color) {
        return String.format("#%06X", color);
    }

    /**
     * Fills a ring segment between two radii, with angles in degrees as Canvas arcs use them (0
     * along +x, growing clockwise on screen). The path starts on the inner circle at from, steps
     * out to the outer circle, runs along the outer arc, steps back in at from + sweep and returns
     * along the inner arc with a negated sweep, so both arcs cover the same angular span in
     * opposite directions.
     */
    public static void drawArcSegment(Canvas canvas, float cx, float cy, float radiusInner, float radiusOuter, float from, float sweep, Paint paint) {
        // The clamp works in both directions, so a negative, counter-clockwise sweep is limited
        // the same way.
        sweep = sweep > CIRCLE_LIMIT ? CIRCLE_LIMIT : sweep;
        sweep = sweep < -CIRCLE_LIMIT ? -CIRCLE_LIMIT : sweep;

        final RectF boundsOuter = new RectF(cx - radiusOuter, cy - radiusOuter, cx + radiusOuter, cy + radiusOuter);
        final RectF boundsInner = new RectF(cx - radiusInner, cy - radiusInner, cx + radiusInner, cy + radiusInner);

        Path path = new Path();
        path.moveTo((float) (cx + radiusInner * Math.cos(Math.toRadians(from))), (float) (cy + radiusInner * Math.sin(Math.toRadians(from))));
        path.lineTo((float) (cx + radiusOuter * Math.cos(Math.toRadians(from))), (float) (cy + radiusOuter * Math.sin(Math.toRadians(from))));
        path.arcTo(boundsOuter, from, sweep);
        path.lineTo((float) (cx + radiusInner * Math.cos(Math.toRadians(from + sweep))), (float) (cy + radiusInner * Math.sin(Math.toRadians(from + sweep))));
        path.arcTo(boundsInner, from + sweep, -sweep);
        canvas.drawPath(path, paint);
    }

    public static String displayTimeZone(TimeZone timeZone) {
        // toHours truncates toward zero, and the minutes are the remainder: for an offset of
        // -4:30, hours is -4 and minutes is -270 - (-240) = -30.
        long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        // avoid -4:-30 issue
        minutes = Math.abs(minutes);

        String result;
        // Only a positive hour count gets an explicit plus, because %d already prints the minus
        // for negative hours. A zero offset prints as (GMT0:00) followed by the zone ID. The raw
        // offset leaves out daylight saving.
        if (hours > 0)
            result = String.format("(GMT+%d:%02d) %s", hours, minutes, timeZone.getID());
        else
            result = String.format("(GMT%d:%02d) %s", hours, minutes, timeZone.getID());

        return result;
    }

    /**
     * Sums the advance width the paint reports for each character, so an empty string gives 0.
     */
    public static float getWidthFromString(String value, Paint paint) {
        int len = value.length();
        float[] widths = new float[len];
        paint.getTextWidths(value, widths);
        float textWidth = 0;
        for (float aWidth : widths) {
            textWidth += aWidth;
        }

        return textWidth;
    }

    public static String getFullWatchDate(boolean small, boolean full, boolean forcedUsDate) {
        return getFullWatchDate(small, full, forcedUsDate, false);
    }

    public static String getFullWatchDate(boolean small, boolean full, boolean forcedUsDate, boolean camelCase) {
        String toReturn;

        // When full is set, the patterns put the day before the month (Tuesday 22 April in an
        // English locale); otherwise the month comes first (Tuesday, April 22). small picks the
        // abbreviated day and month names.
        if (full) {
            toReturn = small ?
                    DATE_FORMAT.EEE_D_MMM.getDateAsFormat(forcedUsDate)
                    :
                    DATE_FORMAT.EEEE_D_MMMM.getDateAsFormat(forcedUsDate);
        } else {
            toReturn = small ? DATE_FORMAT.EEE_MMM_D.getDateAsFormat(forcedUsDate) : DATE_FORMAT.EEEE_MMMM_D.getDateAsFormat(forcedUsDate);
        }
        return camelCase ? toCamelCase(toReturn) : toReturn;
    }

    public static String getWatchDate(boolean small, boolean forcedUsDate) {
        return getWatchDate(small, forcedUsDate, false);
    }

    public static String getWatchDate(boolean small, boolean forcedUsDate, boolean camelCase) {
        // Gives the weekday name only, abbreviated when small is set.
        String toReturn = small ? DATE_FORMAT.EEE.getDateAsFormat(forcedUsDate) : DATE_FORMAT.EEEE.getDateAsFormat(forcedUsDate);
        return camelCase ? toCamelCase(toReturn) : toReturn;
    }

    public static String getWatchMonth(boolean small, boolean full, boolean forcedUsDate) {
        return getWatchMonth(small, full, forcedUsDate, false);
    }

    public static String getWatchMonth(boolean small, boolean full, boolean forcedUsDate, boolean camelCase) {
        String toReturn;

        // Uses the same full/small choice as getFullWatchDate but without the weekday: 22 April or
        // April 22, abbreviated when small is set.
        if (full) {
            toReturn = small ?
                    DATE_FORMAT.D_MMM.getDateAsFormat(forcedUsDate)
                    :
                    DATE_FORMAT.D_MMMM.getDateAsFormat(forcedUsDate);
        } else {
            toReturn = small ? DATE_FORMAT.MMM_D.getDateAsFormat(forcedUsDate) : DATE_FORMAT.MMMM_D.getDateAsFormat(forcedUsDate);
        }
        return camelCase ? toCamelCase(toReturn) : toReturn;
    }

    public static String getWatchJustMonth(boolean small, boolean forcedUsDate, boolean camelCase) {
        String toReturn = small ?
                DATE_FORMAT.MMM.getDateAsFormat(forcedUsDate)
                :
                DATE_FORMAT.MMMM.getDateAsFormat(forcedUsDate);
        return camelCase ? toCamelCase(toReturn) : toReturn;
    }

    /**
     * Gives the day of the month without padding, always in the default locale because the US flag
     * is fixed to false.
     */
    public static String getWatchJustDay() {
        return DATE_FORMAT.D.getDateAsFormat(false);
    }

    public static String toCamelCase(String str) {
        // Upper-cases only the first character and leaves the rest as it is, so "tuesday 22 april"
        // becomes "Tuesday 22 april". An empty string throws StringIndexOutOfBoundsException here.
        String toReturn = str.substring(0, 1).toUpperCase();
        if (str.length() > 1)
            toReturn += str.substring(1);

        return toReturn;
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, float scaleFactor) {
        // A factor of exactly 1 returns a copy with the same config and mutability instead of
        // scaling. Otherwise the sizes are truncated to int, with filtering: 0.5 on a 101-pixel
        // width gives 50.
        if (scaleFactor != 1)
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), true);
        else
            return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        // Scales only when either target dimension differs from the source; an equal size returns
        // a copy.
        if (width != bitmap.getWidth() || height != bitmap.getHeight())
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        else
            return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
    }

    /**
     * Each constant wraps a SimpleDateFormat pattern, and these constants are what the
     * DateFormatter lists hold.
     */
    public enum DATE_FORMAT {
        EEEE_MMMM_D("EEEE, MMMM d"),
        EEEE_D_MMMM("EEEE d MMMM"),
        EEE_MMM_D("EEE, MMM d"),
        EEE_D_MMM("EEE d MMM"),
        DD_MM_YYYY_SLASH("dd/MM/yyyy"),
        DD_MM_YYYY_MINUS("dd-MM-yyyy"),
        DD_MM_YYYY_POINT("dd.MM.yyyy"),
        MM_DD_YYYY_SLASH("MM/dd/yyyy"),
        MM_DD_YYYY_MINUS("MM-dd-yyyy"),
        MM_DD_YYYY_POINT("MM.dd.yyyy"),
        YYYY_MM_DD_SLASH("yyyy/MM/dd"),
        YYYY_MM_DD_MINUS("yyyy-MM-dd"),
        YYYY_MM_DD_POINT("yyyy.MM.dd"),
        D_MMM_YYYY_SLASH("d-MMM-yyyy"),
        D_MMM_YYYY_SPACE("d MMM yyyy"),
        D_MMMM_YYYY_SPACE("d MMMM yyyy"),
        MMM_D("MMM d"),
        MMMM_D("MMMM d"),
        D_MMM("d MMM"),
        D_MMMM("d MMMM"),
        MMM("MMM"),
        MMMM("MMMM"),
        D("d"),
        EEE("EEE"),
        EEEE("EEEE");

        final String mFormat;

        DATE_FORMAT(String format) {
            mFormat = format;
        }

        /**
         * Renders the pattern on a fixed sample date in the default locale, giving a readable
         * preview for option lists. Only the year, month and day are set, so the time of day stays
         * the current one.
         */
        @Override
        public String toString() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2008);
            calendar.set(Calendar.MONTH, Calendar.APRIL);
            calendar.set(Calendar.DAY_OF_MONTH, 22);

            Date exampleDate = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat(mFormat);

            return format.format(exampleDate);
        }

        public String getDateAsFormat(boolean forcedUsDate) {
            // forcedUsDate selects Locale.US for the day and month names; otherwise the default
            // locale is used. Each call creates a new formatter and applies it to the current
            // time.
            SimpleDateFormat format = forcedUsDate ? new SimpleDateFormat(mFormat, Locale.US) : new SimpleDateFormat(mFormat);
            return format.format(new Date());
        }
    }

    /**
     * Ordered list of date patterns whose positions match the index that
     * BridgeConfig.getDateFormat returns.
     */
    public static class DateFormatter {

        private static DateFormatter DATE_FORMATTER_FULL;
        private static DateFormatter DATE_FORMATTER_SMALL;
        private final ArrayList<DATE_FORMAT> mFormats;

        public DateFormatter(ArrayList<DATE_FORMAT> formats) {
            mFormats = formats;
        }

        /**
         * Built on the first call and reused afterwards. The full list has 16 patterns, with the
         * four name-based forms ahead of the numeric ones.
         */
        public static DateFormatter getFull() {
            if (DATE_FORMATTER_FULL == null) {
                ArrayList<Utils.DATE_FORMAT> formats = new ArrayList<>();
                formats.add(DATE_FORMAT.EEEE_MMMM_D);
                formats.add(DATE_FORMAT.EEEE_D_MMMM);
                formats.add(DATE_FORMAT.EEE_MMM_D);
                formats.add(DATE_FORMAT.EEE_D_MMM);
                formats.add(DATE_FORMAT.DD_MM_YYYY_SLASH);
                formats.add(DATE_FORMAT.DD_MM_YYYY_MINUS);
                formats.add(DATE_FORMAT.DD_MM_YYYY_POINT);
                formats.add(DATE_FORMAT.MM_DD_YYYY_SLASH);
                formats.add(DATE_FORMAT.MM_DD_YYYY_MINUS);
                formats.add(DATE_FORMAT.MM_DD_YYYY_POINT);
                formats.add(DATE_FORMAT.YYYY_MM_DD_SLASH);
                formats.add(DATE_FORMAT.YYYY_MM_DD_MINUS);
                formats.add(DATE_FORMAT.YYYY_MM_DD_POINT);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SLASH);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SPACE);
                formats.add(DATE_FORMAT.D_MMMM_YYYY_SPACE);

                DATE_FORMATTER_FULL = new DateFormatter(formats);
            }

            return DATE_FORMATTER_FULL;
        }

        /**
         * The small list has 13 patterns: it drops the two long weekday forms and d MMMM yyyy. So
         * one index maps to different patterns in the two lists; index 0 is EEEE, MMMM d in the
         * full list and EEE, MMM d here.
         */
        public static DateFormatter getSmall() {
            if (DATE_FORMATTER_SMALL == null) {
                ArrayList<Utils.DATE_FORMAT> formats = new ArrayList<>();
                formats.add(DATE_FORMAT.EEE_MMM_D);
                formats.add(DATE_FORMAT.EEE_D_MMM);
                formats.add(DATE_FORMAT.DD_MM_YYYY_SLASH);
                formats.add(DATE_FORMAT.DD_MM_YYYY_MINUS);
                formats.add(DATE_FORMAT.DD_MM_YYYY_POINT);
                formats.add(DATE_FORMAT.MM_DD_YYYY_SLASH);
                formats.add(DATE_FORMAT.MM_DD_YYYY_MINUS);
                formats.add(DATE_FORMAT.MM_DD_YYYY_POINT);
                formats.add(DATE_FORMAT.YYYY_MM_DD_SLASH);
                formats.add(DATE_FORMAT.YYYY_MM_DD_MINUS);
                formats.add(DATE_FORMAT.YYYY_MM_DD_POINT);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SLASH);
                formats.add(DATE_FORMAT.D_MMM_YYYY_SPACE);

                DATE_FORMATTER_SMALL = new DateFormatter(formats);
            }

            return DATE_FORMATTER_SMALL;
        }

        /**
         * Returns one preview string per pattern, in list order, from DATE_FORMAT.toString.
         */
        public ArrayList<String> getAsArray() {
            ArrayList<String> toReturn = new ArrayList<>();

            for (Utils.DATE_FORMAT format : mFormats) {
                toReturn.add(format.toString());
            }

            return toReturn;
        }

        private Utils.DATE_FORMAT getFormat(int index) {
            int size = mFormats.size();
            // An index past the end falls back to the first pattern: with the 13-entry small list,
            // index 14 gives EEE_MMM_D. A negative index is not caught, and get throws
            // IndexOutOfBoundsException.
            if (index >= size)
                index = 0;

            return mFormats.get(index);
        }

        public String getDateAsFormat(BridgeConfig config) {
            return getDateAsFormat(config, false);
        }

        public String getDateAsFormat(BridgeConfig config, boolean camelCase) {
            // Both the pattern position and the US-locale flag come from the config.
            String date = getFormat(config.getDateFormat()).getDateAsFormat(config.getForcedUsDate());
            return camelCase ? toCamelCase(date) : date;
        }
    }

    /**
     * The body of an HTTP GET that answers 200, as UTF-8 text.
     */
    public static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connect and read each time out after 10 seconds, so a stalled server ends in an
        // IOException instead of blocking forever.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 becomes an IOException that carries the status code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Copies the stream in 4 KB chunks until read returns -1, then decodes the bytes as
            // UTF-8 whatever charset the server declares.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs after both success and failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Sends a message on the feature path + endpoint to every connected node. Blocks: not on the
     * main thread.
     */
    public static void sendToConnectedNodes(Context context, String endpoint, byte[] data) {
        // The message path is the application's feature path followed by endpoint.
        String path = AbstractApplication.getInstance().getFeaturePath() + endpoint;
        try {
            // Waits for the node list, then sends to each node in turn and waits for each send
            // before starting the next. With no connected nodes, nothing is sent.
            List<Node> nodes = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
            MessageClient messageClient = Wearable.getMessageClient(context);
            for (Node node : nodes) {
                Logger.d(TAG, "sendToConnectedNodes: " + path + " to " + node.getId());
                Tasks.await(messageClient.sendMessage(node.getId(), path, data));
            }
        } catch (ExecutionException | InterruptedException e) {
            Logger.w(TAG, "sendToConnectedNodes: " + path + " failed: " + e);
        }
    }
}
