package dev.bribeza.astrolabe.collect;

import dev.bribeza.astrolabe.IngestOrigin;

import java.io.IOException;

import net.minecraft.client.Minecraft;

/**
 * The one account proof of this process: the observation and chest-shop uploaders, terrain and the
 * shared map all use the same token, obtained on the observations endpoint.
 */
public final class SharedAccountIdentity {
    private static final AccountVerifier VERIFIER = new AccountVerifier(IngestOrigin.resolve(ObservationUploader.ENDPOINT));
    /**
     * The standard session-server join with the running account, the same one PassiveCollector
     * hands its uploaders.
     */
    private static final AccountVerifier.SessionJoiner JOINER = serverId -> {
        Minecraft client = Minecraft.getInstance();
        var user = client.getUser();
        client.services().sessionService().joinServer(user.getProfileId(), user.getAccessToken(), serverId);
    };

    private SharedAccountIdentity() {}

    static AccountVerifier verifier() { return VERIFIER; }

    /** A cached token for this account, or a fresh challenge and session join. Blocks: not for the client thread. */
    public static String token(String username) throws IOException, InterruptedException {
        return VERIFIER.token(username, JOINER);
    }

    /** Drops the cached token after the backend refused it. */
    public static void invalidate() { VERIFIER.invalidate(); }
}
