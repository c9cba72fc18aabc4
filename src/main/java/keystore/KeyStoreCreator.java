/*
 * Redeclares ACRA's KeyStoreFactory create with nullability annotations, so implementations may
 * return null for a given Context.
 */
package keystore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.KeyStore;

import org.acra.security.KeyStoreFactory;

public interface KeyStoreCreator extends KeyStoreFactory {
    @Nullable
    KeyStore create(@NonNull Context context);
}
