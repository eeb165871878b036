/*
 * A Sprite that either steps through a sequence of parts frame by frame or draws one static frame.
 * setSequence and setStaticFrame switch between the two modes, and paint draws whichever one is
 * active at x, y. Frames advance only when a caller calls nextFrame, which wraps to the start or
 * holds on the last frame depending on looping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Sprite {

    /**
     * True only after setSequence; setStaticFrame clears it, and paint uses this flag to choose
     * between the part sequence and the static frame.
     */
    private boolean playing = false;
    /**
     * -1 means no sequence, and nextFrame, getFrameCount and isLastFrame then behave as they do
     * for a static frame.
     */
    private int sequence = -1;
    private int staticFrame = -1;

    public int frameIndex = 0;
    public boolean mirrored = false;
    public boolean looping = true;

    public AnimatedSprite() {
    }

    public AnimatedSprite(int sequence) {
        setSequence(sequence);
    }

    /**
     * Looks up the sequence id at index anim of the given table, then starts it from frame 0.
     */
    public final void setAnimation(int table, int anim) {
        setSequence(ResourceManager.getTableValue(table, anim));
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
        this.staticFrame = -1;
        // Resetting the index keeps a new sequence from starting at an index left over from an
        // older, longer one.
        this.frameIndex = 0;
        this.playing = true;
    }

    public final void setStaticFrame(int frame) {
        this.staticFrame = frame;
        // Clearing sequence stops nextFrame from advancing and makes getFrameCount report 1.
        this.sequence = -1;
        this.playing = false;
    }

    public void paint(Graphics g) throws BattleException {
        if (visible == false) {
            return;
        }

        if (playing) {
            if (sequence != -1) {
                ResourceManager.drawParts(g, ResourceManager.getPartParts(sequence, frameIndex), mirrored, x, y);
            }
        } else {
            ResourceManager.drawImageMode(g, staticFrame, x, y, mirrored);
        }
    }

    public final void nextFrame() {
        if (!playing || sequence == -1) {
            return;
        }

        // With 4 parts and looping set, frameIndex goes 3, 4, then 0. Without looping it is
        // stepped back to 3 and stays there, so isLastFrame keeps returning true.
        frameIndex++;
        if (frameIndex >= ResourceManager.getPartCount(sequence)) {
            if (looping) {
                frameIndex = 0;
            } else {
                frameIndex--;
            }
        }
    }

    public final int getFrameCount() {
        if (playing && sequence != -1) {
            return ResourceManager.getPartCount(sequence);
        }
        return 1;
    }

    public final boolean isLastFrame() {
        if (!playing || sequence == -1) {
            return true;
        }
        return frameIndex == (ResourceManager.getPartCount(sequence) - 1);
    }

    /**
     * Bits 10 to 19 of each part hold a signed 10-bit x offset; 1000 becomes -24. Bits 20 to 31
     * give the frame whose width is added as its extent. Needs a sequence to be set.
     */
    public final int getWidth() {
        // Starting at 0 means an empty frame, or parts that all end left of the origin, yields
        // width 0.
        int width = 0;
        int frameData[] = ResourceManager.getPartParts(sequence, frameIndex);
        for (int i = 0; i < frameData.length; i++) {
            int part = frameData[i];
            short dx = (short) (part >> 10 & 1023);
            if (dx > 511) {
                dx = (short) (dx - 1024);
            }
            int right = dx + ResourceManager.getFrameWidth((short) (part >> 20 & 4095));
            if (right > width) {
                width = right;
            }
        }
        return width;
    }
}
