/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, a Sun JDK class removed from Java 7 on.
 * Only what the project calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream dest) {
        return new JPEGImageEncoder() {
            public void encode(BufferedImage image) throws IOException {
                if (!ImageIO.write(image, "jpeg", dest))
                    throw new IOException("No JPEG writer for image type " + image.getType());
            }
        };
    }
}
