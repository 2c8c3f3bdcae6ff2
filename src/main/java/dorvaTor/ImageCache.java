/*
 * Loads numbered PNG resources into the shared images array, where slot n holds "n.png". loadAll
 * must run first because it allocates the array; it fills slots 0 to 9 and 15, then 400 to 409 and
 * 415, most of which reuse the first set. Slots 10 to 14 are loaded on demand. loadImage scans the
 * PNG chunks for the palette and can overwrite it from a ".pl" resource before decoding.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    public static void releaseSlot14()
    {
        images[14] = null;
    }
    public static void loadSlot14() {
        if (images[14] == null) {
            images[14] = loadImage(14, 0, 0);
        }
    }

    public static void loadByKind(byte kind) {
        // Kinds 1 to 4 map to slots 10, 12, 11 and 13; an already loaded slot is left alone,
        // otherwise all four are released first so at most one is held. Other kinds do nothing.
        switch (kind) {
            case 1:
                if(images[10] == null) {
                    releaseKinds();
                    images[10] = loadImage(10, 0, 0);
                }
                break;
            case 2:
                if(images[12] == null) {
                    releaseKinds();
                    images[12] = loadImage(12, 0, 0);
                }
                break;
            case 3:
                if(images[11] == null) {
                    releaseKinds();
                    images[11] = loadImage(11, 0, 0);
                }
                break;
            case 4:
                if(images[13] == null) {
                    releaseKinds();
                    images[13] = loadImage(13, 0, 0);
                }
        }
    }

    public static void releaseKinds() {
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[13] = null;
        System.gc();
    }

    public static void loadAll(int param) {
        // Replaces any earlier array, dropping every image loaded before this call.
        images = new Image[800];
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                images[0] = loadImage(0, 0, 0);
                images[1] = loadImage(1, 0, 0);
                images[2] = loadImage(2, 0, 0);
                images[3] = loadImage(3, 0, 0);
                images[4] = loadImage(4, 0, 0);
                images[5] = loadImage(5, 0, 0);
                images[6] = loadImage(6, 0, 0);
                images[7] = loadImage(7, 0, 0);
                images[8] = loadImage(8, 0, 0);
                images[9] = loadImage(9, 0, 0);
                images[15] = loadImage(15, 0, 0);
            } else{
                // Second pass: these slots share the first pass's Image objects except 401, 402
                // and 409, which load their own files.
                images[400] = images[0];
                images[415] = images[15];
                images[401] = loadImage(401, 0, 0);
                images[402] = loadImage(402, 0, 0);
                images[403] = images[3];
                images[404] = images[4];
                images[405] = images[5];
                images[406] = images[6];
                images[407] = images[7];
                images[408] = images[8];
                images[409] = loadImage(409, 0, 0);
            }
        }
    }

    /**
     * Copies palette bytes over the PLTE data; the count comes from that chunk's length field, so
     * the stream must supply at least that many bytes, and it is closed afterwards.
     */
    private static final void readPalette(DataInputStream in) throws IOException
    {
        // paletteOffset marks the chunk's length field; the data begins 8 bytes later, after the
        // length and type.
        int off = paletteOffset + 8;
        int len = MainCanvas.readInt32(pngData, paletteOffset);
        for(int t = 0; t < len; t++)
            pngData[off + t] = in.readByte();

        in.close();
    }

    private static Image loadImage(int id, int i, int j)
    {
        // Always passes palette 0, so images loaded this way keep the palette stored in their
        // file.
        return loadImage((new StringBuffer()).append(id).append(".png").toString(), 0);
    }

    private static Image loadImage(String resource, int paletteId)
    {
        try {
            int pos;
            System.gc();
            pngData = MainCanvas.readResourceBytes(resource);
            paletteOffset = -1;
            byte chunk[] = chunkTypeBuf;
            int chunkLength;
            // walk the PNG chunks until the PLTE chunk is found
            for(pos = 8; true; ) {
                chunkLength = MainCanvas.readInt32(pngData, pos);
                System.arraycopy(pngData, pos + 4, chunk, 0, 4);
                pos += 8;
                if((chunk[0] == 80) && (chunk[1] == 76) && (chunk[2] == 84) && (chunk[3] == 69) && paletteOffset == -1)
                {
                    paletteOffset = pos - 8;
                    if(paletteId != 0)
                    {

                        readPalette(MainCanvas.openDataStream((new StringBuffer()).append(paletteId).append(".pl").toString()));
                        Sprite.fixPng(pngData);
                    }
                    Image image = Image.createImage(pngData, 0, pngData.length);
                    pngData = null;
                    System.gc();
                    return image;
                }
                // Skips the chunk data and its CRC to reach the next chunk's length field.
                pos += chunkLength;
                pos += 4;
            }
        }catch (Exception _ex) {
            return null;
        }
        
    }

    public static Image images[];
    public static byte data[];
    public static byte spriteSize = 24;
    /**
     * Holds the file being parsed so readPalette can write into it; cleared once the image is
     * decoded.
     */
    private static byte pngData[] = null;
    private static int paletteOffset = -1;

    private static byte chunkTypeBuf[] = new byte[4];

}
