package keystore;

import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.KeyStore;

import kotlin.jvm.functions.Function0;
import org.acra.security.KeyStoreFactory;
import org.acra.util.InstanceCreator;
import kotlin.jvm.internal.Lambda;

public final class KeyStoreLoader {
    private KeyStoreLoader() {
    }

    @Nullable
    public KeyStore load(@NonNull Context context, @NonNull CoreConfiguration config) {
        HttpSenderConfiguration keyStoreConfig = ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class);
        // If the configured class cannot be created, InstanceCreator uses DefaultCreatorFactory,
        // whose creator returns null and so leads to the certificate fallbacks.
        KeyStoreFactory creator = InstanceCreator.create(keyStoreConfig.getKeyStoreFactoryClass(), DefaultCreatorFactory.instance);

        KeyStore keyStore = creator.create(context);
        if (keyStore == null) {
            Integer resourceId = keyStoreConfig.getResCertificate();
            String filePath = keyStoreConfig.getCertificatePath();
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

    /**
     * Kotlin zero-argument function used as InstanceCreator's fallback; the Lambda constructor
     * takes the arity, 0 here.
     */
    private static final class DefaultCreatorFactory extends Lambda implements Function0 {
        public static final DefaultCreatorFactory instance = new DefaultCreatorFactory();

        DefaultCreatorFactory() {
            super(0);
        }

        @Override
        public final KeyStoreCreator invoke() {
            return new EmptyKeyStoreCreator();
        }
    }

    /**
     * The single shared instance, since the constructor is private.
     */
    public static final KeyStoreLoader instance = new KeyStoreLoader();

}
