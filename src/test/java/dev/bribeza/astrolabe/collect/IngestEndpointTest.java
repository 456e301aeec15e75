package dev.bribeza.astrolabe.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bribeza.astrolabe.IngestOrigin;

import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IngestEndpointTest {
    @AfterEach
    void clear() {
        System.clearProperty(IngestOrigin.PROPERTY);
    }

    @Test
    void ingestSettingPointsBothUploadEndpointsAtTheLoopbackOriginTheUploaderAccepts() {
        System.setProperty(IngestOrigin.PROPERTY, "http://127.0.0.1:8708/");
        URI observations = IngestOrigin.resolve(ObservationUploader.ENDPOINT);
        URI shops = IngestOrigin.resolve(ObservationUploader.SHOP_ENDPOINT);
        assertEquals(URI.create("http://127.0.0.1:8708/v1/astrolabe/observations"), observations);
        assertEquals(URI.create("http://127.0.0.1:8708/v1/kitpah/chest-shops"), shops);
        assertTrue(ObservationUploader.allowedEndpoint(observations));
        assertTrue(ObservationUploader.allowedEndpoint(shops));
    }
}
