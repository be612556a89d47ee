// Stand-in for Google Fit's data fields (play-services-fitness is not served here): whether a
// field's values are whole numbers or floats.
package com.google.android.gms.fitness.data;

public final class Field {

    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;

    public static final Field FIELD_STEPS = new Field(FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field(FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field(FORMAT_FLOAT);

    private final int mFormat;

    private Field(int format) {
        mFormat = format;
    }

    public int getFormat() {
        return mFormat;
    }
}
