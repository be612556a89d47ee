/*
 * A plain mutable holder; the engine and the painter keep the same instance, so a value one of
 * them sets is what the other's get returns.
 */
package fr.beldelin.wear.watch.framework.bridge;

/**
 * A value shared between the engine, which sets it, and the painter, which reads it.
 */
public class BridgeValue<T> {
    private T mValue;

    public BridgeValue(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
