/*
 * Animated sprites read from ".spr" resources. Frame and animation data are cached by sprite name,
 * so all sprites of one name share those arrays. An animation is a sequence of id, flag, then
 * (frame, duration) pairs; setAnimation selects one and update() steps through its pairs, counting
 * down phase on each wrap and acting on endAction when it reaches 0. draw() builds a frame from
 * layers whose source rectangles and image indices come from ImageCache.data and
 * ImageCache.images. The rest of the class maps units, card categories and effect kinds to
 * animation ids, and evicts cached data.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite2 {
    public byte frame;
    public byte frameDuration;
    /**
     * One array per frame, each holding 4-byte layers: a big-endian layer id and a signed x and y
     * offset.
     */
    private byte[][] frameLayers;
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
    /**
     * A value above 0 moves every image index by palette × 400, selecting another block of
     * ImageCache.images.
     */
    private byte palette;
    /**
     * Keyed by sprite name; frameCache holds frame layers and dataCache holds animation sequences.
     * Entries stay until evict removes them.
     */
    public static Hashtable frameCache = new Hashtable();
    public static Hashtable dataCache = new Hashtable();

    public AnimatedSprite(String sprName, byte palette) {
        super(0, 0);
        this.resetState();
        this.palette = palette;
        byte[][] cached;
        if ((cached = (byte[][]) frameCache.get(sprName)) != null) {
            this.frameLayers = cached;
            this.sequences = (byte[][]) dataCache.get(sprName);
        } else {
            try {
                DataInputStream dis = new DataInputStream(MainCanvas.openResourceStream(sprName + ".spr"));
                // frames: each made of 4-byte layers
                int n = dis.readByte() & 255;
                // The frame count is read unsigned (0–255); each frame's length byte counts
                // layers, so it is multiplied by 4 to give bytes.
                this.frameLayers = new byte[n][];
                int ci = 0;
                while (ci < n) {
                    byte len = dis.readByte();
                    int sz = len << 2;
                    this.frameLayers[ci] = new byte[sz];
                    dis.read(this.frameLayers[ci]);
                    ++ci;
                }
                frameCache.put(sprName, this.frameLayers);
                // animations: id, flag, then (frame, duration) pairs
                byte animCount = dis.readByte();
                this.sequences = new byte[animCount][];
                int w = 0;
                while (w < animCount) {
                    byte count = dis.readByte();
                    // Each animation takes 2 header bytes (id and flag) plus 2 bytes for each of
                    // its count frames.
                    byte[] buf = new byte[2 + (count << 1)];
                    buf[0] = dis.readByte();
                    buf[1] = dis.readByte();
                    for (int j = 2; j < buf.length; ++j) {
                        buf[j] = dis.readByte();
                    }
                    this.sequences[w] = buf;
                    ++w;
                }
                dataCache.put(sprName, this.sequences);
                dis.close();
            } catch (Exception exception) {
            }
        }
        // With duration 1, a frame whose duration byte is d is shown for d updates.
        this.duration = 1;
    }

    /**
     * A negative index is ignored, so a failed lookup (-1) leaves the current animation playing.
     */
    public final void setAnimation(int f) {
        if (f < 0) {
            return;
        }
        // cellWidth keeps the previously selected index and cellHeight the new one; update() goes
        // back to cellWidth when an animation ends with endAction 8 or 2.
        this.cellWidth = this.cellHeight;
        this.cellHeight = f;
        if (this.sequences != null && f < this.sequences.length) {
            this.setSequence(this.sequences[f]);
        }
        // Index 2 skips the id and flag bytes, and a frameDuration of 0 makes the next update()
        // read the first pair at once.
        this.frameIndex = 2;
        this.frameDuration = 0;
    }

    /**
     * Does nothing when no animation for the action is found, leaving the current one in place.
     */
    public final void playAt(GameCanvas unit, byte action, boolean fallback) {
        byte animIdx;
        if ((animIdx = this.lookupAnimation(unit, action, fallback)) < 0) {
            return;
        }
        this.setAnimation(animIdx);
    }

    /**
     * Effect sprites are loaded from sprite set "99", play once (phase 1) and stop drawing at the
     * end because stopAtEnd clears playing.
     */
    public static AnimatedSprite createEffect(int x, int y, byte animId) {
        AnimatedSprite effect = new AnimatedSprite(String.valueOf(99), (byte) 0);
        effect.setAnimation(effect.indexOfAnimation(animId));
        effect.phase = 1;
        effect.setOffset(x + 8, y + 16);
        effect.stopAtEnd = true;
        return effect;
    }

    /**
     * Each effect kind from 1 to 4 has two animation ids, and forward picks the second of them;
     * any other kind looks up id 0.
     */
    public final int findAnimation(byte kind, boolean forward) {
        int animIdx = 0;
        switch (kind) {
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
        return this.indexOfAnimation(animIdx);
    }

    /**
     * The inverse of findAnimation: it maps either id of a pair back to its effect kind, and any
     * other id to -1.
     */
    public static int slotOf(byte animId) {
        switch (animId) {
            case 29: case 30: return 1;
            case 31: case 32: return 3;
            case 33: case 34: return 2;
            case 35: case 36: return 4;
            default: return -1;
        }
    }

    private byte lookupAnimation(GameCanvas unit, byte action, boolean fallback) {
        try {
            byte charFlag = -1;
            if (unit.activeCard == null) {
                if (!fallback) {
                    return -1;
                }
                // without a card, take the first tier that has this animation
                for (int i = 0; i < FRAME_TABLE.length; ++i) {
                    byte animIdx;
                    // FRAME_TABLE rows are card tiers and columns are actions 0–4; without an
                    // active card, the first row whose id this sprite defines is used.
                    if ((animIdx = this.indexOfAnimation(FRAME_TABLE[i][action])) != -1) {
                        return animIdx;
                    }
                }
                return charFlag;
            }
            byte animId = -1;
            // Categories 2 and 3 are swapped against the rows (2 uses row 3, 3 uses row 2); a
            // category outside 0–5 looks up id -1. Any exception, such as an action past column 4,
            // yields -1.
            switch (unit.activeCard.getCategory()) {
                case 0:
                    animId = FRAME_TABLE[0][action];
                    break;
                case 1:
                    animId = FRAME_TABLE[1][action];
                    break;
                case 2:
                    animId = FRAME_TABLE[3][action];
                    break;
                case 3:
                    animId = FRAME_TABLE[2][action];
                    break;
                case 4:
                    animId = FRAME_TABLE[4][action];
                    break;
                case 5:
                    animId = FRAME_TABLE[5][action];
                    break;
            }
            return this.indexOfAnimation(animId);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Linear search by the id in byte 0 of each sequence; returns -1 when none matches.
     */
    public final byte indexOfAnimation(int id) {
        int n = this.sequences.length;
        for (int i = 0; i < n; ++i) {
            if (this.sequences[i][0] == id) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Reads one (frame, duration) pair and wraps back to index 2 after the last one, so a
     * frameIndex of 2 after this call means the animation has just completed a pass.
     */
    public final void nextFrame() {
        this.frame = this.sequence[this.frameIndex++];
        this.frameDuration = this.sequence[this.frameIndex++];
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 2;
        }
    }

    public final int frameCount() {
        if (GameCanvas.checkKey1()) {
            return 0;
        }
        // Number of pairs read in the current pass: after reading frame k it is k + 1, and it
        // drops to 0 on the wrap. It also returns 0 whenever GameCanvas.checkKey1() is true.
        return (this.frameIndex - 2) / 2;
    }

    /**
     * Byte 1 of the current sequence: the frame index at which callers treat the action as landed,
     * or negative for none.
     */
    public final byte getFlag() {
        return this.sequence[1];
    }

    public final void update() {
        if (!this.playing) {
            return;
        }
        ++this.timer;
        if (this.shakeTicks >= 0) {
            --this.shakeTicks;
        }
        this.setOffset(this.offsetX + this.velocityX, this.offsetY + this.velocityY);
        this.counter += this.position;
        // Frames advance only while phase is non-zero. A positive phase counts the passes left and
        // is decremented on each wrap, so phase 1 plays once; -1 never reaches 0 and loops.
        if (this.phase != 0 && this.timer >= this.duration + this.frameDuration - 1) {
            this.nextFrame();
            if (this.state == 0 && this.frameIndex == 2 && this.phase > 0 && --this.phase <= 0) {
                if (this.endAction == 8) {
                    // Restores the animation selected before this one, with phase -1 so it loops.
                    setAnimation(cellWidth);
                    phase = -1;
                } else if (this.endAction == 2) {
                    setAnimation(cellWidth);
                    phase = -1;
                    GameCanvas unit;
                    // For a linked unit, queues its death effect and keeps it in deathEffect; a
                    // unit of side 0 raises screen.level by one, up to 100.
                    if ((unit = this.linkedUnit) != null) {
                        AnimatedSprite fx = AnimatedSprite.createEffect(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 40);
                        BattleScreen.pendingSprites.addElement(fx);
                        unit.deathEffect = fx;
                        if (unit.side == 0 && ActionRunner.screen.level < 100) {
                            ActionRunner.screen.level++;
                        }
                        if (unit.type.kind == 5) {
                            fx.frameDuration = 3;
                        }
                        Stage.updateStage((byte) 51);
                    }
                }
                // endAction is cleared so the end handling runs once per animation.
                this.endAction = -1;
                if (this.stopAtEnd) {
                    this.playing = false;
                }
            }
            // The timer restarts after each frame change, so it measures time on the current frame
            // only.
            this.timer = 0;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (!this.visible) {
            return;
        }
        if (!this.playing) {
            return;
        }
        int sx = x;
        sx += this.offsetX;
        int sy = y;
        sy += this.offsetY;
        // shake sideways while the shake ticks run
        if (this.shakeTicks > 0) {
            // Alternates 2 pixels left and right as shakeTicks counts down.
            int sh = (this.shakeTicks & 1) == 0 ? -2 : 2;
            sx += sh;
            MainCanvas.nextRandom();
        }
        int transform = 0;
        switch (this.drawMode) {
            case 1:
                transform = 2;
        }
        byte[] layers = this.frameLayers[this.frame];
        int f = 0;
        while (f < layers.length) {
            // Each layer id indexes a 5-byte record in ImageCache.data: unsigned source x and y,
            // width, height and image index.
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
                    // Mirroring flips the layer's x offset around the sprite's origin, and the
                    // region is drawn with transform 2 (TRANS_MIRROR in the MIDP game Sprite
                    // constants). Layers whose image is not loaded are skipped.
                    rx = -rx - w;
                    if ((spriteImage = ImageCache.images[imgIdx]) == null) continue;
                    break;
                default:
                    if ((spriteImage = ImageCache.images[imgIdx]) == null) continue;
            }
            g.drawRegion(spriteImage, ux, uy, w, h, transform, sx + rx, sy + ry, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Turns a byte into its unsigned value, e.g. -1 becomes 255, so source coordinates can reach
     * 255.
     */
    private static int toUnsigned(byte b) {
        if (b < 0) {
            return b + 256;
        }
        return b;
    }

    /**
     * Reports false when the first rectangle lies wholly left of 0, right of rw, above 0 or below
     * rh, and true otherwise.
     */
    public static boolean overlaps(int px, int py, int pw, int ph, int rx, int ry, int rw, int rh) {
        if (px + pw < 0) {
            return false;
        }
        if (px > rw) {
            return false;
        }
        if (py + ph < 0) {
            return false;
        }
        if (py > rh) {
            return false;
        }
        return true;
    }

    /* Drops the cached sprite data of a unit's own sprite set (power 200 and above, kinds 1 and 5). */
    public static void evict(GameCanvas unit) {
        int power;
        if (unit == null) {
            return;
        }
        if ((power = unit.getSpriteSetId()) < 200) {
            return;
        }
        if (!(unit.type.kind == 5 || unit.type.kind == 1)) {
            return;
        }
        // The cache key is the sprite set id as text, the same name the constructor used to load
        // it, so the next sprite of that set reads the resource again.
        String k = String.valueOf(power);
        frameCache.remove(k);
        dataCache.remove(k);
    }
}
