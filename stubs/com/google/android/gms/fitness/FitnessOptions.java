package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Fit's sign-in options (play-services-fitness is not served here): a sign-in
 * extension whose implied scopes are those of the data types asked for, checked by the real
 * GoogleSignIn (here nobody is signed in).
 */
public final class FitnessOptions implements GoogleSignInOptionsExtension {

    public static final int ACCESS_READ = 0;

    private final List<Scope> mScopes;

    private FitnessOptions(List<Scope> scopes) {
        mScopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(mScopes);
    }

    public static final class Builder {
        private final List<Scope> mScopes = new ArrayList<>();

        private Builder() {
        }

        public Builder addDataType(DataType dataType, int access) {
            // The access level is ignored and only the read scope is added; the library adds the
            // write scope for ACCESS_WRITE.
            Scope s = new Scope(dataType.getReadScope());
            if (!mScopes.contains(s)) {
                mScopes.add(s);
            }
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(mScopes);
        }
    }
}
