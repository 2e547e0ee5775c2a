/*
 * Models a moving sprite with float position and velocity, driven by an action byte. setAction
 * decides whether the sprite moves and in which direction. update accelerates velocity toward
 * maxSpeed along that direction and damps the other axes, and move adds velocity to position.
 * oscillate bobs fz along a half cosine. Speed and frame come from an XmlParser template. The
 * sprite is serialized as packet type 51.
 */
package com.teltezo.io;

import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.io.IOException;

public class Mover extends BaseSprite implements Packet, Cloneable {


    private boolean sendId = true;
    protected int spriteId;
    private boolean moving;
    protected byte action;
    protected int frame = 3;
    private int delay;
    private float maxSpeed = 100.0f;
    private float baseSpeed;
    protected float accelRate = 0.02f;
    protected float drag = 0.0f;
    protected float weight = 0.0f;
    private double phase = 1.0f;
    protected boolean flying = false;
    public byte direction;
    public float fx, fy, fz, vx, vy;


    public Mover(int templateId, int index) {
        super(templateId);
        spriteId = index;
        // With no template, baseSpeed and delay stay 0, so maxSpeed and frame become 0 below.
        if (templateId > 0) {
            Attributes a = XmlParser.getById(templateId);
            delay = a.getInt("delay");
            flying = a.getBoolean("flying");
            baseSpeed = a.getFloat("speed", 100.0f);
            weight = a.getFloat("weight", 100.0f);
        }
        frame = delay;
        maxSpeed = baseSpeed;
    }


    public final byte typeId() {
        return 51;
    }


    public final void disableSendId(boolean disable) {
        sendId = !disable;
    }


    public final Integer getSpriteId() {
        return new Integer(spriteId);
    }


    public final byte getAction() {
        return action;
    }


    public final boolean isMoving() {
        return moving;
    }


    public final void setAction(byte action) {
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 4:
                moving = true;
                direction = action;
                break;
            case 6:
                // Stopping takes effect only if the previous action was not a direction or another
                // 6. After action 2, for example, the sprite keeps moving.
                if (!((this.action == 6) || (this.action == 1) || (this.action == 2) || (this.action == 3) || (this.action == 4))) {
                    moving = false;
                }
                break;
            case 7:
                break;
            // Action 8 starts movement but keeps the previous direction.
            case 8:
                moving = true;
                break;
            default:
                moving = false;
        }
        this.action = action;
    }


    public final void readFrom(PacketReader in) throws IOException {
        setAction(in.readByte());
        // Position bytes are decoded with toUnsigned, which mirrors the byte cast in writeTo.
        fx = toUnsigned(in.readByte());
        fy = toUnsigned(in.readByte());
    }


    public final void writeTo(PacketWriter out) throws IOException {
        // readFrom reads no id, while writeTo prepends a short id unless disableSendId(true) was
        // called.
        if (sendId) {
            out.writeShort(spriteId);
        }
        out.writeByte(action);
        // The float is cast to a byte, so 246.0 is sent as -10, which toUnsigned restores to 246.
        out.writeByte((byte)fx);
        out.writeByte((byte)fy);
    }


    private static float toUnsigned(byte b) {
        // Only bytes below -8 wrap: -10 becomes 246, but -8 through -1 stay negative.
        if (b < -8) {
            return 256 + b;
        }
        return b;
    }


    public final void move() {
        fx += vx;
        fy += vy;
    }


    // Directions 1 and 2 move along y (negative, positive), 3 and 4 along x.
    public final void setVelocityFromAction() {
        switch (action) {
            case 0x1:
                vx = 0.0f;
                vy = -maxSpeed;
                break;
            case 0x2:
                vx = 0.0f;
                vy = maxSpeed;
                break;
            case 0x3:
                vx = -maxSpeed;
                vy = 0.0f;
                break;
            case 0x4:
                vx = maxSpeed;
                vy = 0.0f;
                break;
        }
    }


    public final void update() {
        switch (action) {
            case 5:
                // Action 5 is not a direction code, so decelerate damps both axes toward zero.
                decelerate(action);
                break;
            case 6:
                if (!moving) {
                    decelerate(action);
                }
                break;
            case 8:
                // Resets the bob phase once the previous cycle has finished, which restarts
                // oscillate.
                if (phase > 1.0) {
                    phase = 0.0;
                }
                break;
        }
        if (moving) {
            switch (direction) {
                case 1:
                    // Each call adds one step of maxSpeed*accelRate: with 100 and 0.02, vy falls
                    // by 2 per update and reaches -100 after 50 calls. A final step can overshoot
                    // slightly, and the next call clamps it.
                    if (vy > -maxSpeed) {
                        vy -= maxSpeed * accelRate;
                    } else {
                        vy = -maxSpeed;
                    }
                    // Damps the other axis, and any velocity against the held direction, while
                    // this axis accelerates.
                    decelerate(direction);
                    break;
                case 2:
                    if (vy < maxSpeed) {
                        vy += maxSpeed * accelRate;
                    } else {
                        vy = maxSpeed;
                    }
                    decelerate(direction);
                    break;
                case 4:
                    if (vx < maxSpeed) {
                        vx += maxSpeed * accelRate;
                    } else {
                        vx = maxSpeed;
                    }
                    decelerate(direction);
                    break;
                case 3:
                    if (vx > -maxSpeed) {
                        vx -= maxSpeed * accelRate;
                    } else {
                        vx = -maxSpeed;
                    }
                    decelerate(direction);
            }
        }
    }


    public final void oscillate() {
        // Skipped only for flying movers heavier than 90.
        if (!flying || !(weight > 90.0f)) {
            if (phase <= 1.0f) {
                // Over phase 0 to 1 in steps of 0.02, fz gains 2cos(phase*pi), first rising and
                // then falling back. After that, fz is snapped to 0.
                fz = (float) (fz + Math.cos(phase * Math.PI) * 2.0);
                phase += 0.02;
            } else if (fz != 0.0f) {
                fz = 0.0f;
            }
        }
    }


    public final void decelerate(byte direction) {
        // Each axis moves one step toward zero unless it already moves in the given direction, and
        // it is clamped so it never crosses zero.
        if (vy < 0.0f && direction != 1) {
            vy += maxSpeed * accelRate;
            if (vy > 0.0f) {
                vy = 0.0f;
            }
        }
        if (vy > 0.0f && direction != 2) {
            vy -= maxSpeed * accelRate;
            if (vy < 0.0f) {
                vy = 0.0f;
            }
        }
        if (vx < 0.0f && direction != 3) {
            vx += maxSpeed * accelRate;
            if (vx > 0.0f) {
                vx = 0.0f;
            }
        }
        if (vx > 0.0f && direction != 4) {
            vx -= maxSpeed * accelRate;
            if (vx < 0.0f) {
                vx = 0.0f;
            }
        }
    }


    /**
     * Sets full speed the opposite way and returns the opposite code. Any other input returns 5
     * and leaves velocity unchanged.
     */
    public final byte reverse(byte direction) {
        switch (direction) {
            case 1:
                vy = maxSpeed;
                return 2;
            case 2:
                vy = -maxSpeed;
                return 1;
            case 4:
                vx = -maxSpeed;
                return 3;
            case 3:
                vx = maxSpeed;
                return 4;
        }
        return 5;
    }


    public final void endAction() {
        vx = 0.0f;
        vy = 0.0f;
    }


    public final float getAccelRate() {
        return accelRate;
    }


    public final void setAccelRate(float accelRate) {
        // A rate of 0 is replaced by 0.1. Flying movers ignore both setters.
        if (accelRate == 0.0f) {
            accelRate = 0.1f;
        }
        if (!flying) {
            this.accelRate = accelRate;
            recomputeFrame();
        }
    }


    public final float getDrag() {
        return drag;
    }


    public final void setDrag(float drag) {
        if (!flying) {
            this.drag = drag;
            // Heavier sprites lose more speed: baseSpeed 100, drag 0.5 and weight 100 give a
            // maxSpeed of 50.
            maxSpeed = baseSpeed - drag * weight;
            recomputeFrame();
        }
    }


    private void recomputeFrame() {
        int c = 0;
        int dd = 0;
        if (accelRate < 0.1) {
            c = -1;
        }
        if (drag > 0.5) {
            dd = 1;
        }
        // Example: delay 4, accelRate 0.05 and drag 0.6 give 4 + 1 - 1 = 4.
        frame = delay + dd + c;
    }


    public void setPosition(int x, int y) {
        fx = x;
        fy = y;
    }


    public final void setPositionFromBytes(byte b0, byte b1) {
        // Sets the inherited integer x and y as well, then the float position through the
        // overridable setPosition.
        x = (int)toUnsigned(b0);
        y = (int)toUnsigned(b1);
        setPosition(x, y);
    }


    public void setPosition3d(int x, int y, int z) {
        fx = x;
        fy = y;
        fz = z;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("ACTION: ");
        buf.append("id=").append(spriteId);
        buf.append(" action=").append(action);
        buf.append(" direction=").append(direction);
        buf.append(" speed=").append(maxSpeed);
        buf.append(" fx=").append(fx);
        buf.append(" fy=").append(fy);
        return buf.toString();
    }
}
