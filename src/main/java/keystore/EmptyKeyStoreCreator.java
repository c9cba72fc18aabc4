/*
 * A KeyStoreCreator whose create always returns null, which sends KeyStoreLoader on to the
 * configured certificate sources.
 */
package keystore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.KeyStore;

public final class EmptyKeyStoreCreator implements KeyStoreCreator {
    public EmptyKeyStoreCreator() {
    }

    @Nullable
    @Override
    public KeyStore create(@NonNull Context context) {
        return null;
    }
}
