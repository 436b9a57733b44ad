/*
 * Plays one animation sequence of a Sprite2 frame set at a position. playSequence picks the
 * sequence and the repeat count, update advances frames according to each frame's duration, and
 * draw passes the current frame and the flag bits to the frame set. isSequenceDone lets callers
 * wait for a sequence to end, and the bounds methods turn the current frame's part rectangles into
 * screen or 8.8 fixed-point coordinates.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{

    /**
     * frameSet stays null here, so playSequence, draw and update do nothing for a sprite built
     * this way.
     */
    Sprite()
    {
        finished = true;
        extra = null;
        paused = false;
        reset();
    }

    Sprite(Sprite2 spriteSet, int startX, int startY)
    {
        this(spriteSet, startX, startY, 0);
    }

    Sprite(Sprite2 spriteSet, int startX, int startY, int spriteType)
    {
        finished = true;
        extra = null;
        paused = false;
        reset();
        x = startX;
        y = startY;
        frameSet = spriteSet;
        type = spriteType;
    }

    final void allocExtra(int length)
    {
        extra = new int[length];
    }

    /**
     * sequence -1 marks no sequence: drawAt and update skip it, and isSequenceDone reports true.
     */
    private void reset()
    {
        x = 0;
        y = 0;
        sequence = -1;
        frameIndex = 0;
        frameSet = null;
        flags = 0;
        frameTick = 0;
        repeatCount = 0;
        finished = true;
    }

    final void setFlags(int mask)
    {
        flags |= mask;
    }

    final void clearFlags(int mask)
    {
        flags &= ~mask;
    }

    final boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    final void setOffset(int newOffsetX, int newOffsetY)
    {
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    final void snapToOffset()
    {
        x = offsetX >> 8;
        y = offsetY >> 8;
    }

    final void loopSequence(int seq)
    {
        playSequence(seq, -1, false);
    }

    final void setSequence(int seq, int repeat)
    {
        playSequence(seq, repeat, false);
    }

    /**
     * repeat 1 sets repeatCount 0 and plays the sequence once, 3 plays it three times, and -1
     * loops it forever. A sequence outside -1 to getSequenceCount() - 1 becomes 0. Only a new
     * sequence or reset true restarts at frame 0; otherwise the current frame is kept, but repeat
     * and finished are still reset.
     */
    final void playSequence(int seq, int repeat, boolean reset)
    {
        if(frameSet == null)
            return;
        boolean invalid = seq < -1 || seq >= frameSet.getSequenceCount();
        if(invalid)
            seq = 0;
        if(seq != sequence || reset)
        {
            sequence = seq;
            frameIndex = 0;
            frameTick = 0;
        }
        repeatCount = repeat - 1;
        finished = false;
    }

    final void setRepeat(int repeat)
    {
        repeatCount = repeat - 1;
    }

    /**
     * Wraps modulo the sequence's frame count and leaves frameTick unchanged. It needs a sequence
     * with at least one frame.
     */
    final void advanceFrames(int n)
    {
        frameIndex = (frameIndex + n) % frameSet.getFrameCount(sequence);
    }

    /**
     * A looping sequence (repeatCount below zero) is never done. A finite one is done once update
     * has reached its last frame.
     */
    final boolean isSequenceDone()
    {
        if(sequence < 0)
            return true;
        if(repeatCount < 0)
            return false;
        return finished;
    }

    final void draw(Graphics g)
    {
        drawAt(g, 0, 0);
    }

    /**
     * Flags 0x800000 and 0x80000000 hide the sprite. offX and offY are subtracted from the
     * position.
     */
    final void drawAt(Graphics g, int offX, int offY)
    {
        if(frameSet == null || sequence == -1 || hasFlag(0x800000) || hasFlag(0x80000000))
            return;
        if(!finished)
            frameSet.draw(g, sequence, frameIndex, x - offX, y - offY, flags);
        else
        if(frameIndex >= 0)
            frameSet.draw(g, sequence, frameIndex, x - offX, y - offY, flags);
    }

    /**
     * Shows each frame for getFrameDuration calls: with duration 3 the frame changes on the third
     * call, and a duration of 0 or 1 changes it on every call. At the end, a nonzero repeatCount
     * wraps to frame 0 and counts down only when positive, while zero holds the last frame and
     * sets finished. Type-2 sprites freeze once BattleScene.stageDone is set.
     */
    final void update()
    {
        if(frameSet == null || sequence == -1 || GameScreen.inputLocked || hasFlag(0x20000000) || hasFlag(0x80000000))
            return;
        if(type == 2 && BattleScene.stageDone)
            return;
        if(finished)
            return;
        int duration = frameSet.getFrameDuration(sequence, frameIndex);
        frameTick++;
        if(duration > frameTick)
            return;
        frameTick = 0;
        frameIndex++;
        if(frameIndex >= frameSet.getFrameCount(sequence))
        {
            if(repeatCount != 0)
            {
                frameIndex = 0;
                frameTick = 0;
                if(repeatCount > 0)
                {
                    repeatCount--;
                }
            } else
            {
                frameIndex = frameSet.getFrameCount(sequence) - 1;
                finished = true;
            }
        }
    }

    final void setExtra(int index, int value)
    {
        extra[index] = value;
    }

    final void getBounds(int out[], int part)
    {
        getBoundsAt(out, part, x, y);
    }

    final int[][] getAllBounds()
    {
        int frameId = getFrameId();
        int count = frameSet.getPartCount(frameId);
        int r[][] = new int[count][4];
        for(int i = 0; i < count; i++)
            getBounds(r[i], i);

        return r;
    }

    /**
     * Adds the given position and the current frame's offset to the part rectangle. Only out[0]
     * and out[1] are shifted.
     */
    final void getBoundsAt(int out[], int part, int dx, int dy)
    {
        frameSet.getPartRect(sequence, frameIndex, part, out, flags);
        out[0] += dx + getFrameOffsetX();
        out[1] += dy + getFrameOffsetY();
    }

    final void getRect(int out[])
    {
        frameSet.getFrameRect(out, sequence, frameIndex, x, y, flags);
    }

    final void getScaledBounds(int out[], int part)
    {
        getScaledBoundsAt(out, part, offsetX, offsetY);
    }

    /**
     * All four values are scaled to 8.8 fixed point first. Then dx and dy, already fixed point,
     * and the scaled frame offset are added.
     */
    private void getScaledBoundsAt(int out[], int part, int dx, int dy)
    {
        frameSet.getPartRect(sequence, frameIndex, part, out, flags);
        for(int i = 0; i < 4; i++)
            out[i] <<= 8;

        out[0] += dx + (getFrameOffsetX() << 8);
        out[1] += dy + (getFrameOffsetY() << 8);
    }

    private int getFrameOffsetX()
    {
        return frameSet.getOffsetX(sequence, frameIndex);
    }

    private int getFrameOffsetY()
    {
        return frameSet.getOffsetY(sequence, frameIndex);
    }

    final int getFrameId()
    {
        return frameSet.getFrameId(sequence, frameIndex);
    }

    final int getWidth()
    {
        return frameSet.getFrameWidth(getFrameId());
    }

    final int getHeight()
    {
        return frameSet.getFrameHeight(getFrameId());
    }

    final int getFrameCountInSet()
    {
        return frameSet.getFrameSetLength(getFrameId());
    }

    final int getCurrentFrameSetId()
    {
        return frameSet.getFrameSetId(getFrameId());
    }

    /**
     * Type 3 needs extra allocated with at least six entries; entries 2 to 5 are returned scaled
     * to 8.8. Any other type gets zeros.
     */
    final void getExtraRect(int out[])
    {
        if(type == 3)
        {
            out[0] = extra[2] << 8;
            out[1] = extra[3] << 8;
            out[2] = extra[4] << 8;
            out[3] = extra[5] << 8;
        } else
        {
            for(int i = 0; i < 4; i++)
                out[i] = 0;

        }
    }

    /**
     * A negative x gives 2 and a positive x gives 3, whatever y is. With x zero, a positive y
     * gives 1 and a negative y gives 0, and with both zero moveDir keeps its old value. For
     * example, (0, -5) gives 0 and (-1, 0) gives 2.
     */
    final void setTarget(int tx, int ty)
    {
        targetX = tx;
        targetY = ty;
        if(targetX < 0 && targetY < 0 || targetX < 0 && targetY > 0)
            moveDir = 2;
        else
        if(targetX > 0 && targetY < 0 || targetX > 0 && targetY > 0)
            moveDir = 3;
        else
        if(targetY > 0)
            moveDir = 1;
        else
        if(targetY < 0)
            moveDir = 0;
        else
        if(targetX < 0)
            moveDir = 2;
        else
        if(targetX > 0)
            moveDir = 3;
    }

    final void setPalette(int paletteIndex)
    {
        frameSet.setPalette(paletteIndex);
    }

    int x;
    int y;
    /**
     * Position in 8.8 fixed point; snapToOffset copies its integer part into x and y.
     */
    int offsetX;
    int offsetY;
    int flags;
    /**
     * Loops left after the current one; a negative value means endless looping.
     */
    int repeatCount;
    Sprite2 frameSet;
    int sequence;
    int frameIndex;
    int frameTick;
    boolean finished;
    int type;
    int extra[];
    int targetX;
    int targetY;
    int moveDir;
    boolean paused;
    int counter;
}
