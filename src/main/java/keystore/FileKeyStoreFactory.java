/*
 * Supplies ACRA's BaseKeyStoreFactory with a certificate stream read from a file system path fixed
 * at construction.
 */
package keystore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

import org.acra.security.BaseKeyStoreFactory;

import org.acra.ACRA;

public final class FileKeyStoreFactory extends BaseKeyStoreFactory {
    private final String filePath;

    public FileKeyStoreFactory(@Nullable String certificateType, @NonNull String filePath) {
        // requireNonNull throws NullPointerException at construction when the type is null.
        super(Objects.requireNonNull(certificateType));
        this.filePath = filePath;
    }

    @Nullable
    @Override
    public InputStream getInputStream(@NonNull Context context) {
        try {
            // Each call opens a new stream; a missing file is logged and yields null.
            return new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            ACRA.log.e(ACRA.LOG_TAG, "Could not find File " + filePath, e);
            return null;
        }
    }
}
