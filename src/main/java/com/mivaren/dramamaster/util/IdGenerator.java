package com.mivaren.dramamaster.util;

import android.content.Context;

import java.util.UUID;

public class IdGenerator {
    /**
     * A new random id on each call; buildPkgInfo keeps the first one through ConfigStore.
     */
    public String generate(Context context) {
        return UUID.randomUUID().toString();
    }
}
