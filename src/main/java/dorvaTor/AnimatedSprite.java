package dorvaTor;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite2 {
    public byte frame;
    public byte mirror;
    private byte[][] frames2;
    // what happens when the animation runs out: 8 = hold last frame, 2 = also spawn the death effect
    public byte endAction;
    // 1 = drawn mirrored
    public byte drawMode;
    // set by the unit-info screen; nothing reads them
    public byte dir;
    public byte health;
    public byte action;
    // animation ids per card tier and action
    private static byte[][] FRAME_TABLE = {
        {0, 4, 20, 8, 12},
        {1, 5, 20, 9, 13},
        {2, 6, 20, 10, 14},
        {21, 22, 20, 23, 24},
        {25, 26, 20, 27, 28},
        {3, 7, 20, 11, 15}
    };
    GameCanvas linkedUnit;
    private byte palette;
    public static Hashtable frameCache = new Hashtable();
    public static Hashtable dataCache = new Hashtable();

    public AnimatedSprite(String sprName, byte paletteSize) {
        super(0, 0);
        this.palette = 0;
        this.resetState();
        this.palette = paletteSize;
        String key = sprName;
        AnimatedSprite s = this;
        byte[][] cached;
        if ((cached = (byte[][]) frameCache.get(key)) != null) {
            s.frames2 = cached;
            s.sequences = (byte[][]) dataCache.get(key);
        } else {
            try {
                DataInputStream dis = new DataInputStream(MainCanvas.openResourceStream(key + ".spr"));
                // frames: each made of 4-byte layers
                int n = dis.readByte() & 255;
                s.frames2 = new byte[n][];
                int ci = 0;
                while (ci < n) {
                    byte len = dis.readByte();
                    int sz = len << 2;
                    s.frames2[ci] = new byte[sz + 0];
                    dis.read(s.frames2[ci]);
                    ++ci;
                }
                frameCache.put(key, s.frames2);
                // animations: id, flag, then (frame, duration) pairs
                byte nw = dis.readByte();
                s.sequences = new byte[nw][];
                int w = 0;
                while (w < nw) {
                    byte count = dis.readByte();
                    byte[] buf = new byte[2 + (count << 1)];
                    buf[0] = dis.readByte();
                    buf[1] = dis.readByte();
                    for (int j = 2; j < buf.length; ++j) {
                        buf[j] = dis.readByte();
                    }
                    s.sequences[w] = buf;
                    ++w;
                }
                dataCache.put(key, s.sequences);
                dis.close();
            } catch (Exception exception) {
            }
        }
        this.duration = 1;
    }

    public final void setFrame(int f) {
        if (f < 0) {
            return;
        }
        this.cellWidth = this.cellHeight;
        this.cellHeight = f;
        if (this.sequences != null && f < this.sequences.length) {
            this.setSequence(this.sequences[f]);
        }
        this.frameIndex = 2;
        this.mirror = 0;
    }

    public final void playAt(GameCanvas enc, byte sinSDir, boolean pos) {
        byte ph;
        if ((ph = this.lookupFrame(enc, sinSDir, pos)) < 0) {
            return;
        }
        this.setFrame(ph);
    }

    public static AnimatedSprite createEffect(int x, int y, byte shot) {
        byte i = (byte) 0;
        AnimatedSprite del = new AnimatedSprite(String.valueOf(99), i);
        int t = shot;
        byte ph = del.indexOfFrame(t);
        t = ph;
        del.setFrame(t);
        del.phase = 1;
        del.setOffset(x + 8, y + 16);
        del.stopAtEnd = true;
        return del;
    }

    public final int findFrame(byte i, boolean forward) {
        int animIdx = 0;
        switch (i) {
            case 1:
                animIdx = forward ? 30 : 29;
                break;
            case 2:
                animIdx = forward ? 34 : 33;
                break;
            case 3:
                animIdx = forward ? 32 : 31;
                break;
            case 4:
                animIdx = forward ? 36 : 35;
        }
        return this.indexOfFrame(animIdx);
    }

    public static int slotOf(byte i) {
        switch (i) {
            case 29: case 30: return 1;
            case 31: case 32: return 3;
            case 33: case 34: return 2;
            case 35: case 36: return 4;
            default: return -1;
        }
    }

    private byte lookupFrame(GameCanvas to, byte action, boolean SPause) {
        try {
            byte charFlag = -1;
            if (to.activeCard == null) {
                if (!SPause) {
                    return -1;
                }
                // without a card, take the first tier that has this animation
                for (int i = 0; i < FRAME_TABLE.length; ++i) {
                    byte ph;
                    if ((ph = this.indexOfFrame(FRAME_TABLE[i][action])) != -1) {
                        return ph;
                    }
                }
                return charFlag;
            }
            byte star = -1;
            switch (to.activeCard.getTier()) {
                case 0:
                    star = FRAME_TABLE[0][action];
                    break;
                case 1:
                    star = FRAME_TABLE[1][action];
                    break;
                case 2:
                    star = FRAME_TABLE[3][action];
                    break;
                case 3:
                    star = FRAME_TABLE[2][action];
                    break;
                case 4:
                    star = FRAME_TABLE[4][action];
                    break;
                case 5:
                    star = FRAME_TABLE[5][action];
                    break;
            }
            return this.indexOfFrame(star);
        } catch (Exception ex) {
            return -1;
        }
    }

    public final byte indexOfFrame(int id) {
        int n = this.sequences.length;
        for (int i = 0; i < n; ++i) {
            if (this.sequences[i][0] == id) {
                return (byte) i;
            }
        }
        return -1;
    }

    public final void nextFrame() {
        this.frame = this.sequence[this.frameIndex++];
        this.mirror = this.sequence[this.frameIndex++];
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 2;
        }
    }

    public final int frameCount() {
        if (GameCanvas.checkKey1()) {
            return 0;
        }
        return (this.frameIndex - 2) / 2;
    }

    public final byte getFlag() {
        return this.sequence[1];
    }

    public final void update() {
        if (!this.playing) {
            return;
        }
        ++this.timer;
        if (this.delay >= 0) {
            --this.delay;
        }
        this.setOffset(this.offsetX + this.anchorX, this.offsetY + this.anchorY);
        this.counter += this.position;
        if (this.phase != 0 && this.timer >= this.duration + this.mirror - 1) {
            this.nextFrame();
            if (this.state == 0 && this.frameIndex == 2 && this.phase > 0 && --this.phase <= 0) {
                if (this.endAction == 8) {
                    setFrame(cellWidth);
                    phase = -1;
                } else if (this.endAction == 2) {
                    setFrame(cellWidth);
                    phase = -1;
                    GameCanvas wUnit;
                    if ((wUnit = this.linkedUnit) != null) {
                        AnimatedSprite dFx = AnimatedSprite.createEffect(wUnit.sprite.offsetX, wUnit.sprite.offsetY, (byte) 40);
                        BattleScreen.pendingSprites.addElement(dFx);
                        wUnit.deathEffect = dFx;
                        if (wUnit.side == 0 && ActionRunner.screen.level < 100) {
                            ActionRunner.screen.level++;
                        }
                        if (wUnit.type.kind == 5) {
                            dFx.mirror = 3;
                        }
                        Stage.updateStage((byte) 51);
                    }
                }
                this.endAction = -1;
                if (this.stopAtEnd) {
                    this.playing = false;
                }
            }
            this.timer = 0;
        }
    }

    public final void draw(Graphics g, int oX, int oY) {
        if (!this.visible) {
            return;
        }
        if (!this.playing) {
            return;
        }
        int sx = oX;
        sx += this.offsetX;
        int sy = oY;
        sy += this.offsetY;
        // shake sideways while the delay runs
        if (this.delay > 0) {
            int sh = (this.delay & 1) == 0 ? -2 : 2;
            sx += sh;
            MainCanvas.nextRandom();
            int sv = 0;
            sy += sv;
        }
        int transform = 0;
        switch (this.drawMode) {
            case 1:
                transform = 2;
        }
        byte[] layers = this.frames2[this.frame];
        int f = 0;
        while (f < layers.length) {
            int layerIdx = ((layers[f++] & 255) << 8 | layers[f++] & 255) * 5;
            int rx = layers[f++];
            byte ry = layers[f++];
            int ux = AnimatedSprite.toUnsigned(ImageCache.data[layerIdx++]);
            int uy = AnimatedSprite.toUnsigned(ImageCache.data[layerIdx++]);
            byte w = ImageCache.data[layerIdx++];
            byte h = ImageCache.data[layerIdx++];
            int imgIdx = ImageCache.data[layerIdx];
            if (this.palette > 0) {
                imgIdx += this.palette * 400;
            }
            Image spriteImage;
            switch (this.drawMode) {
                case 1:
                    rx = -rx - w;
                    if ((spriteImage = ImageCache.images[imgIdx]) == null) continue;
                    break;
                default:
                    if ((spriteImage = ImageCache.images[imgIdx]) == null) continue;
            }
            g.drawRegion(spriteImage, ux, uy, w, h, transform, sx + rx, sy + ry, 20);
        }
    }

    private static int toUnsigned(byte b) {
        if (b < 0) {
            return b + 256;
        }
        return b;
    }

    public static boolean overlaps(int px, int py, int pw, int ph, int rx, int ry, int rw, int rh) {
        if (px + pw < 0) {
            return false;
        }
        if (px > rw + 0) {
            return false;
        }
        if (py + ph < 0) {
            return false;
        }
        if (py > rh + 0) {
            return false;
        }
        return true;
    }

    /* Drops the cached sprite data of a unit's own sprite set (power 200 and above, kinds 1 and 5). */
    public static void evict(GameCanvas nSpritePos) {
        int arSpritePos;
        if (nSpritePos == null) {
            return;
        }
        if ((arSpritePos = nSpritePos.getPower()) < 200) {
            return;
        }
        if (!(nSpritePos.type.kind == 5 || nSpritePos.type.kind == 1)) {
            return;
        }
        String k = String.valueOf(arSpritePos);
        frameCache.remove(k);
        dataCache.remove(k);
    }
}
