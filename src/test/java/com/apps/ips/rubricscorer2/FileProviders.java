/*
 * Static helpers that are never instantiated: reset belongs in setup and clear in teardown. Both
 * reach a private static map inside FileProvider by reflection.
 */
package com.apps.ips.rubricscorer2;

import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps its roots in a static cache, which outlives a test's files folder when
 * Robolectric reuses its class loader for the next test: reset() (before a test) drops the cache and
 * registers a fresh provider; clear() (after a test) leaves no stale roots to the next one.
 */
public final class FileProviders {
    private FileProviders() {
    }

    public static void reset() throws Exception {
        clear();
        // Looks up the provider entry declared in the manifest together with its meta-data, where
        // FileProvider reads its path roots, and attaches a new provider instance to it.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.apps.ips.rubricscorer2.provider", PackageManager.GET_META_DATA));
    }

    public static void clear() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
