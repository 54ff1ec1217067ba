package org.lanlatra.homology.stubs;

import com.google.cloud.NoCredentials;
import com.google.cloud.storage.HttpStorageOptions;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageFactory;
import com.google.cloud.storage.StorageOptions;

import java.util.Objects;

/**
 * Part of the Cloud Storage stand-in: the storage client finds this factory through ServiceLoader.
 * When STORAGE_EMULATOR_HOST is set the client talks to that host (such as StorageStandIn), with no
 * credentials; otherwise the client's own HTTP factory builds it as usual.
 */
public class EmulatorStorageFactory implements StorageFactory {

    @Override
    public Storage create(StorageOptions options) {
        String host = System.getenv("STORAGE_EMULATOR_HOST");
        if (host != null) {
            options = options.toBuilder().setHost(host)
                    .setCredentials(NoCredentials.getInstance())
                    .setProjectId(Objects.requireNonNullElse(options.getProjectId(), "homology"))
                    .build();
        }
        return new HttpStorageOptions.HttpStorageFactory().create(options);
    }

}
