package app.dalretor;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's client entry: holds the shared logger and sets every part going. */
public final class DalreTorMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("dalretor");

    @Override
    public void onInitializeClient() {
        LOGGER.info("DalreTor starting");
    }
}
