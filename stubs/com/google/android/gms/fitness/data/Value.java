// Stand-in for Google Fit's value of a data point field (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

public final class Value {

    private final float mValue;

    Value(float value) {
        mValue = value;
    }

    public int asInt() {
        // Truncates any value; the library throws for float fields.
        return (int) mValue;
    }

    public float asFloat() {
        return mValue;
    }
}
