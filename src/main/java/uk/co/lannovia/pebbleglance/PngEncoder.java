package uk.co.lannovia.pebbleglance;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes a bitmap as an indexed-colour PNG (colour type 3) at the set bit depth (1, 2, 4 or 8).
 * The palette holds the bitmap's distinct colours, which the caller keeps to 2^depth, opaque.
 * Every scanline uses filter type 0 (none); the filter and encodeAlpha arguments are not used.
 */
public class PngEncoder {
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    int[] pixels;          // ARGB, row by row
    int width, height;
    int compressionLevel;
    int depth = 8;

    public PngEncoder(Bitmap image, boolean encodeAlpha, int filter, int compressionLevel) {
        width = image.getWidth();
        height = image.getHeight();
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        this.compressionLevel = compressionLevel;
    }

    /** Bit depth of the palette indices: 1, 2, 4 or 8. */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public byte[] pngEncode() {
        try {
            // The distinct colours in order of first appearance, each with its palette index.
            List<Integer> palette = new ArrayList<Integer>();
            Map<Integer, Integer> index = new HashMap<Integer, Integer>();
            for (int c : pixels)
                if (!index.containsKey(c)) {
                    index.put(c, palette.size());
                    palette.add(c);
                }

            // Scanlines: filter byte 0, then the indices packed MSB-first.
            int rowBytes = (width * depth + 7) / 8;
            byte[] raw = new byte[height * (rowBytes + 1)];
            for (int y = 0; y < height; y++) {
                int rowStart = y * (rowBytes + 1);
                raw[rowStart] = 0;
                for (int x = 0; x < width; x++) {
                    int idx = index.get(pixels[y * width + x]);
                    int bit = x * depth;
                    raw[rowStart + 1 + bit / 8] |= (byte) (idx << (8 - depth - bit % 8));
                }
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SIGNATURE);

            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(depth);
            d.writeByte(3);   // colour type: indexed
            d.writeByte(0);   // compression: deflate
            d.writeByte(0);   // filter method
            d.writeByte(0);   // no interlace
            writeChunk(out, "IHDR", ihdr.toByteArray());

            byte[] plte = new byte[palette.size() * 3];
            for (int i = 0; i < palette.size(); i++) {
                int c = palette.get(i);
                plte[i * 3] = (byte) (c >> 16);
                plte[i * 3 + 1] = (byte) (c >> 8);
                plte[i * 3 + 2] = (byte) c;
            }
            writeChunk(out, "PLTE", plte);

            writeChunk(out, "IDAT", deflate(raw));
            writeChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            // Only in-memory streams are used, so this does not happen.
            throw new RuntimeException(e);
        }
    }

    private byte[] deflate(byte[] data) {
        Deflater def = new Deflater(compressionLevel);
        def.setInput(data);
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) {
            int len = def.deflate(buf);
            out.write(buf, 0, len);
        }
        def.end();
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes("US-ASCII");
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
        d.flush();
    }
}
