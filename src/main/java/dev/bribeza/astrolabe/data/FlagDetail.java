package dev.bribeza.astrolabe.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Decodes a fetched flag detail image after checking it is the one the catalog names. */
public final class FlagDetail {
    private FlagDetail() {
    }

    /** ARGB pixels of {@code png}; fails when its hash or size differs from {@code detail}. */
    public static NationFlagMap.Image decode(byte[] png, FlagCatalog.Detail detail) throws IOException {
        HistoryCache.validate(detail.hash(), png);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null || image.getWidth() != detail.width() || image.getHeight() != detail.height()) {
            throw new IOException("Flag detail is not the declared image");
        }
        return new NationFlagMap.Image(image.getWidth(), image.getHeight(),
                image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
    }
}
