/*
 * Drives an enemy actor that moves in MathUtil fixed-point units, walks a list of packed waypoints
 * back and forth, heads for the player when seesPlayer succeeds with a 65-pixel margin, and moves
 * by tile and player-zone rules when a shielded or invincible player is within the 120 margin.
 * Each update runs the logic of the current mode, then advance applies velocity and the animation,
 * then checkTrigger resolves contact with the player. steerToward and moveDirection write the
 * velocity and blend fields that advance consumes over six ticks, and advance rebuilds the
 * bounding box that the perception and tile probes read. enterState and leaveState prepare and
 * clear per-mode fields such as speed, block bits and animation. When no waypoint has a clear
 * path, mode 6 follows walls toward the current waypoint until one does.
 */
package com.mellebex.javame.mtm2;

/**
 * Animations are picked by index 0 to 5, so GameConfig.animationIds needs at least six entries,
 * and pts needs at least one packed point.
 */
public final class PathFollower extends ActorBase {
    /**
     * Waypoints as read by unpackX and unpackY; nextPoint walks them forward, then backward.
     */
    private int[] points;
    /**
     * Position in MathUtil's fixed form. advance recomputes curX and curY from posX and posY every
     * tick, so these two fields are the real source of position.
     */
    private long posX;
    private long posY;
    /**
     * Per-tick velocity added to posX and posY in advance. While easing is set, advance rebuilds
     * it each tick from prevVel plus deltaVel times a weight.
     */
    private long velX;
    private long velY;
    /**
     * Magnitude used by steerToward and moveDirection: set to toFixed(4) on entering modes 0 and
     * 6, and to toFixed(5) on entering modes 2 and 3.
     */
    private long speed;
    /**
     * Velocity captured just before the latest steer or move; the starting point of the blend.
     */
    private long prevVelX;
    private long prevVelY;
    /**
     * New velocity minus prevVel; advance adds this scaled by the current easeSteps weight.
     */
    private long deltaVelX;
    private long deltaVelY;
    /**
     * True while advance is stepping through easeSteps; mode 2 does not re-aim at the player while
     * it is set.
     */
    private boolean easing;
    /**
     * Set only by a snapping steerToward. When that blend ends, advance re-aims once, without
     * easing, toward targetX and targetY from the position then reached.
     */
    private boolean retarget;
    /**
     * Next easeSteps index, 0 to 5; reset to 0 whenever a blend starts.
     */
    private byte stepIndex;
    // Easing weights applied over six ticks when the velocity changes.
    private long[] easeSteps;
    /**
     * Pixel bounding box rebuilt in advance: centred on curX, with curY as the bottom edge and the
     * height extending upward.
     */
    private short boundLeft;
    private short boundTop;
    private short boundRight;
    private short boundBottom;
    /**
     * Directions, as moveDirection bits, that modes 3 and 6 have marked as not to be tried;
     * setMoveFlags drops the bits of the axis not being moved along.
     */
    private byte blockFlags;
    /**
     * Direction bit from the latest moveDirection call, 0 when stopped.
     */
    private byte moveFlags;
    /**
     * Side on which the last wall was met; modes 3 and 6 turn back toward that side once it opens.
     */
    private byte lastDir;
    /**
     * Used by mode 6 only: a side to watch. Once a wall appears on that side, it becomes lastDir.
     */
    private byte pendingDir;
    /**
     * Ticks spent in mode 1; reset on entry, and mode 0 is requested when it reaches 20.
     */
    private byte idleTicks;
    private byte pointIndex;
    /**
     * Either +1 or -1: the direction in which nextPoint walks the points.
     */
    private byte pointStep;
    /**
     * Pixel point being steered toward: a waypoint, or in mode 2 the player's mid-height.
     */
    private short targetX;
    private short targetY;
    /**
     * Taken from animation 0 once in the constructor; later animation swaps don't change the size
     * used for bounds.
     */
    private short width;
    private short height;

    public PathFollower(short posXInit, short posYInit, int[] pts) {
        super(posXInit, posYInit);
        // Seed the fixed-point position from the pixel position set by the super constructor.
        this.posX = MathUtil.toFixed(this.curX);
        this.posY = MathUtil.toFixed(this.curY);
        this.speed = MathUtil.toFixed(4);
        this.prevVelX = 0L;
        this.velX = 0L;
        this.prevVelY = 0L;
        this.velY = 0L;
        this.points = pts;
        this.easeSteps = new long[6];

        // Each weight is 2t - t² for t = i/5, written as (2·5·(1-t)·t + 5·t²)/5. Up to MathUtil
        // rounding that gives 0, 0.36, 0.64, 0.84, 0.96 and 1: it rises fast, then flattens, and
        // ends at 1, so the blend lands on the new velocity.
        for (int i = 0; i < 6; ++i) {
            long t = MathUtil.fixedDiv(MathUtil.toFixed(i), MathUtil.toFixed(5));
            long e = MathUtil.toFixed(1) - t;
            long b2 = MathUtil.fixedMul(MathUtil.toFixed(2), MathUtil.fixedMul(MathUtil.toFixed(5), MathUtil.fixedMul(e, t)));
            long b3 = MathUtil.fixedMul(MathUtil.toFixed(5), MathUtil.fixedMul(t, t));
            this.easeSteps[i] = MathUtil.fixedDiv(b2 + b3, MathUtil.toFixed(5));
        }

        this.easing = false;
        this.retarget = false;
        this.stepIndex = 0;
        this.animations = new Animation[GameConfig.animationIds.length];

        // One Animation per configured id; the rest of the class selects among them by position.
        for (int i = 0; i < this.animations.length; ++i) {
            this.animations[i] = new Animation(GameConfig.animationIds[i]);
        }

        this.animation = this.animations[0];
        this.width = (short) this.animation.getWidth();
        this.height = (short) this.animation.getHeight();
        this.blockFlags = 0;
        this.moveFlags = 0;
        this.side = 0;
        this.pointIndex = 0;
        this.pointStep = 1;
        // With pointIndex 0 and step 1, nextPoint makes points[1] the first target, or points[0]
        // when there is only one point.
        this.nextPoint();
        this.setState((byte) 0);
    }

    public final void update() {
        if (this.active) {
            // Modes handled here: 0 patrol, 1 wait, 2 head for the player, 3 move by tile and
            // player-zone rules, and 6 search for a reachable waypoint. Any other mode only
            // advances and checks contact.
            switch (this.mode) {
                case 0:
                    // Each mode tests the wider 120 margin together with the player's shield or
                    // invincibility first, so that case wins over the 65-margin check.
                    if (this.seesPlayer((short) 120)
                            && (Player.shieldActive || Player.invincibleTimer > 0)) {
                        this.setState((byte) 3);
                    } else if (this.seesPlayer((short) 65)) {
                        this.setState((byte) 2);
                    } else {
                        // A waypoint counts as reached when a 3x3 box at the actor overlaps a box
                        // around the waypoint, widened by the per-tick step plus one pixel, so a
                        // step that lands past the point still counts. For example, a step of 4
                        // gives a waypoint box from tx-5 to tx+5.
                        short tx = unpackX(this.points[this.pointIndex]);
                        short ty = unpackY(this.points[this.pointIndex]);
                        short stepVal = MathUtil.toPixels(this.speed);
                        if (ActorBase.overlapsRect(this.curX - 1, this.curY - 1, this.curX + 1,
                                this.curY + 1, tx - stepVal - 1, ty - stepVal - 1, tx + stepVal + 1,
                                ty + stepVal + 1)) {
                            // Move on along the path, then steer toward the new target with
                            // easing.
                            this.nextPoint();
                            this.steerToward(this.targetX, this.targetY, true);
                        }
                    }
                    break;
                case 1:
                    if (this.seesPlayer((short) 120)
                            && (Player.shieldActive || Player.invincibleTimer > 0)) {
                        this.setState((byte) 3);
                    } else if (this.seesPlayer((short) 65)) {
                        this.setState((byte) 2);
                    } else {
                        // Mode 0 is requested on the 20th tick, long before the byte counter could
                        // wrap.
                        ++this.idleTicks;
                        if (this.idleTicks >= 20) {
                            this.setState((byte) 0);
                        }
                    }
                    break;
                case 2:
                    if (this.seesPlayer((short) 120)
                            && (Player.shieldActive || Player.invincibleTimer > 0)) {
                        this.setState((byte) 3);
                    } else if (this.seesPlayer((short) 65)) {
                        // Aim at the player's vertical middle: posY minus half the current
                        // animation height.
                        short px = (short) Player.posX;
                        short py = (short) (Player.posY
                                - (Player.currentAnimation.getHeight() >> 1));
                        // Re-aim only when no blend is running and the player has moved. Steering
                        // without snap sets the new velocity at once.
                        if (!this.easing && (this.targetX != px || this.targetY != py)) {
                            this.targetX = px;
                            this.targetY = py;
                            this.steerToward(px, py, false);
                        }
                    } else {
                        this.setState((byte) 1);
                    }
                    break;
                case 3:
                    if (this.seesPlayer((short) 120)
                            && (Player.shieldActive || Player.invincibleTimer > 0)) {
                        // Player movement releases recorded blocks. speedLeft or speedRight clears
                        // the left/right bits (4, 8), and the velocity test clears the up/down
                        // bits (1, 2), so those escape directions are tried again.
                        if (Player.speedLeft > 0 || Player.speedRight > 0) {
                            this.blockFlags = (byte) (this.blockFlags & -13); // ~0xC = 0xF3
                        }

                        if (Player.velocityUp > 0L
                                || Player.velocityDown > Globals.gravity) {
                            this.blockFlags = (byte) (this.blockFlags & -4); // ~0x3 = 0xFC (clear
                                                                      // 0x01,0x02)
                        }

                        // dir holds solid-tile bits from sampleTileFlags, and contact holds the
                        // player's position bits from locatePlayer. The masks group those bits by
                        // side: 168 is left (8, 32, 128), 336 right (16, 64, 256), 98 above (2,
                        // 32, 64) and 388 below (4, 128, 256).
                        byte dir = this.sampleTileFlags();
                        int contact = this.locatePlayer();
                        // Not moving: go left if the player is to the right or the last wall was
                        // on the right, provided left is not blocked, the last wall was not on the
                        // left, and the player is in no left-side zone. Otherwise try right under
                        // the matching rules, or stop. A stop leaves moveFlags at 0, so this
                        // choice is made again on the next tick.
                        if (this.moveFlags == 0) {
                            if ((this.curX < Player.posX || this.lastDir == 8)
                                    && this.isUnblocked((byte) 4) && this.lastDir != 4
                                    && (contact & 168) == 0) {
                                this.moveDirection((byte) 4);
                            } else if (this.isUnblocked((byte) 8) && this.lastDir != 8
                                    && (contact & 336) == 0) {
                                this.moveDirection((byte) 8);
                            } else {
                                this.moveDirection((byte) 0);
                            }
                        } else if ((this.moveFlags & 4) == 4) {
                            if ((contact & 168) != 0) {
                                this.addBlock((byte) 4);
                                this.moveDirection((byte) 8);
                            } else if ((dir & 4) == 4) {
                                this.lastDir = 4;
                                this.addBlock((byte) 4);
                                if (this.curY >= Player.posY && this.isUnblocked((byte) 2)) {
                                    if (this.isUnblocked((byte) 2)) {
                                        this.moveDirection((byte) 2);
                                    } else {
                                        this.moveDirection((byte) 0);
                                    }
                                } else {
                                    this.moveDirection((byte) 1);
                                }
                            }
                        } else if ((this.moveFlags & 8) == 8) {
                            if ((contact & 336) != 0) {
                                this.addBlock((byte) 8);
                                this.moveDirection((byte) 4);
                            } else if ((dir & 8) == 8) {
                                this.lastDir = 8;
                                this.addBlock((byte) 8);
                                if (this.curY >= Player.posY && this.isUnblocked((byte) 2)) {
                                    if (this.isUnblocked((byte) 2)) {
                                        this.moveDirection((byte) 2);
                                    } else {
                                        this.moveDirection((byte) 0);
                                    }
                                } else {
                                    this.moveDirection((byte) 1);
                                }
                            }
                        } else if ((this.moveFlags & 1) == 1) {
                            if ((contact & 98) != 0) {
                                this.addBlock((byte) 1);
                                this.moveDirection((byte) 2);
                            } else if (this.lastDir == 4 && (dir & 4) == 0) {
                                this.lastDir = 0;
                                this.moveDirection((byte) 4);
                            } else if (this.lastDir == 8 && (dir & 8) == 0) {
                                this.lastDir = 0;
                                this.moveDirection((byte) 8);
                            } else if ((dir & 1) == 1) {
                                this.addBlock((byte) 1);
                                if (this.isUnblocked((byte) 2)) {
                                    this.moveDirection((byte) 2);
                                } else {
                                    this.moveDirection((byte) 0);
                                }
                            }
                        } else if ((this.moveFlags & 2) == 2) {
                            if ((contact & 388) != 0) {
                                this.addBlock((byte) 2);
                                this.moveDirection((byte) 1);
                            } else if (this.lastDir == 4 && (dir & 4) == 0) {
                                this.lastDir = 0;
                                this.moveDirection((byte) 4);
                            } else if (this.lastDir == 8 && (dir & 8) == 0) {
                                this.lastDir = 0;
                                this.moveDirection((byte) 8);
                            } else if ((dir & 2) == 2) {
                                this.addBlock((byte) 2);
                                if (this.isUnblocked((byte) 1)) {
                                    this.moveDirection((byte) 1);
                                } else {
                                    this.moveDirection((byte) 0);
                                }
                            }
                        }
                    } else if (this.seesPlayer((short) 65)) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 1);
                    }
                    break;
                case 6:
                    if (this.seesPlayer((short) 120)
                            && (Player.shieldActive || Player.invincibleTimer > 0)) {
                        this.setState((byte) 3);
                    } else if (this.seesPlayer((short) 65)) {
                        this.setState((byte) 2);
                    } else {
                        // Try the waypoints in array order; the first with a clear path becomes
                        // the target, and patrol resumes.
                        boolean found = false;

                        byte dir;
                        // dir serves as the loop index here and, further down, holds the tile
                        // flags.
                        for (dir = 0; dir < this.points.length; ++dir) {
                            if (Globals.hasClearPath(this.curX, this.curY,
                                    unpackX(this.points[dir]), unpackY(this.points[dir]))) {
                                found = true;
                                this.pointIndex = dir;
                                this.targetX = unpackX(this.points[this.pointIndex]);
                                this.targetY = unpackY(this.points[this.pointIndex]);
                                this.steerToward(this.targetX, this.targetY, true);
                                this.setState((byte) 0);
                                break;
                            }
                        }

                        if (!found) {
                            // No waypoint is reachable, so navigate around walls toward
                            // points[pointIndex].
                            dir = this.sampleTileFlags();
                            // Not moving: prefer a vertical move toward the waypoint's y where no
                            // wall is in the way, then left if the waypoint is to the left, then
                            // right, else stop. For example, with the waypoint below and to the
                            // left and a wall below, the actor moves left.
                            if (this.moveFlags == 0) {
                                if (this.curY > unpackY(this.points[this.pointIndex])
                                        && (dir & 1) == 0) {
                                    this.moveDirection((byte) 1);
                                } else if (this.curY < unpackY(this.points[this.pointIndex])
                                        && (dir & 2) == 0) {
                                    this.moveDirection((byte) 2);
                                } else if (this.curX > unpackX(this.points[this.pointIndex])
                                        && (dir & 4) == 0) {
                                    this.moveDirection((byte) 4);
                                } else if ((dir & 8) == 0) {
                                    this.moveDirection((byte) 8);
                                } else {
                                    this.moveDirection((byte) 0);
                                }
                            } else if ((this.moveFlags & 4) == 4) {
                                if (this.pendingDir == 1 && (dir & 1) == 1) {
                                    this.pendingDir = 0;
                                    this.lastDir = 1;
                                }

                                if (this.pendingDir == 2 && (dir & 2) == 2) {
                                    this.pendingDir = 0;
                                    this.lastDir = 2;
                                }

                                if (this.lastDir == 1 && (dir & 1) == 0) {
                                    this.moveDirection((byte) 1);
                                    this.pendingDir = 8;
                                } else if (this.lastDir == 2 && (dir & 2) == 0) {
                                    this.moveDirection((byte) 2);
                                    this.pendingDir = 8;
                                } else if ((dir & 4) == 4) {
                                    this.addBlock((byte) 4);
                                    this.lastDir = 4;
                                    if ((this.curY > unpackY(this.points[this.pointIndex])
                                            || (dir & 2) == 2) && (dir & 1) == 0) {
                                        this.moveDirection((byte) 1);
                                    } else if ((dir & 2) == 0) {
                                        this.moveDirection((byte) 2);
                                    } else {
                                        this.moveDirection((byte) 0);
                                    }
                                }
                            } else if ((this.moveFlags & 8) == 8) {
                                if (this.pendingDir == 1 && (dir & 1) == 1) {
                                    this.pendingDir = 0;
                                    this.lastDir = 1;
                                }

                                if (this.pendingDir == 2 && (dir & 2) == 2) {
                                    this.pendingDir = 0;
                                    this.lastDir = 2;
                                }

                                if (this.lastDir == 1 && (dir & 1) == 0) {
                                    this.moveDirection((byte) 1);
                                    this.pendingDir = 4;
                                } else if (this.lastDir == 2 && (dir & 2) == 0) {
                                    this.moveDirection((byte) 2);
                                    this.pendingDir = 4;
                                } else if ((dir & 8) == 8) {
                                    this.addBlock((byte) 8);
                                    this.lastDir = 8;
                                    if ((this.curY > unpackY(this.points[this.pointIndex])
                                            || (dir & 2) == 2) && (dir & 1) == 0) {
                                        this.moveDirection((byte) 1);
                                    } else if ((dir & 2) == 0) {
                                        this.moveDirection((byte) 2);
                                    } else {
                                        this.moveDirection((byte) 0);
                                    }
                                }
                            } else if ((this.moveFlags & 1) == 1) {
                                if (this.pendingDir == 4 && (dir & 4) == 4) {
                                    this.pendingDir = 0;
                                    this.lastDir = 4;
                                }

                                if (this.pendingDir == 8 && (dir & 8) == 8) {
                                    this.pendingDir = 0;
                                    this.lastDir = 8;
                                }

                                if (this.lastDir == 4 && (dir & 4) == 0) {
                                    this.moveDirection((byte) 4);
                                    this.pendingDir = 2;
                                } else if (this.lastDir == 8 && (dir & 8) == 0) {
                                    this.moveDirection((byte) 8);
                                    this.pendingDir = 2;
                                } else if ((dir & 1) == 1) {
                                    this.addBlock((byte) 1);
                                    this.lastDir = 1;
                                    if ((this.curX > unpackX(this.points[this.pointIndex])
                                            || (dir & 8) == 8) && (dir & 4) == 0) {
                                        this.moveDirection((byte) 4);
                                    } else if ((dir & 8) == 0) {
                                        this.moveDirection((byte) 8);
                                    } else {
                                        this.moveDirection((byte) 0);
                                    }
                                }
                            } else if ((this.moveFlags & 2) == 2) {
                                if (this.pendingDir == 4 && (dir & 4) == 4) {
                                    this.pendingDir = 0;
                                    this.lastDir = 4;
                                }

                                if (this.pendingDir == 8 && (dir & 8) == 8) {
                                    this.pendingDir = 0;
                                    this.lastDir = 8;
                                }

                                if (this.lastDir == 4 && (dir & 4) == 0) {
                                    this.moveDirection((byte) 4);
                                    this.pendingDir = 1;
                                } else if (this.lastDir == 8 && (dir & 8) == 0) {
                                    this.moveDirection((byte) 8);
                                    this.pendingDir = 1;
                                } else if ((dir & 2) == 2) {
                                    this.addBlock((byte) 2);
                                    this.lastDir = 2;
                                    if ((this.curX > unpackX(this.points[this.pointIndex])
                                            || (dir & 8) == 8) && (dir & 4) == 0) {
                                        this.moveDirection((byte) 4);
                                    } else if ((dir & 8) == 0) {
                                        this.moveDirection((byte) 8);
                                    } else {
                                        this.moveDirection((byte) 0);
                                    }
                                }
                            }
                        }
                    }
            }

            // These two run after the mode logic on every active tick, including modes 4 and 5.
            this.advance();
            this.checkTrigger();
        }
    }

    private void advance() {
        if (this.active) {
            // Blend step: velocity = prev + delta × easeSteps[stepIndex]. With a delta of (4, 0)
            // from rest, the six ticks give x velocities of about 0, 1.44, 2.56, 3.36, 3.84 and 4.
            if (this.easing) {
                long step = this.easeSteps[this.stepIndex];
                this.velX = this.prevVelX + MathUtil.fixedMul(this.deltaVelX, step);
                this.velY = this.prevVelY + MathUtil.fixedMul(this.deltaVelY, step);
                ++this.stepIndex;
                // The blend ends on its sixth tick; a snapping steer then re-aims once from the
                // position now reached.
                if (this.stepIndex == 6) {
                    this.easing = false;
                    if (this.retarget) {
                        this.retarget = false;
                        this.steerToward(this.targetX, this.targetY, false);
                    }
                }
            }

            // Integrate in fixed form first, then derive the pixel position from it, so fractional
            // progress accumulates across ticks.
            this.posX += this.velX;
            this.posY += this.velY;
            this.curX = MathUtil.toPixels(this.posX);
            this.curY = MathUtil.toPixels(this.posY);
            // Example: width 16 and height 24 at (100, 50) give left 92, right 108, top 26 and
            // bottom 50.
            this.boundLeft = (short) (this.curX - (this.width >> 1));
            this.boundTop = (short) (this.curY - this.height);
            this.boundRight = (short) (this.curX + (this.width >> 1));
            this.boundBottom = this.curY;
            this.animation.tick();
            // After the tick, bit 8 of the animation's flags triggers a follow-up. In mode 5 the
            // actor is deactivated. After a turn (side 2 or 3), it settles onto a facing
            // animation: indexes 2 and 3 in mode 2, indexes 0 and 1 otherwise.
            if ((this.animation.flags & 8) != 0) {
                if (this.mode == 5) {
                    this.active = false;
                } else if (this.mode == 2) {
                    if (this.side == 2) {
                        this.settleLeft((byte) 2);
                    } else if (this.side == 3) {
                        this.settleRight((byte) 3);
                    }
                } else if (this.side == 2) {
                    this.settleLeft((byte) 0);
                } else if (this.side == 3) {
                    this.settleRight((byte) 1);
                }
            }
        }
    }

    /**
     * Walks the points as a ping-pong. With three points and step 1 the sequence is 0, 1, 2; then
     * 3 is past the end, so index 1 with step -1, then 0; then -1 is before the start, so index 1
     * with step 1. With one point, the inner fallbacks keep the index at 0. An empty array fails
     * with an index exception on the final lookup.
     */
    private void nextPoint() {
        this.pointIndex = (byte) (this.pointIndex + this.pointStep);
        if (this.pointIndex < 0) {
            this.pointIndex = 1;
            if (this.pointIndex >= this.points.length) {
                this.pointIndex = 0;
            }

            this.pointStep = 1;
        } else if (this.pointIndex > this.points.length - 1) {
            this.pointIndex = (byte) (this.points.length - 2);
            if (this.pointIndex < 0) {
                this.pointIndex = (byte) (this.points.length - 1);
            }

            this.pointStep = -1;
        }

        this.targetX = unpackX(this.points[this.pointIndex]);
        this.targetY = unpackY(this.points[this.pointIndex]);
    }

    public final void leaveState(byte m) {
        switch (m) {
            // Leaving mode 3 drops its block and move bits, then falls through to break. Leaving
            // mode 6 also clears the wall-following memory, so a later entry starts fresh.
            case 3:
                this.blockFlags = 0;
                this.moveFlags = 0;
            case 0:
            case 2:
            default:
                break;
            case 6:
                this.blockFlags = 0;
                this.moveFlags = 0;
                this.pendingDir = 0;
                this.lastDir = 0;
        }

    }

    public final void enterState(byte state) {
        switch (state) {
            case 0:
                // Swap and reset only when the idle animation for this side is not already
                // showing, so a running animation is not restarted. While turning (side 2 or 3),
                // nothing is swapped.
                if (this.side == 0 && this.animation.id != GameConfig.animationIds[0]) {
                    this.animation = this.animations[0];
                    this.animation.reset();
                } else if (this.side == 1 && this.animation.id != GameConfig.animationIds[1]) {
                    this.animation = this.animations[1];
                    this.animation.reset();
                }

                this.speed = MathUtil.toFixed(4);

                boolean pathFound = false;

                int i;
                // With the player shielded or invincible, look for a reachable waypoint that
                // either lies away from the player (its box widened by 120 does not overlap the
                // player's box) or from which hasClearPath to the player fails.
                if (Player.shieldActive || Player.invincibleTimer > 0) {
                    boolean blocked = false;

                    for (i = 0; i < this.points.length; ++i) {
                        short tx = unpackX(this.points[i]);
                        short ty = unpackY(this.points[i]);
                        if (Globals.hasClearPath(this.curX, this.curY, tx, ty)) {
                            pathFound = true;
                            short lx = (short) (tx - (this.width >> 1));
                            short ly = (short) (ty - this.height);
                            short rx = (short) (tx + (this.width >> 1));
                            short by = ty;
                            // Player box built as in seesPlayer, but without the shield and star
                            // widening.
                            short px = (short) (Player.posX - (Player.currentAnimation.getWidth() >> 1));
                            short py = (short) (Player.posY - Player.currentAnimation.getHeight());
                            short pxr = (short) (Player.posX + (Player.currentAnimation.getWidth() >> 1));
                            short pyb = (short) Player.posY;
                            if (!ActorBase.overlapsRect(px, py, pxr, pyb, lx - 120, ly - 120,
                                    rx + 120, by + 120)
                                    || !Globals.hasClearPath(tx, ty, Player.posX, Player.posY)) {
                                // Reject the point if the route there would sweep through the
                                // player. Two opposite corners of the actor's box are traced to
                                // the same corners of the target box and tested against the two
                                // player edges facing the actor, chosen by the player's quadrant
                                // relative to curX and curY. When Player.posX equals curX and posY
                                // >= curY, no quadrant matches and the point is accepted.
                                boolean cross = false;
                                if (Player.posX <= this.curX && Player.posY < this.curY) {
                                    cross = segmentsCross(this.boundRight, this.boundTop, rx, ly, px,
                                            pyb, pxr, pyb) || segmentsCross(this.boundRight,
                                            this.boundTop, rx, ly, pxr, py, pxr, pyb) || segmentsCross(
                                            this.boundLeft, this.boundBottom, lx, by, px, pyb, pxr, pyb)
                                            || segmentsCross(this.boundLeft, this.boundBottom, lx, by,
                                                    pxr, py, pxr, pyb);
                                } else if (Player.posX >= this.curX && Player.posY < this.curY) {
                                    cross = segmentsCross(this.boundLeft, this.boundTop, lx, ly, px,
                                            py, px, pyb) || segmentsCross(this.boundLeft, this.boundTop,
                                            lx, ly, px, pyb, pxr, pyb) || segmentsCross(this.boundRight,
                                            this.boundBottom, rx, by, px, py, px, pyb) || segmentsCross(
                                            this.boundRight, this.boundBottom, rx, by, px, pyb, pxr, pyb);
                                } else if (Player.posX < this.curX && Player.posY >= this.curY) {
                                    cross = segmentsCross(this.boundLeft, this.boundTop, lx, ly, px,
                                            py, pxr, py) || segmentsCross(this.boundLeft, this.boundTop,
                                            lx, ly, pxr, py, pxr, pyb) || segmentsCross(this.boundRight,
                                            this.boundBottom, rx, by, px, py, pxr, py) || segmentsCross(
                                            this.boundRight, this.boundBottom, rx, by, pxr, py, pxr,
                                            pyb);
                                } else if (Player.posX > this.curX && Player.posY >= this.curY) {
                                    cross = segmentsCross(this.boundRight, this.boundTop, rx, ly, px,
                                            py, pxr, py) || segmentsCross(this.boundRight, this.boundTop,
                                            rx, ly, px, py, px, pyb) || segmentsCross(this.boundLeft,
                                            this.boundBottom, lx, by, px, py, pxr, py) || segmentsCross(
                                            this.boundLeft, this.boundBottom, lx, by, px, py, px, pyb);
                                }

                                if (!cross) {
                                    blocked = true;
                                    this.pointIndex = (byte) i;
                                    this.targetX = unpackX(this.points[this.pointIndex]);
                                    this.targetY = unpackY(this.points[this.pointIndex]);
                                    this.steerToward(this.targetX, this.targetY, true);
                                    break;
                                }
                            }
                        }
                    }

                    // blocked records that a point was chosen. If none was, mode 1 is requested;
                    // if no point had a clear path at all, pathFound is also still false, and mode
                    // 6 is requested after that.
                    if (!blocked) {
                        this.setState((byte) 1);
                    }
                } else if (!Globals.hasClearPath(this.curX, this.curY,
                        unpackX(this.points[this.pointIndex]), unpackY(this.points[this.pointIndex]))) {
                    for (i = 0; i < this.points.length; ++i) {
                        if (Globals.hasClearPath(this.curX, this.curY, unpackX(this.points[i]),
                                unpackY(this.points[i]))) {
                            pathFound = true;
                            this.pointIndex = (byte) i;
                            this.targetX = unpackX(this.points[this.pointIndex]);
                            this.targetY = unpackY(this.points[this.pointIndex]);
                            this.steerToward(this.targetX, this.targetY, true);
                            break;
                        }
                    }
                } else {
                    pathFound = true;
                    this.targetX = unpackX(this.points[this.pointIndex]);
                    this.targetY = unpackY(this.points[this.pointIndex]);
                    this.steerToward(this.targetX, this.targetY, true);
                }

                // No reachable waypoint: hand over to the wall-following search of mode 6.
                if (!pathFound) {
                    this.setState((byte) 6);
                    return;
                }
                break;
            case 1:
                // Stop at once (moveDirection(0) cancels any blend) and restart the idle count.
                this.idleTicks = 0;
                this.moveDirection((byte) 0);
                if (this.side == 0 && this.animation.id != GameConfig.animationIds[0]) {
                    this.animation = this.animations[0];
                    this.animation.reset();
                } else if (this.side == 1 && this.animation.id != GameConfig.animationIds[1]) {
                    this.animation = this.animations[1];
                    this.animation.reset();
                }
                break;
            case 2:
                this.blockFlags = 0;
                this.moveFlags = 0;
                // Steer with easing toward the player's mid-height; later re-aims in update happen
                // without easing.
                this.steerToward((short) Player.posX,
                        (short) (Player.posY - (Player.currentAnimation.getHeight() >> 1)), true);
                if (this.side == 0 && this.animation.id != GameConfig.animationIds[2]) {
                    this.animation = this.animations[2];
                    this.animation.reset();
                } else if (this.side == 1 && this.animation.id != GameConfig.animationIds[3]) {
                    this.animation = this.animations[3];
                    this.animation.reset();
                }

                this.speed = MathUtil.toFixed(5);
                break;
            case 3:
                // Clear the avoidance state, so mode 3 starts in its not-moving branch with no
                // remembered wall.
                this.blockFlags = 0;
                this.moveFlags = 0;
                this.lastDir = 0;
                if (this.side == 0 && this.animation.id != GameConfig.animationIds[2]) {
                    this.animation = this.animations[2];
                    this.animation.reset();
                } else if (this.side == 1 && this.animation.id != GameConfig.animationIds[3]) {
                    this.animation = this.animations[3];
                    this.animation.reset();
                }

                this.speed = MathUtil.toFixed(5);
                break;
            case 4:
            default:
                break;
            case 5:
                // Stop and show animation 4 without resetting it. advance deactivates the actor
                // once this animation raises bit 8.
                this.moveDirection((byte) 0);
                this.animation = this.animations[4];
                this.side = 6;
                break;
            case 6:
                // Start the wall-following search with no memory of earlier walls or pending
                // sides.
                this.blockFlags = 0;
                this.moveFlags = 0;
                this.pendingDir = 0;
                this.lastDir = 0;
                if (this.side == 0 && this.animation.id != GameConfig.animationIds[0]) {
                    this.animation = this.animations[0];
                    this.animation.reset();
                } else if (this.side == 1 && this.animation.id != GameConfig.animationIds[1]) {
                    this.animation = this.animations[1];
                    this.animation.reset();
                }

                this.speed = MathUtil.toFixed(4);
        }

    }

    // Integer square root by Newton iteration, returned shifted left by 8.
    private static long sqrt(long n) {
        long c = n;
        if (n <= 0L) {
            return 0L;
        } else {
            long x;
            // Starting guess by magnitude: 16383 from 2^24, 1023 from 2^16, 63 from 2^8, 7 above
            // 4, and n itself for 1 to 4.
            if ((n & -65536L) > 0L) {
                x = (n & -16777216L) > 0L ? 16383L : 1023L;
            } else {
                x = (n & 65280L) > 0L ? 63L : (n > 4L ? 7L : n);
            }

            // Each step computes ceil((n/x + x)/2). c holds the previous estimate and starts at n;
            // the loop returns c once the new estimate stops going down. For n = 100 the estimates
            // are 7, 11, 10, 10, so 10 << 8 = 2560 is returned.
            while (true) {
                long sum = n / x + x;
                long q = sum >> 1;
                long rem = sum & 1L;
                x = q + rem;
                if (c <= x) {
                    if (1L / c == c - 1L && 1L % c == 0L) {
                        --c;
                    }

                    return c << 8;
                }

                c = x;
            }
        }
    }

    private void steerToward(short tx, short ty, boolean snap) {
        // Offset to the target in fixed form; its length is the sqrt of the fixed-point squares.
        long dx = MathUtil.toFixed(tx) - this.posX;
        long dy = MathUtil.toFixed(ty) - this.posY;
        long mag;
        // A zero length means the actor is already at the target: velocity and blend stay as they
        // are, and only facing is updated below.
        if ((mag = sqrt(MathUtil.fixedMul(dx, dx) + MathUtil.fixedMul(dy, dy))) > 0L) {
            this.prevVelX = this.velX;
            this.prevVelY = this.velY;
            // Unit direction times speed. An offset of (3, 4) normalises to (0.6, 0.8), so a speed
            // of 4 gives a velocity of (2.4, 3.2).
            long nx = MathUtil.fixedDiv(dx, mag);
            this.velX = MathUtil.fixedMul(this.speed, nx);
            long ny = MathUtil.fixedDiv(dy, mag);
            this.velY = MathUtil.fixedMul(this.speed, ny);
            this.deltaVelX = this.velX - this.prevVelX;
            this.deltaVelY = this.velY - this.prevVelY;
            // Snapping starts a blend from the old velocity and marks a re-aim for when it ends;
            // without snap, the new velocity applies directly.
            if (snap) {
                this.easing = true;
                this.retarget = true;
                this.stepIndex = 0;
            }
        }

        // Facing follows the target's x even when the length was zero; an equal x leaves facing
        // unchanged.
        if (tx < this.curX) {
            this.faceLeft();
        } else if (tx > this.curX) {
            this.faceRight();
        }

    }

    /**
     * Direction bits used throughout: 1 is up (negative y), 2 down, 4 left, 8 right and 0 stop.
     * Only the lowest set bit is acted on. A new direction blends from the old velocity; a stop
     * or the same direction ends any blend still running, so the new velocity holds.
     */
    private void moveDirection(byte dir) {
        byte oldFlags = this.moveFlags;
        this.prevVelX = this.velX;
        this.prevVelY = this.velY;
        if ((dir & 1) == 1) {
            this.velX = 0L;
            this.velY = -this.speed;
            this.setMoveFlags((byte) 1);
        } else if ((dir & 2) == 2) {
            this.velX = 0L;
            this.velY = this.speed;
            this.setMoveFlags((byte) 2);
        } else if ((dir & 4) == 4) {
            this.velX = -this.speed;
            this.velY = 0L;
            this.faceLeft();
            this.setMoveFlags((byte) 4);
        } else if ((dir & 8) == 8) {
            this.velX = this.speed;
            this.velY = 0L;
            this.faceRight();
            this.setMoveFlags((byte) 8);
        } else if ((dir & 0) == 0) {
            this.velX = 0L;
            this.velY = 0L;
            this.setMoveFlags((byte) 0);
        }

        // A blend starts only when dir has a bit not already in the old flags: 4 then 8 blends, 4
        // then 4 does not. retarget is cleared so the end of the blend does not re-aim at targetX
        // and targetY.
        if ((oldFlags & dir) != dir) {
            this.deltaVelX = this.velX - this.prevVelX;
            this.deltaVelY = this.velY - this.prevVelY;
            this.easing = true;
            this.retarget = false;
            this.stepIndex = 0;
        } else {
            this.easing = false;
        }

    }

    /**
     * Lands on the given animation after a turn and marks side 0; settleRight marks side 1
     * instead.
     */
    private void settleLeft(byte index) {
        this.animation = this.animations[index];
        this.animation.reset();
        this.side = 0;
    }

    private void settleRight(byte index) {
        this.animation = this.animations[index];
        this.animation.reset();
        this.side = 1;
    }

    /**
     * Starts the turn animation (index 5) with bit 2 of its flags set; faceRight uses the same
     * animation with bit 2 cleared (& -3 is & ~2). Nothing happens when the actor is already
     * facing or turning that way, so repeated calls don't restart it.
     */
    private void faceLeft() {
        if (this.side != 0 && this.side != 2) {
            this.animation = this.animations[5];
            this.animation.flags = (byte) (this.animation.flags | 2);
            this.animation.reset();
            this.side = 2;
        }

    }

    private void faceRight() {
        if (this.side != 1 && this.side != 3) {
            this.animation = this.animations[5];
            this.animation.flags = (byte) (this.animation.flags & -3);
            this.animation.reset();
            this.side = 3;
        }

    }

    // Points are packed with x in the high 16 bits and y in the low 16 bits.
    private static short unpackX(int packed) {
        return (short) ((packed >> 16) & '\uffff');
    }

    /**
     * The cast to short turns 16-bit halves of 0x8000 and above negative. For example, 0x00640032
     * unpacks to x 100 and y 50.
     */
    private static short unpackY(int packed) {
        return (short) (packed & '\uffff');
    }

    /**
     * True only when AB and CD properly cross: A and B lie strictly on opposite sides of line CD,
     * and C and D strictly on opposite sides of line AB. Touching, endpoint contact and collinear
     * overlap all give false. For (0,0)-(10,10) against (0,10)-(10,0), the side products are
     * -100·100 and 100·-100, both negative, so the result is true.
     */
    private static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        return (long) ((dx - cx) * (ay - cy) - (dy - cy) * (ax - cx))
                * ((dx - cx) * (by - cy) - (dy - cy) * (bx - cx)) < 0L
                && (long) ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax))
                        * ((bx - ax) * (dy - ay) - (by - ay) * (dx - ax)) < 0L;
    }

    private boolean seesPlayer(short margin) {
        int thisLeft = this.boundLeft;
        int thisTop = this.boundTop;
        int thisRight = this.boundRight;
        int thisBottom = this.boundBottom;
        int playerLeft = Player.posX - (Player.currentAnimation.getWidth() >> 1);
        int playerTop = Player.posY - Player.currentAnimation.getHeight();
        int playerRight = Player.posX + (Player.currentAnimation.getWidth() >> 1);
        int playerBottom = Player.posY;
        // Widen the player's box on the facing side by the shield and star icons, so they count as
        // part of the player.
        if (Player.shieldActive) {
            if (Player.facingRight) {
                playerRight += Player.shieldIcon.getWidth() >> 1;
            } else {
                playerLeft -= Player.shieldIcon.getWidth() >> 1;
            }
        }

        if (Player.invincibleTimer > 0) {
            if (Player.facingRight) {
                playerRight += Player.starIconRight.getWidth()
                        + Player.starIconRight.getOffset(0, (byte) 1);
            } else {
                playerLeft += Player.starIconLeft.getOffset(0, (byte) 1) - 1;
            }
        }

        // Pick a point on the actor's box facing the player's centre: the near edge when the
        // centre lies outside that axis's range, the box's own centre otherwise. The shift applies
        // to the sum, so a + b >> 1 is the midpoint. For actor x 92..108 and player centre x 150,
        // midX is 108.
        int origCX = playerLeft + playerRight >> 1;
        int origCY = playerTop + playerBottom >> 1;
        int midX;
        if (origCX < thisLeft) {
            midX = thisLeft;
        } else if (origCX > thisRight) {
            midX = thisRight;
        } else {
            midX = thisLeft + thisRight >> 1;
        }

        int midY;
        if (origCY < thisTop) {
            midY = thisTop;
        } else if (origCY > thisBottom) {
            midY = thisBottom;
        } else {
            midY = thisTop + thisBottom >> 1;
        }

        // In the same way, pick the point on the player's box facing the actor's centre. For actor
        // centre 100 and player x 140..160, fromX is 140; the clear-path test runs between these
        // two facing points.
        origCX = thisLeft + thisRight >> 1;
        origCY = thisTop + thisBottom >> 1;
        int fromX;
        if (origCX < playerLeft) {
            fromX = playerLeft;
        } else if (origCX > playerRight) {
            fromX = playerRight;
        } else {
            fromX = playerLeft + playerRight >> 1;
        }

        int fromY;
        if (origCY < playerTop) {
            fromY = playerTop;
        } else if (origCY > playerBottom) {
            fromY = playerBottom;
        } else {
            fromY = playerTop + playerBottom >> 1;
        }

        // The player is seen only when not hurt or flashing, Player.state is 0, 4, 5 or 6, the
        // player's box overlaps the actor's box widened by margin on every side, and hasClearPath
        // holds. The cheap tests come first and short-circuit the path test.
        return Player.hurtTimer == 0 && Player.flashTimer == 0
                && (Player.state == 0 || Player.state == 4
                        || Player.state == 5 || Player.state == 6)
                && ActorBase.overlapsRect(playerLeft, playerTop, playerRight, playerBottom,
                        thisLeft - margin, thisTop - margin, thisRight + margin, thisBottom + margin)
                && Globals.hasClearPath(fromX, fromY, midX, midY);
    }

    private int locatePlayer() {
        int result = 0;
        int playerLeft = Player.posX - (Player.currentAnimation.getWidth() >> 1);
        int playerTop = Player.posY - Player.currentAnimation.getHeight();
        int playerRight = Player.posX + (Player.currentAnimation.getWidth() >> 1);
        int playerBottom = Player.posY;
        if (Player.shieldActive) {
            if (Player.facingRight) {
                playerRight += Player.shieldIcon.getWidth() >> 1;
            } else {
                playerLeft -= Player.shieldIcon.getWidth() >> 1;
            }
        }

        if (Player.invincibleTimer > 0) {
            if (Player.facingRight) {
                playerRight += Player.starIconRight.getWidth()
                        + Player.starIconRight.getOffset(0, (byte) 1);
            } else {
                playerLeft += Player.starIconLeft.getOffset(0, (byte) 1) - 1;
            }
        }

        // Zones reach 40 pixels out, past a 7-pixel gap. The horizontal band spans the actor's
        // height plus 7 above and below, and is split at its midpoint: the left half gives 8, the
        // right half 16. With boundLeft 92 and boundRight 108, the band runs from 45 to 155 and
        // splits at 100.
        int lx = this.boundLeft - 40 - 7;
        int ty = this.boundTop - 7;
        int rx = this.boundRight + 40 + 7;
        int by = this.boundBottom + 7;
        if (ActorBase.overlapsRect(lx, ty, lx + rx >> 1, by, playerLeft, playerTop, playerRight,
                playerBottom)) {
            result = 8;
        } else if (ActorBase.overlapsRect(lx + rx >> 1, ty, rx, by, playerLeft, playerTop, playerRight,
                playerBottom)) {
            result = 16;
        }

        // The vertical band is split the same way: the upper half gives 2, the lower half 4. It is
        // ORed in, so a result can carry bits from both bands.
        lx = this.boundLeft - 7;
        ty = this.boundTop - 40 - 7;
        rx = this.boundRight + 7;
        by = this.boundBottom + 40 + 7;
        if (ActorBase.overlapsRect(lx, ty, rx, ty + by >> 1, playerLeft, playerTop, playerRight,
                playerBottom)) {
            result |= 2;
        } else if (ActorBase.overlapsRect(lx, ty + by >> 1, rx, by, playerLeft, playerTop, playerRight,
                playerBottom)) {
            result |= 4;
        }

        // Corner squares, 40 by 40 and 7 pixels off each corner: 32 top-left, 64 top-right, 128
        // bottom-left, 256 bottom-right. Only the first match in that order is added.
        if (ActorBase.overlapsRect(this.boundLeft - 40 - 7, this.boundTop - 40 - 7, this.boundLeft - 7,
                this.boundTop - 7, playerLeft, playerTop, playerRight, playerBottom)) {
            result |= 32;
        } else if (ActorBase.overlapsRect(this.boundRight + 7, this.boundTop - 40 - 7,
                this.boundRight + 40 + 7, this.boundTop - 7, playerLeft, playerTop, playerRight,
                playerBottom)) {
            result |= 64;
        } else if (ActorBase.overlapsRect(this.boundLeft - 40 - 7, this.boundBottom + 7, this.boundLeft - 7,
                this.boundBottom + 40 + 7, playerLeft, playerTop, playerRight, playerBottom)) {
            result |= 128;
        } else if (ActorBase.overlapsRect(this.boundRight + 7, this.boundBottom + 7,
                this.boundRight + 40 + 7, this.boundBottom + 40 + 7, playerLeft, playerTop, playerRight,
                playerBottom)) {
            result |= 256;
        }

        return result;
    }

    private byte sampleTileFlags() {
        byte result = 0;
        // Probe half a tile beyond the left and right edges, over every tile row the box spans. A
        // tile whose type has flag bit 1 set and bit 2 clear sets 4 on the left or 8 on the right.
        // Globals.tileGrid is indexed [column][row]; for example, with 16-pixel tiles and
        // boundLeft 40, the left probe is at x 32, column 2.
        int left = this.boundLeft - (TileSet.tileSize >> 1);
        int top = this.boundTop;
        int right = this.boundRight + (TileSet.tileSize >> 1);
        int bottom = this.boundBottom;
        int l = left / TileSet.tileSize;
        int t = top / TileSet.tileSize;
        int r = right / TileSet.tileSize;
        int b = bottom / TileSet.tileSize;
        // An axis is probed only when its whole probe box lies inside the grid; otherwise that
        // axis reports no walls.
        if (l > -1 && t > -1 && r < Globals.tileGrid.length && b < Globals.tileGrid[0].length) {
            byte idx;
            int idx2;
            for (idx2 = t; idx2 <= b; ++idx2) {
                idx = Globals.tileGrid[l][idx2];
                if ((TileSet.types[idx].flags & 1) != 0 && (TileSet.types[idx].flags & 2) == 0) {
                    result = 4;
                    break;
                }
            }

            for (idx2 = t; idx2 <= b; ++idx2) {
                idx = Globals.tileGrid[r][idx2];
                if ((TileSet.types[idx].flags & 1) != 0 && (TileSet.types[idx].flags & 2) == 0) {
                    result = (byte) (result | 8);
                    break;
                }
            }
        }

        // Then probe half a tile above and below, over every column the box spans, for bits 1
        // (above) and 2 (below).
        left = this.boundLeft;
        top = this.boundTop - (TileSet.tileSize >> 1);
        right = this.boundRight;
        bottom = this.boundBottom + (TileSet.tileSize >> 1);
        l = left / TileSet.tileSize;
        t = top / TileSet.tileSize;
        r = right / TileSet.tileSize;
        b = bottom / TileSet.tileSize;
        if (l > -1 && t > -1 && r < Globals.tileGrid.length && b < Globals.tileGrid[0].length) {
            byte idx;
            int idx2;
            for (idx2 = l; idx2 <= r; ++idx2) {
                idx = Globals.tileGrid[idx2][t];
                if ((TileSet.types[idx].flags & 1) != 0 && (TileSet.types[idx].flags & 2) == 0) {
                    result = (byte) (result | 1);
                    break;
                }
            }

            for (idx2 = l; idx2 <= r; ++idx2) {
                idx = Globals.tileGrid[idx2][b];
                if ((TileSet.types[idx].flags & 1) != 0 && (TileSet.types[idx].flags & 2) == 0) {
                    result = (byte) (result | 2);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Moving on one axis forgets blocks on the other. For example, blockFlags 5 (up and left)
     * becomes 4 after a move right, and 1 after a move up. A stop keeps every block.
     */
    private void setMoveFlags(byte f) {
        this.moveFlags = f;
        if ((this.moveFlags & 4) == 4 || (this.moveFlags & 8) == 8) {
            this.blockFlags = (byte) (this.blockFlags & -4); // ~0x3 = 0xFC
        } else if ((this.moveFlags & 1) == 1 || (this.moveFlags & 2) == 2) {
            this.blockFlags = (byte) (this.blockFlags & -13); // ~0xC = 0xF3
        }

    }

    /**
     * Block bits use the moveDirection values and accumulate until setMoveFlags, player movement
     * in mode 3, or entering or leaving certain modes clears them.
     */
    private void addBlock(byte f) {
        this.blockFlags = (byte) (this.blockFlags | f);
    }

    private boolean isUnblocked(byte f) {
        return (this.blockFlags & f) == 0;
    }

    private void checkTrigger() {
        // Skipped in mode 5, so the contact that set mode 5 is not handled again on later ticks.
        if (this.mode != 5) {
            // The hit box keeps only the middle half of the actor's width: width 16 at x 100 gives
            // 96 to 104, over the full height. Edges must overlap strictly, so merely touching
            // does not count.
            int left = this.boundLeft + (this.width >> 2);
            int top = this.boundTop;
            int right = this.boundRight - (this.width >> 2);
            int bottom = this.boundBottom;
            int playerLeft = Player.posX - (Player.currentAnimation.getWidth() >> 1);
            int playerTop = Player.posY - Player.currentAnimation.getHeight();
            int playerRight = Player.posX + (Player.currentAnimation.getWidth() >> 1);
            int playerBottom = Player.posY;
            boolean overlap = Player.hurtTimer == 0 && Player.flashTimer == 0
                    && playerLeft < right && playerRight > left && playerTop < bottom
                    && playerBottom > top;
            if (overlap && (Player.state == 0 || Player.state == 4
                    || Player.state == 5 || Player.state == 6)) {
                // With shield or invincibility, the actor enters mode 5 and Player.addScore(0) is
                // called; otherwise the player takes 6 damage and the actor restarts patrol
                // through mode 0.
                if (Player.shieldActive || Player.invincibleTimer > 0) {
                    this.setState((byte) 5);
                    Player.addScore((byte) 0);
                } else {
                    Player.takeDamage(6);
                    this.setState((byte) 0);
                }
            }
        }

    }
}
