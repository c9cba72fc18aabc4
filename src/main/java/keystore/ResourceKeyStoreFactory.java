/*
 * Supplies ACRA's BaseKeyStoreFactory with a certificate read from a raw resource chosen by id at
 * construction.
 */
package keystore;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.InputStream;

import org.acra.security.BaseKeyStoreFactory;

public final class ResourceKeyStoreFactory extends BaseKeyStoreFactory {
    private final int resourceId;

    public ResourceKeyStoreFactory(@NonNull String certificateType, int resourceId) {
        super(certificateType);
        this.resourceId = resourceId;
    }

    @NonNull
    @Override
    public InputStream getInputStream(@NonNull Context context) {
        // openRawResource throws Resources.NotFoundException for an unknown id rather than
        // returning null, in line with @NonNull.
        return context.getResources().openRawResource(resourceId);
    }
}
