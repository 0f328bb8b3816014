/*
 * Checks that ExtendableSavedState keeps every keyed Bundle through a Parcel round trip. Two
 * bundles are written under different keys, the parcel is rewound and read back through CREATOR,
 * and each value must come out under its own key.
 */
package com.google.android.material.stateful;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {
    @Test
    public void keyedBundlesComeBackWholeFromAParcel() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("scroll", 42);
        Bundle second = new Bundle();
        second.putString("query", "京剧");
        state.states.put("list", first);
        state.states.put("search", second);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewind before reading, or createFromParcel would start at the end of the written data.
        parcel.setDataPosition(0);
        ExtendableSavedState read = ExtendableSavedState.CREATOR.createFromParcel(parcel);

        assertEquals(2, read.states.size());
        assertEquals(42, read.states.get("list").getInt("scroll"));
        assertEquals("京剧", read.states.get("search").getString("query"));
    }
}
