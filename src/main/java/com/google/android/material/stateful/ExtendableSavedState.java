/*
 * Carries a view's saved state through a Parcel together with a map of named Bundles, so each part
 * of a view can keep its own Bundle under a string key. writeToParcel writes the parent state
 * first, then the entry count, an array of keys and an array of Bundles. The private Parcel
 * constructor, reached through CREATOR, reads these back in the same order and rebuilds the map.
 */
package com.google.android.material.stateful;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * 保存状态：除父状态外，还按键保存若干 {@link Bundle}。
 */
public class ExtendableSavedState extends AbsSavedState {
    /**
     * The one-argument createFromParcel passes a null class loader; the loader form forwards the
     * caller's loader to the parent state's read.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        @Nullable
        public ExtendableSavedState createFromParcel(@NonNull Parcel source) {
            return new ExtendableSavedState(source, null);
        }

        @Override
        @NonNull
        public ExtendableSavedState createFromParcel(@NonNull Parcel source, ClassLoader loader) {
            return new ExtendableSavedState(source, loader);
        }

        @Override
        @NonNull
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };
    /**
     * Created empty by the public constructor; when read from a Parcel it is presized to the
     * stored entry count.
     */
    @NonNull
    public final SimpleArrayMap<String, Bundle> states;


    @NonNull
    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states
                + "}";
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        super.writeToParcel(out, flags);
        //在将状态写入到 parcel 之前，先将其拆成键数组和值数组两个数组。
        int size = states.size();
        // The count goes first so the reader can allocate both arrays before reading them.
        out.writeInt(size);
        String[] keys = new String[size];
        Bundle[] values = new Bundle[size];
        // keyAt(i) and valueAt(i) share an index, so keys[i] stays paired with values[i]. For
        // example, {"x"->b1, "y"->b2} writes 2, then [x, y], then [b1, b2].
        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(values, 0);
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    private ExtendableSavedState(@NonNull Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        // Reads must mirror writeToParcel exactly: parent state, count, keys, then Bundles.
        // Reading in any other order would interpret the wrong bytes.
        int size = parcel.readInt();
        String[] keys = new String[size];
        // readStringArray fills an array that must already have the written length, which is why
        // the count is read first.
        parcel.readStringArray(keys);
        Bundle[] values = new Bundle[size];
        parcel.readTypedArray(values, Bundle.CREATOR);
        states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            states.put(keys[i], values[i]);
        }
    }

}
