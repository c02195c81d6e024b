package com.adobe.png;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * PNG manipulation methods
 */
public class PNGUtils {
    /**
     * Add metadata to a PNG image.
     *
     * @param source source image
     * @param key metadata key
     * @param oldPrefix prefix of the previous metadata
     *      (any existing text chunk with this key whose value starts
     *      with this string is removed; it is also prepended to the new value)
     *      (can be null)
     * @param value metadata value to add
     * @return a stream containing the modified image
     *      (may be identical to source image if the source image is not a PNG)
     */
    public static InputStream updatePNGMetadata(
            InputStream source, String key, String oldPrefix, String value
        ) throws IOException 
    {
        // The whole stream is buffered so the original bytes can be returned if parsing fails.
        byte[] result = readIn(source);
        try {    
            InputStream in = new ByteArrayInputStream(result);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PNGWriter writer = new PNGWriter(out);
            PNGReader reader = new PNGReader(in);
            PNGChunk chunk;
            boolean insertedMetadata = false;
            while ((chunk = reader.readChunk()) != null) {
                boolean kill = false;
                // Drops an earlier text chunk with this key and prefix, so repeated calls replace
                // the value instead of adding more. With a null prefix nothing is dropped.
                if (chunk.typeStr == "tEXt") {
                    PNGTextChunk textChunk = new PNGTextChunk(chunk);
                    if (textChunk.keyword == key &&
                            textChunk.value != null &&
                            oldPrefix != null &&
                            textChunk.value.startsWith(oldPrefix))
                    {
                        kill = true;
                    }
                }
                
                // we want to insert our new chunk after the header
                // but before any graphical chunks
                if (!insertedMetadata &&
                        (chunk.typeStr == "IDAT" || chunk.typeStr == "IEND"))
                {
                    // With prefix "v:" and value "1", the stored text is "v:1".
                    String valueWithPrefix = (oldPrefix == null? "" : oldPrefix) + value;
                    writer.writeChunk(new PNGTextChunk(key, valueWithPrefix));
                    insertedMetadata = true;
                }
                
                if (!kill) {
                    writer.writeChunk(chunk);
                }
            }
            
            // Reaching neither IDAT nor IEND means the data is not a whole PNG. It goes to the
            // same fallback that returns the input.
            if (insertedMetadata) {
                result = out.toByteArray();
            } else {
                throw new PNGReader.ParseException("missing chunks");
            }
        } catch (PNGReader.ParseException e) {
            // input isn't a PNG. That's OK, just return the input
            // without any metadata
        }
        return new ByteArrayInputStream(result);
    }

    /**
     * Add a transparent border around the edges of an image.
     */
    public static InputStream addTransparentBorder(InputStream source, int borderThickness) 
      throws IOException 
    {
        // Buffered so the unchanged input can be returned on failure.
        byte[] result = readIn(source);
        try 
        {
          ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
          PNGWriter writer = new PNGWriter(pngStream);
          PNGReader reader = new PNGReader(new ByteArrayInputStream(result));

          PNGChunk chunk;
          while ((chunk = reader.readChunk()) != null)
          {
            if(chunk.typeStr != "iTXt") // iTXt chunks are dropped before decoding
            {
              writer.writeChunk(chunk);
            }
          }

          BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(pngStream.toByteArray()));
          // The border is added on every side, so 100x50 with thickness 4 becomes 108x58.
          int newWidth = originalImage.getWidth() + 2 * borderThickness;
          int newHeight = originalImage.getHeight() + 2 * borderThickness;
          // ARGB so the border pixels start fully transparent.
          BufferedImage bufferedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
          Graphics2D graphics = bufferedImage.createGraphics();
          graphics.drawImage(originalImage, null, borderThickness, borderThickness);
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          // Re-encoded from pixels only, so chunks of the source image are not carried over.
          ImageIO.write(bufferedImage, "png", buffer);
          result = buffer.toByteArray();
        }
        catch (PNGReader.ParseException e)
        {
          // input isn't a PNG. That's OK, just return the input unchanged
          return new ByteArrayInputStream(result);
        }
        catch (IOException e)
        {
          // input isn't an image. That's OK, just return the input unchanged
          return new ByteArrayInputStream(result);
        }

        return new ByteArrayInputStream(result);
    }
    
    /**
     * Reads until end of stream and leaves the source open.
     */
    private static byte[] readIn(InputStream source) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[1024];
        for (;;) {
            int nRead = source.read(buffer);
            if (nRead < 0) {
                return out.toByteArray();
            }
            out.write(buffer, 0, nRead);
        }
    }
}
