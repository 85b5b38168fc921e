import javax.microedition.lcdui.Graphics;

/**
 * Actor shell, the base of Creature and Player. GameEngine binds a shell to an actor record with
 * activate and init, updates it each tick and releases it with deactivate. Positions, speeds and
 * accelerations hold pixels shifted left 8. Two words of bits go with each shell: a mask with bit
 * 31 set addresses the attribute word (0x80000001 facing left, 0x80000008 visible), one with bit
 * 30 set the event word (0x48000000 animation ended, 0x40080000 record fields to read again,
 * 0x40100000 hit); the low 30 bits of the mask are the bits.
 */
public abstract class Sprite {
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;
    public static short[] tempRect = new short[4];
    public static short[] tmpRect = new short[4];

    public int posX, posY, velX, velY, accelX, accelY;
    public int state, nextState, nextAnimation, animation, frame, animTicks, timer;
    public int frameSetIndex, tickLimit, kind, layer, mode, hp, slope, linkIndex;
    public int dataIndex = -1;
    public int flags;                                  // Creature's collision result bits
    public int[] counters = new int[11];
    public short[] bounds = new short[4];              // Body box relative to the position
    public short[] boxA = new short[4], boxB = new short[4], boxC = new short[4];
    private int attributes, events;
    private int shell = -1;                            // Shell index while bound, else -1

    public final boolean hasEvent(int mask) {
        return ((mask < 0 ? attributes : events) & mask & 0x3fffffff) != 0;
    }

    public final void setEvent(int mask) {
        if (mask < 0) {
            attributes |= mask & 0x3fffffff;
        } else {
            events |= mask & 0x3fffffff;
        }
    }

    public final void clearEvent(int mask) {
        if (mask < 0) {
            attributes &= ~(mask & 0x3fffffff);
        } else {
            events &= ~(mask & 0x3fffffff);
        }
    }

    public final int facing() {
        return hasEvent(0x80000001) ? -1 : 1;
    }

    // A mirrored sprite moves the other way, so the horizontal speed turns with it.
    public final void turnAround() {
        attributes ^= 1;
        velX = -velX;
    }

    public final boolean isFacing(Sprite s) {
        return (s.posX - posX) * facing() >= 0;
    }

    public final void faceTowards(Sprite s) {
        if (!isFacing(s)) {
            turnAround();
        }
    }

    // Faces s and returns true once s is within 64 pixels.
    public final boolean chase(Sprite s) {
        faceTowards(s);
        return GameEngine.approxDistance((s.posX - posX) >> 8, (s.posY - posY) >> 8) < 64;
    }

    public final int readParam(int field) {
        return GameEngine.actorData[GameEngine.actorOffsets[dataIndex] + (field & 255)];
    }

    // Writes a field of this sprite's record and has the sprite read its fields again.
    public final void post(int field, int value) {
        GameEngine.setActorShort(dataIndex, (short) field, value);
        setEvent(0x40080000);
    }

    /**
     * Box type 1 is the body and type 2 the fire point, relative to the position and mirrored
     * when facing left. An empty box has equal left and right.
     */
    public final short[] computeBoundsAt(int type, short[] out) {
        short[] box = GameEngine.animations[frameSetIndex].getBox(type, animation, frame);
        boolean mirror = hasEvent(0x80000001);
        out[0] = mirror ? (short) -box[2] : box[0];
        out[1] = box[1];
        out[2] = mirror ? (short) -box[0] : box[2];
        out[3] = box[3];
        return out;
    }

    // The same box in world pixels.
    public final short[] computeBounds(int type, short[] out) {
        computeBoundsAt(type, out);
        GameEngine.offsetRect(out, posX >> 8, posY >> 8);
        return out;
    }

    public final boolean canSee(Sprite s) {
        return GameEngine.rectsOverlap(computeBounds(1, tempRect), s.computeBounds(1, tmpRect));
    }

    public static final boolean isFloor(int t) {
        return t == 1 || t == 14 || (t >= 8 && t <= 13);
    }

    public static final boolean isSolid(int t) {
        return isFloor(t) || t == 2;
    }

    // False once the sprite has fallen more than margin pixels below the view.
    public final boolean checkFoothold(int margin) {
        return (posY >> 8) <= GameEngine.viewRect[3] + margin;
    }

    // Pushes the sprite power pixels away from src, or backwards when src is the sprite itself.
    public final void knockback(Sprite src, int power, boolean up) {
        int dir = src == this ? -facing() : (posX < src.posX ? -1 : 1);
        posX += dir * power << 8;
        if (up) {
            posY -= power << 8;
        }
    }

    public void enterState(int s) {
        state = s;
        timer = 0;
    }

    // Starts animation anim at its first frame and takes that frame's motion.
    public void changeState(int anim) {
        animation = anim;
        frame = 0;
        animTicks = 0;
        clearEvent(0x48000000);
        applyMotion();
    }

    // A creature's states are its animations.
    public final void setState(int s) {
        enterState(s);
        changeState(s);
    }

    /**
     * mapOffsets holds two shorts per frame entry, the frame and the ticks it shows. After the
     * last entry the animation-ended event is raised, and the animation starts over when its
     * rowPrimary byte is set, else it stays on the last frame. Each entry's motion is taken when
     * it starts; the speeds then move the sprite every tick.
     */
    public final void updateAnimation() {
        FrameSet set = GameEngine.animations[frameSetIndex];
        int entry = set.rowOffsets[animation] + (frame << 1);
        if (animTicks >= set.mapOffsets[entry + 1]) {
            animTicks = 0;
            if (entry + 2 < set.rowOffsets[animation + 1]) {
                frame++;
                applyMotion();
            } else {
                setEvent(0x48000000);
                if (set.rowPrimary[animation] != 0) {
                    frame = 0;
                    applyMotion();
                }
            }
        }
        posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    /**
     * extraData has five bytes per frame entry: a mask, then velX, velY, accelX and accelY in
     * eighths of a pixel. Mask bits 1, 2, 4 and 8 say which of the four the entry sets; the
     * horizontal ones follow the facing.
     */
    private void applyMotion() {
        FrameSet set = GameEngine.animations[frameSetIndex];
        int e = ((set.rowOffsets[animation] >> 1) + frame) * 5;
        byte mask = set.extraData[e];
        if ((mask & 1) != 0) {
            velX = set.extraData[e + 1] * facing() << 5;
        }
        if ((mask & 2) != 0) {
            velY = set.extraData[e + 2] << 5;
        }
        if ((mask & 4) != 0) {
            accelX = set.extraData[e + 3] * facing() << 5;
        }
        if ((mask & 8) != 0) {
            accelY = set.extraData[e + 4] << 5;
        }
    }

    // Skips n frames; false once the animation has ended.
    public final boolean advanceFrame(int n) {
        frame += n;
        return !hasEvent(0x48000000);
    }

    // Binds the shell to record idx, or to none when idx is -1; a record marked dead is refused.
    public boolean activate(int shell, int idx, boolean terminable) {
        if (idx >= 0 && (GameEngine.actorData[GameEngine.actorOffsets[idx] + 2] & 0x0002) != 0) {
            return false;
        }
        this.shell = shell;
        dataIndex = idx;
        attributes = 0;
        events = 0;
        velX = velY = accelX = accelY = 0;
        counters = new int[11];
        return true;
    }

    /**
     * Record fields: 0 type, 1 layer, 2 flag word, 7 first state, 8 and 9 position, 10 to 13 the
     * rectangle, 14 hit points, 15 linked record, 16 and 17 parameters of the type.
     */
    public void init() {
        mode = readParam(0);
        layer = readParam(1);
        posX = readParam(8) << 8;
        posY = readParam(9) << 8;
        hp = readParam(14);
        linkIndex = readParam(15);
        frameSetIndex = GameEngine.frameSetIds[mode];
        setState(readParam(7));
        setEvent(0x80000008);
        setEvent(0x40080000);
    }

    // Binds a shell to no record, as an actor of the given type in state anim.
    public static final Sprite spawn(int type, int anim, int x, int y, boolean mirror, int layer) {
        Sprite s = GameEngine.activateActor(-1, true);
        s.mode = type;
        s.layer = layer;
        s.posX = x;
        s.posY = y;
        s.frameSetIndex = GameEngine.frameSetIds[type];
        if (mirror) {
            s.turnAround();
        }
        s.setState(anim);
        s.setEvent(0x80000008);
        s.setEvent(0x40080000);
        return s;
    }

    // Consent to be released: every shell but the player's.
    public boolean deactivate() {
        return this != GameEngine.player;
    }

    /**
     * Ends the sprite: its shell goes back to the pool and, unless keepRecord, its record is
     * marked dead (bit 0x0002 of the flag word) so it is not bound again; a record that also has
     * bit 0x0010 loses the mark once it is out of view. A second call in the same tick does
     * nothing.
     */
    public final void deactivate(boolean keepRecord) {
        if (shell < 0) {
            return;
        }
        if (!keepRecord && dataIndex >= 0) {
            GameEngine.actorData[GameEngine.actorOffsets[dataIndex] + 2] |= 0x0002;
        }
        GameEngine.deactivateActor(shell);
        onDeactivated();
    }

    public void onDeactivated() {
        shell = -1;
    }

    // A record-less actor that left the view, or any actor below the map, is released.
    public final void settle() {
        if ((dataIndex < 0 && !GameEngine.rectsOverlap(GameEngine.viewRect, computeBounds(1, tempRect)))
                || (posY >> 8) > TileMap.mapPixelHeight) {
            deactivate(false);
        }
    }

    public void preUpdate() {
        computeBoundsAt(1, bounds);
    }

    public void update() {
        animTicks++;
        updateAnimation();
    }

    // Shows effect n of AnimTable.altSpriteTable, counted from 1, at the sprite.
    public final void setEffect(int n) {
        Session.spawnEffect(AnimTable.altSpriteTable[n - 1], posX >> 8, posY >> 8, hasEvent(0x80000001));
    }

    public void render(Graphics g) {
        GameEngine.animations[frameSetIndex].drawFrame(g, animation, frame, (posX >> 8) - GameEngine.cameraX,
                (posY >> 8) - GameEngine.cameraY, hasEvent(0x80000001));
    }
}
