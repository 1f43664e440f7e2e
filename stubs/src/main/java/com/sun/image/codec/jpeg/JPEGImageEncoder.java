/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, a Sun JDK class removed from Java 7 on.
 * Only what the project calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

    /** Writes the image as JPEG to the encoder's stream. */
    void encode(BufferedImage image) throws IOException;
}
