/*
 * Checks PNGUtils by feeding it PNG bytes and reading the resulting streams back, either chunk by
 * chunk with PNGReader or as a decoded image with ImageIO. Non-PNG input is checked to come back
 * unchanged.
 */
package com.adobe.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.adobe.air.TestSupport;
import com.adobe.air.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PNGUtilsTest
{
    /**
     * Reads chunks until readChunk returns null at the end of the stream.
     */
    private static List<PNGChunk> chunks(InputStream in) throws IOException
    {
        PNGReader reader = new PNGReader(in);
        List<PNGChunk> chunks = new ArrayList<PNGChunk>();
        PNGChunk chunk;
        while ((chunk = reader.readChunk()) != null) {
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Position of the first chunk of the given type, or -1 when there is none.
     */
    private static int indexOf(List<PNGChunk> chunks, String type)
    {
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i).typeStr.equals(type)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void metadataGoesBeforeTheImageDataAndReplacesAnOlderValue() throws IOException
    {
        byte[] png = TestSupport.png(8, 8);
        InputStream once = PNGUtils.updatePNGMetadata(new ByteArrayInputStream(png), "Software", "Tool ", "1.0");
        // Feeding the first call's output to the second checks that a second value replaces the
        // earlier one instead of adding a chunk.
        InputStream twice = PNGUtils.updatePNGMetadata(once, "Software", "Tool ", "2.0");
        List<PNGChunk> chunks = chunks(twice);

        int text = indexOf(chunks, "tEXt");
        PNGTextChunk textChunk = new PNGTextChunk(chunks.get(text));
        assertEquals("Software", textChunk.keyword);
        // The stored value is the prefix followed by the version: "Tool " plus "2.0".
        assertEquals("Tool 2.0", textChunk.value);
        // The text chunk must sit directly before the image data, and no other text chunk may
        // follow it.
        assertEquals(text + 1, indexOf(chunks, "IDAT"));
        assertEquals(-1, indexOf(chunks.subList(text + 1, chunks.size()), "tEXt"));
    }

    @Test
    public void notAPngComesBackUnchanged() throws IOException
    {
        byte[] data = "not an image".getBytes("UTF-8");
        // Input that is not a PNG passes through byte for byte from both methods; the null prefix
        // is accepted here.
        assertArrayEquals(data, Utils.readIn(PNGUtils.updatePNGMetadata(new ByteArrayInputStream(data), "k", null, "v")));
        assertArrayEquals(data, Utils.readIn(PNGUtils.addTransparentBorder(new ByteArrayInputStream(data), 1)));
    }

    @Test
    public void transparentBorderGrowsTheImage() throws IOException
    {
        BufferedImage image = new BufferedImage(10, 6, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 6; y++) {
                image.setRGB(x, y, 0xffff0000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // A border of 2 on each side grows 10x6 to 14x10 (2+10+2 by 2+6+2); both corners are fully
        // transparent and pixel (2,2), the first original pixel, keeps its opaque red.
        BufferedImage bordered = ImageIO.read(PNGUtils.addTransparentBorder(new ByteArrayInputStream(png.toByteArray()), 2));
        assertEquals(14, bordered.getWidth());
        assertEquals(10, bordered.getHeight());
        assertEquals(0, bordered.getRGB(0, 0) >>> 24);
        assertEquals(0, bordered.getRGB(13, 9) >>> 24);
        assertEquals(0xffff0000, bordered.getRGB(2, 2));
    }
}
