// Stand-in for Google Fit's history client (play-services-fitness is not served here): the daily
// total of a data type is the sum of the points recorded through FitnessHost since local midnight.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Calendar;

public class HistoryClient {

    HistoryClient() { }

    /** One point with today's total, or an empty set when nothing was recorded today. */
    public Task<DataSet> readDailyTotal(DataType type) {
        // No sign-in or scope is checked here; the library's read fails when the account lacks the
        // type's scope.
        Calendar midnight = Calendar.getInstance();
        long now = midnight.getTimeInMillis();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        float total = 0;
        boolean found = false;
        synchronized (FitnessHost.class) {
            for (FitnessHost.Point point : FitnessHost.sPoints) {
                if (point.type == type && point.timeMillis >= midnight.getTimeInMillis() && point.timeMillis <= now) {
                    total += point.value;
                    found = true;
                }
            }
        }
        return Tasks.forResult(found ? new DataSet(new DataPoint(total)) : new DataSet(null));
    }
}
