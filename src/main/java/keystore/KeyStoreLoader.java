package keystore;

import config.ConfigLoader;
import config.ConfigSource;
import config.KeyStoreConfig;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.KeyStore;

import functions.NoArgFunction;
import instances.LazyUtils;
import runtime.LambdaBase;

/**
 * Holds no state; callers use the shared instance.
 */
public final class KeyStoreLoader {
    private KeyStoreLoader() {
    }

    @Nullable
    public KeyStore load(@NonNull Context context, @NonNull ConfigSource config) {
        KeyStoreConfig keyStoreConfig = ConfigLoader.read(config, KeyStoreConfig.class);
        // DefaultCreatorFactory.instance is the fallback here; it produces an
        // EmptyKeyStoreCreator, which always returns null.
        KeyStoreCreator creator = LazyUtils.valueOrDefault(keyStoreConfig.getCreatorFactory(), DefaultCreatorFactory.instance);

        KeyStore keyStore = creator.create(context);
        // Fallback order is resource id, then path. With neither set, the result stays null.
        if (keyStore == null) {
            Integer resourceId = keyStoreConfig.getResourceId();
            String filePath = keyStoreConfig.getPath();
            String certificateType = keyStoreConfig.getCertificateType();

            if (resourceId != null) {
                return new ResourceKeyStoreFactory(certificateType, resourceId).create(context);
            } else if (filePath != null) {
                if (filePath.startsWith("asset://")) {
                    String assetName = filePath.substring("asset://".length());
                    return new AssetKeyStoreFactory(certificateType, assetName).create(context);
                } else {
                    return new FileKeyStoreFactory(certificateType, filePath).create(context);
                }
            }
        }
        return keyStore;
    }

    private static final class DefaultCreatorFactory extends LambdaBase implements NoArgFunction {
        public static final DefaultCreatorFactory instance = new DefaultCreatorFactory();

        DefaultCreatorFactory() {
            super(0);
        }

        @Override
        public final KeyStoreCreator call() {
            return new EmptyKeyStoreCreator();
        }
    }

    public static final KeyStoreLoader instance = new KeyStoreLoader();

}
