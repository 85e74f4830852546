/*
 * Plays frame animations stored in an AnimationModel, which this class reads as the body of an
 * AbstractResource record. frameSet picks an animation slot. slotOffsets holds two bytes per slot,
 * a speed multiplier and a loop mode, and slotFrames lists each slot's frame numbers. Each
 * nextFrame call adds a tick to frameTime, and setFrame moves to a new frame only once the ticks
 * reach that frame's duration times the slot speed. setText and setCharacters lay out text whose
 * characters index into a charset. Drawing hands the slot, frame and mirror to the model.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AnimatedSprite extends AbstractResource {
    public int textX;
    public int textY;
    public int frameSet;
    /**
     * Ticks counted since the last frame change; setFrame and setAnimIndex reset it.
     */
    private int frameTime = 0;
    public boolean stopped;
    /**
     * Completed passes through the current slot, compared with the slot's loop mode by nextFrame
     * and isEnd.
     */
    public int loopCount;
    public AnimationModel animData;
    private int mirror;
    private int frameIndex;
    private String charset;
    private int charCounter;
    private short[] charIndices;
    private int originX;
    private int originY;

    // 私有构造函数，供 create 和 copyTo 使用
    private AnimatedSprite() {
        super();
    }

    public AnimatedSprite(DataInputStream dataInputStream, boolean load) throws IOException {
        super(dataInputStream, load);
    }

    public AnimatedSprite(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    /**
     * 创建 AnimatedSprite 实例的工厂方法
     */
    public static AnimatedSprite create(String name) {
        // A sprite made here is never loaded, so isNew stays true and nextFrame and setAnimIndex
        // do nothing on it until a loaded sprite's state is copied into it.
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.id = name;
        sprite.animData = new AnimationModel(sprite);
        return sprite;
    }

    static short[] getCharIndices(AnimatedSprite sprite) {
        return sprite.charIndices;
    }

    /**
     * Switches only when the ticks spent reach the target frame's duration (boxOffsets at twice
     * its frame number plus one) times the slot speed. With duration 3 and speed 2 the change
     * comes on the sixth tick; before that the current frame stays. Errors are logged together
     * with the slot state and are not thrown.
     */
    private void setFrame(int frameIndex) {
        try {
            int frameNum = this.animData.slotFrames[this.frameSet][frameIndex + 0] & 0xFF;
            int currentTime = this.frameTime;
            byte speed = this.animData.slotOffsets[this.frameSet << 1];
            if (currentTime >= this.animData.boxOffsets[(frameNum << 1) + 1] * speed) {
                this.frameIndex = frameIndex;
                this.frameTime = 0;
            }
        } catch (Exception exception) {
            Console.error(new StringBuffer().append(this.id).append(" setFrame ").append(frameIndex).append(",").append(this.frameSet).append(",").append(this.animData).append(",").append((this.animData != null) ? (new StringBuffer()).append(this.animData.slotOffsets).append(",").toString() : ",").append((this.animData != null) ? (new StringBuffer()).append(this.animData.slotFrames).append(",").toString() : ",").toString(), exception);
        }
    }

    @Override
    public final int getMagic() {
        // load compares this with the first int of a validated stream.
        return 1095650644;
    }

    @Override
    public final AbstractResource copyTo(AbstractResource target, boolean isDeep) {
        AnimatedSprite animatedSprite = (AnimatedSprite) target;
        if (animatedSprite == null)
            animatedSprite = new AnimatedSprite();
        super.copyTo(animatedSprite, isDeep);
        animatedSprite.textX = this.textX;
        animatedSprite.textY = this.textY;
        animatedSprite.mirror = this.mirror;
        if (isDeep) {
            AnimationModel model = new AnimationModel(animatedSprite);
            animatedSprite.animData = this.animData.copyTo(model);
        } else {
            animatedSprite.animData = this.animData;
        }
        animatedSprite.charset = this.charset;
        animatedSprite.charCounter = this.charCounter;
        animatedSprite.frameSet = this.frameSet;
        return animatedSprite;
    }

    public final void setMirror(int mirror) {
        this.mirror = mirror;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Acts only while ImageRenderer.smoothing is on and frames exist. With isListen, each frame is
     * deep-copied, the copies get the alpha and replace the array, and the original images stay
     * unchanged even where a shallow copyTo shares them. Otherwise the alpha is set on the current
     * frames in place. Null frames stay null.
     */
    public final void setSpeedAll(int speed, boolean isListen) {
        if (ImageRenderer.smoothing && this.animData != null && this.animData.frames != null) {
            if (isListen) {
                BaseImage[] sourceFrames = this.animData.frames;
                BaseImage[] targetFrames = new BaseImage[sourceFrames.length];
                int length = sourceFrames.length;

                for (int i = 0; i < length; i++) {
                    if (sourceFrames[i] != null) {
                        targetFrames[i] = (BaseImage) sourceFrames[i].copyTo((AbstractResource) null, true);
                        targetFrames[i].setAlpha(speed);
                    }
                }

                this.setSubAnimations(targetFrames);
            } else {
                int length2 = this.animData.frames.length;

                for (int i = 0; i < length2; i++) {
                    if (this.animData.frames[i] != null) {
                        this.animData.frames[i].setAlpha(speed);
                    }
                }
            }
        }
    }

    /**
     * Undoes setSpeedAll: every frame shows its image as decoded again.
     */
    public final void clearTint() {
        if (this.animData != null && this.animData.frames != null) {
            for (int i = 0; i < this.animData.frames.length; i++) {
                if (this.animData.frames[i] != null) {
                    this.animData.frames[i].reset();
                }
            }
        }
    }

    public final void draw(Graphics g) {
        this.drawAt(g, this.textX, this.textY);
    }

    public final void drawAt(Graphics graphics, int x, int y) {
        this.animData.draw(graphics, x, y, this.mirror, this.frameSet, this.frameIndex);
    }

    @Override
    protected final void readBody(DataInputStream dataInputStream) throws IOException {
        if (this.animData == null) {
            this.animData = new AnimationModel(this);
        }

        this.animData.read(dataInputStream);
        this.frameIndex = 0;
        this.loopCount = 0;
    }

    public final void setText(String text, int height) {
        // text must have exactly one character per entry of partIds, or IllegalArgumentException
        // is thrown; it becomes the charset that setCharacters looks characters up in.
        if (text.length() != this.animData.partIds.length) {
            throw new IllegalArgumentException((new StringBuffer()).append(text).append(".lenght != ").append(this.animData.partIds.length).toString());
        } else {
            this.charset = text;
            this.charCounter = 7;
        }
    }

    public final void setSubAnimations(BaseImage[] animations) {
        this.animData.frames = animations;
    }

    @Override
    public final int getEndMagic() {
        // load compares this with the int that follows the body.
        return 1095061060;
    }

    /**
     * Ignored while isNew. A valid index restarts the slot at frame 0 with no loops and no ticks;
     * an index outside slotOffsets throws IndexOutOfBoundsException.
     */
    public final void setAnimIndex(int animationIndex) {
        if (!this.isNew()) {
            if (animationIndex >= 0 && animationIndex < this.animData.slotOffsets.length) {
                this.frameSet = animationIndex;
                this.frameIndex = 0;
                this.loopCount = 0;
                this.frameTime = 0;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * Requires setText first, because charset is read here. Each position gets the charset index
     * of the matching character: -1 for a character missing from charset, and -1 for positions
     * past the end of the string.
     */
    public final void setCharacters(String string) {
        this.charIndices = new short[this.animData.partIds.length];
        int string_lenght = string.length();
        int charIndices_lenght = this.charIndices.length;

        int charIndecie, estimatedWidth, i;
        for (i = 0; i < charIndices_lenght; ++i) {
            if (i < string_lenght) {
                charIndecie = this.charset.indexOf(string.charAt(i));
                this.charIndices[i] = (short) charIndecie;
            } else {
                this.charIndices[i] = -1;
            }
        }

        estimatedWidth = this.animData.frames[0].getWidth();
        // Computed as ((charCounter*w/len - w*strLen/len) >> 1) + originX, with w the first
        // frame's width. With w 80, a 10-character charset, charCounter 7 and a 3-character
        // string, (56 - 24) >> 1 gives 16, so textX is originX + 16.
        this.textX =
                (charCounter * estimatedWidth / this.charset.length() - (estimatedWidth * string.length() / this.charset.length()) >> 1) + this.originX;
        this.textY = this.originY;
    }

    public final int getMirror() {
        return this.mirror;
    }

    public final int getWidth() {
        return this.animData.height - this.animData.width;
    }

    public final int getHeight() {
        return this.animData.originY - this.animData.originX;
    }

    public final void nextFrame() {
        // Does nothing while isNew or stopped.
        if (!this.isNew() && !this.stopped) {
            try {
                this.frameTime++;
                int i = this.frameIndex;
                int i1 = (this.frameSet << 1) + 1;
                byte[] offsets = this.animData.slotOffsets;
                // The loop-mode index and frameSet are both clamped to the last available entry,
                // and the clamped frameSet is stored back.
                if (i1 >= offsets.length) {
                    i1 = offsets.length - 1;
                }

                byte b = this.animData.slotOffsets[i1];
                byte[][] bytes = this.animData.slotFrames;
                if (this.frameSet >= bytes.length) {
                    this.frameSet = bytes.length - 1;
                }

                // Mode -1 loops forever, 0 keeps requesting frame 0, and a positive mode allows
                // that many passes.
                if (b == -1) {
                    this.setFrame((i + 1) % this.animData.slotFrames[this.frameSet].length);
                } else if (b == 0) {
                    this.setFrame(0);
                } else if (this.loopCount < b) {
                    int temp = (i + 1) % this.animData.slotFrames[this.frameSet].length;
                    // A pass counts only when the next step wraps to index 0 and that frame's wait
                    // has elapsed; once loopCount reaches the mode, the sprite stays on its last
                    // frame. With mode 1 over 3 frames, the wrap after index 2 raises loopCount to
                    // 1, so no move to 0 follows and isEnd turns true.
                    if (temp == 0) {
                        int frameNum = this.animData.slotFrames[this.frameSet][temp] & 0xFF;
                        if (this.frameTime >= this.animData.boxOffsets[(frameNum << 1) + 1] * this.animData.slotOffsets[this.frameSet << 1]) {
                            this.loopCount++;
                        }
                    }

                    if (this.loopCount < b) {
                        this.setFrame(temp);
                    }
                }
            } catch (Exception exception) {
                Console.error(new StringBuffer().append(id).append(" nextFrame ").append(this.frameIndex).append(",").append(this.frameSet).append(",").append(this.animData).append(",").append((this.animData != null) ? (new StringBuffer()).append(this.animData.slotOffsets).append(",").toString() : ",").append((this.animData != null) ? (new StringBuffer()).append(this.animData.slotFrames).append(",").toString() : ",").toString(), exception);
            }
        }
    }

    /**
     * Mode 0 reports the end at once, since a loopCount of 0 already meets it; mode -1 never ends.
     */
    public final boolean isEnd() {
        return this.animData.slotOffsets[(this.frameSet << 1) + 1] != -1 && this.loopCount >= this.animData.slotOffsets[(this.frameSet << 1) + 1];
    }
}
