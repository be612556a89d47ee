/*
 * Builds the watch settings menu as a WearableRecyclerView whose rows come from mElements, which
 * subclasses fill in initializeElements. onCreate sets the platform flags, the header and an
 * adapter over mElements. onResume refills the list and redraws every row, so returning from a
 * settings screen shows current labels. Each row starts the activity class of its element.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.wearable.playstore.PlayStoreAvailability;

import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings menu of the watch: one row per MainSettingsElement, each opening its screen.
 */
public abstract class AbstractMainSettingsActivity extends Activity {
    private static final String TAG = "AbstractMainSettingsAct";

    /**
     * Filled by the subclass's initializeElements and read by the adapter. The base class never
     * clears it, so a refill must replace the entries rather than append, or rows repeat on each
     * resume.
     */
    protected final List<MainSettingsElement> mElements = new ArrayList<>();
    /**
     * Wear 2.0 and later (API 24+) have the full settings screens.
     */
    protected boolean mIsWear2;
    /**
     * The watch is paired with a phone without the Play Store (an iPhone).
     */
    protected boolean mIsIphone;

    /**
     * Created in onCreate, so onResume, which always follows it, can notify it.
     */
    private RecyclerView.Adapter<ElementViewHolder> mAdapter;

    /**
     * One menu entry: the screen it opens, its icon and its label.
     */
    public static class MainSettingsElement {
        /**
         * Activity class started when the row is tapped; icon and label are resource ids.
         */
        public final Class<?> activity;
        public final int icon;
        public final int label;

        public MainSettingsElement(Class<?> activity, int icon, int label) {
            this.activity = activity;
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Fills mElements; called again each time the menu comes back, so the labels follow the
     * premium state.
     */
    protected abstract void initializeElements();

    public abstract boolean isPremiumBased();

    protected abstract String getInAppPurchasePublicKey();

    /**
     * Premium-only settings are open when the face is free or the premium state stored on the
     * watch says so.
     */
    public static boolean canAccessPremiumSettings() {
        AbstractWearApplication application = AbstractWearApplication.getInstance();
        // Example: a free face (isPremiumBased false) always allows access; a premium-based one
        // depends on the stored premium state.
        return !application.isPremiumBased() || InAppPremiumManager.loadPremium(application);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate: ");

        mIsWear2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // Only checked on Wear 2 and later; older watches always get false.
        mIsIphone = mIsWear2 && PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext()) == PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE;

        setContentView(R.layout.w_activity_recycler);

        final TextView title = findViewById(R.id.header);
        title.setText(getTitle());

        WearableRecyclerView wearableRecyclerView = findViewById(R.id.recycler_view);
        // Centres the first and last rows on round screens.
        wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        wearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this, new ScalingScrollingLayoutCallback()));

        mAdapter = new RecyclerView.Adapter<ElementViewHolder>() {
            @NonNull
            @Override
            public ElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ElementViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.w_recycler_row_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ElementViewHolder holder, int position) {
                // Position indexes mElements directly, so the list must not change between the
                // refill and the notify.
                MainSettingsElement element = mElements.get(position);
                holder.mImageView.setImageResource(element.icon);
                holder.mTextView.setText(element.label);
                // The element is captured per bind, so a recycled row starts the activity of its
                // current element.
                holder.itemView.setOnClickListener(v ->
                        startActivity(new Intent(AbstractMainSettingsActivity.this, element.activity)));
            }

            @Override
            public int getItemCount() {
                return mElements.size();
            }
        };
        wearableRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initializeElements();
        // A full refresh, because initializeElements may have rebuilt the whole list.
        mAdapter.notifyDataSetChanged();
    }

    private static class ElementViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mTextView;

        ElementViewHolder(View v) {
            super(v);
            // The row's icon sits in the view with id color.
            mImageView = v.findViewById(R.id.color);
            mTextView = v.findViewById(R.id.label);
        }
    }
}
