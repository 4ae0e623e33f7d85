// Stand-in for Fabric Loader's FabricLoader (not the real loader): the config folder of the run is system property `fabric.configDir` (default ./run/config).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() { return Holder.INSTANCE; }
    Path getConfigDir();

    final class Holder {
        private Holder() {}
        static final FabricLoader INSTANCE = () -> {
            Path dir = Path.of(System.getProperty("fabric.configDir", "run/config")).toAbsolutePath();
            try { Files.createDirectories(dir); } catch (IOException e) { throw new UncheckedIOException(e); }
            return dir;
        };
    }
}
