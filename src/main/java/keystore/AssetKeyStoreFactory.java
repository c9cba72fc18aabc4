/*
 * Supplies ACRA's BaseKeyStoreFactory with a certificate stream read from an app asset, whose name
 * and certificate type are fixed at construction.
 */
package keystore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import org.acra.security.BaseKeyStoreFactory;

import org.acra.ACRA;

public final class AssetKeyStoreFactory extends BaseKeyStoreFactory {
    private final String assetName;

    public AssetKeyStoreFactory(@NonNull String certificateType, @NonNull String assetName) {
        super(certificateType);
        this.assetName = assetName;
    }

    @Nullable
    @Override
    public InputStream getInputStream(@NonNull Context context) {
        try {
            // A missing or unreadable asset is logged through ACRA's logger, and null is returned
            // instead of throwing.
            return context.getAssets().open(assetName);
        } catch (IOException e) {
            ACRA.log.e(ACRA.LOG_TAG, "Could not open certificate in asset://" + assetName, e);
            return null;
        }
    }
}
