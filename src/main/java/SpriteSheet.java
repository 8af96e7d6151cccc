import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Frames of colour indices, coloured through GameScreen.palette when they are rendered.
 *
 * A sheet resource holds its frames back to back, each width x height bytes, one colour index (0
 * to 15) a pixel, row by row. sizes has a width/height pair per frame and palettes a palette
 * number per frame; where either is shorter than the frame count, its last entry serves the rest.
 * Palette p is the 16 colours at p * 16 of /paletas.bin (4444 ARGB), looked up at each render, so
 * a write into palettes shows at the next renderFrame or load. alpha, per frame in the same way,
 * says whether the transparent colours are left out when the frame is drawn.
 *
 * Every frame is stored whole, so the short after the frame count, the byte (6, 8 or 10) and the
 * last two shorts of load carry nothing this format needs and are not used. The two ints of
 * decode are where it starts to read in the data and to write in out.
 */
public class SpriteSheet {
    public byte[] palettes;
    public Image[] images;
    public short[] sizes;
    public byte[][] frameData;
    private boolean[] alpha;

    public SpriteSheet(InputStream stream, String name, short frames, short spare, byte[] table, boolean[] alpha, byte spareByte, short[] sizes) {
        this(stream, name, frames, spare, table, alpha, spareByte, sizes, false);
    }

    /**
     * With mutable set, load also draws frame 0 into images[0], a mutable Image that others draw
     * on in turn.
     */
    public SpriteSheet(InputStream stream, String name, short frames, short spare, byte[] table, boolean[] alpha, byte spareByte, short[] sizes, boolean mutable) {
        palettes = table;
        this.alpha = alpha;
        this.sizes = sizes;
        frameData = new byte[frames][];
        if (mutable) {
            images = new Image[] {Image.createImage(width(0), height(0))};
        }
        if (stream != null) {
            // A shared stream: the caller reads on from where these frames end
            read(stream, frames);
        } else {
            load(name, frames, spare, spare);
        }
    }

    /** Reads the first frames of the named resource anew; later frames stay as they were. */
    public void load(String name, short frames, short spare, short spare2) {
        InputStream stream = getClass().getResourceAsStream(name);
        read(stream, frames);
        try {
            stream.close();
        } catch (Exception e) {}
        if (images != null) {
            short[] pixels = new short[width(0) * height(0)];
            renderFrame(pixels, (byte) 0);
            DirectUtils.getDirectGraphics(images[0].getGraphics())
                    .drawPixels(pixels, false, 0, width(0), 0, 0, width(0), height(0), 0, 4444);
        }
    }

    private void read(InputStream stream, int frames) {
        DataInputStream in = new DataInputStream(stream);
        try {
            for (int f = 0; f < frames; f++) {
                frameData[f] = new byte[width(f) * height(f)];
                in.readFully(frameData[f]);
            }
        } catch (Exception e) {}
    }

    public void renderFrame(short[] out, byte frame) {
        decode(frameData[frame], out, palettes[Math.min(frame, palettes.length - 1)], width(frame) * height(frame), 0, 0);
    }

    public void decode(byte[] data, short[] out, byte palette, int count, int from, int to) {
        int base = palette * 16;
        for (int i = 0; i < count; i++) {
            out[to + i] = GameScreen.palette[base + (data[from + i] & 15)];
        }
    }

    /** manipulation is the DirectGraphics flip or rotation to draw the frame with. */
    public void draw(DirectGraphics dg, int frame, int x, int y, int manipulation) {
        short[] pixels = new short[width(frame) * height(frame)];
        renderFrame(pixels, (byte) frame);
        dg.drawPixels(pixels, alpha[Math.min(frame, alpha.length - 1)], 0, width(frame), x, y, width(frame), height(frame), manipulation, 4444);
    }

    private int width(int frame) {
        return sizes[Math.min(frame, sizes.length / 2 - 1) * 2];
    }

    private int height(int frame) {
        return sizes[Math.min(frame, sizes.length / 2 - 1) * 2 + 1];
    }
}
