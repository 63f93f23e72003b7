/*
 * Actor holds one placed level object and drives it through loading, per-frame behaviour,
 * collision tests and drawing. load reads the kind and any extra parameters from a level stream
 * and builds the animations. update advances the object's motion or animation and may open a hint
 * scene when the player is close. collidesWith tests a rectangle against a shape chosen by type,
 * and paint draws the object relative to a camera. All of this reads and writes shared static
 * state in Player, Globals, MenuScreen and GameCanvas. load must run before the other methods,
 * because the constructor leaves sprite null. Loaded kinds 7, 8 and 10 to 15 become type 9, so the
 * later methods only ever see 9 for them.
 */
package com.mellebex.javame.mtm2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Instances can be reloaded. load reassigns most fields but not every one: sprites is set only for
 * kinds 5 and 6, and state and timer only for kinds 1 and 20 to 22.
 */
public final class Actor
{

    public Actor()
    {
        sprite = null;
        canvas = null;
    }

    /**
     * The stream must sit at this actor's parameters, since each kind reads a fixed sequence: kind
     * 6 one byte, kind 3 one boolean, kinds 0, 20 and 21 one short, kinds 22 and 23 two shorts.
     * With a null stream those fields keep their previous values. tag is used only by kind 3.
     */
    public final void load(int tag, int actorType, short x, short y, DataInputStream stream, GameCanvas canvas)
        throws IOException
    {
        this.canvas = canvas;
        // type is stored before the switch, while the switch tests the actorType argument. The
        // inner switch below tests the field, which still equals actorType for kinds 20 to 22.
        type = (byte)actorType;
        posX = x;
        posY = y;
        active = true;
        switch(actorType)
        {
        // Collectible kinds all become type 9 and differ only in value and animation. For example,
        // loading kind 12 gives type 9 with value 100.
        case 12: // '\f'
            type = 9;
            value = 100;
            sprite = new Animation(38);
            break;

        case 10: // '\n'
            type = 9;
            value = 50;
            sprite = new Animation(36);
            break;

        case 13: // '\r'
            type = 9;
            value = 125;
            sprite = new Animation(39);
            break;

        case 14: // '\016'
            type = 9;
            value = 200;
            sprite = new Animation(40);
            break;

        case 11: // '\013'
            type = 9;
            value = 75;
            sprite = new Animation(37);
            break;

        case 24: // '\030'
            sprite = new Animation(13);
            break;

        // update picks hint slot 4 for value -2 and hint slot 3 for value -1. Other values of type
        // 9 never open a hint.
        case 8: // '\b'
            type = 9;
            value = -2;
            sprite = new Animation(41);
            break;

        case 15: // '\017'
            type = 9;
            value = 0;
            sprite = new Animation(43);
            break;

        case 7: // '\007'
            type = 9;
            value = -1;
            sprite = new Animation(42);
            break;

        case 6: // '\006'
            // sprites[2] is the animation shown in the inactive phase, which lasts value updates,
            // and value is read from the stream.
            sprites = new Animation[3];
            sprites[0] = new Animation(54);
            sprites[1] = new Animation(12);
            sprites[2] = new Animation(56);
            sprites[2].configure(0, 0, (byte)3, 0);
            if(stream != null)
                value = stream.readByte();
            sprite = sprites[0];
            // nextInt() & 3 is already 0 to 3, so auxValue starts between 3 and 6 completed loops
            // of the active phase.
            auxValue = (short)(3 + MathUtil.abs(Globals.random.nextInt() & 3));
            active = true;
            break;

        case 5: // '\005'
            sprites = new Animation[3];
            sprites[0] = new Animation(27);
            sprites[1] = new Animation(31);
            sprites[2] = new Animation(5);
            sprite = sprites[0];
            // Type 5 starts inactive, so paint skips its level bar until other code sets active.
            active = false;
            break;

        case 4: // '\004'
            sprite = new Animation(14);
            active = false;
            value = 0;
            break;

        case 3: // '\003'
            if(stream != null)
            {
                // low byte: inverted flag from the stream, high byte: tag
                value = (short)(stream.readBoolean() ? 0 : 1);
                // The mask applies to the shifted tag before the OR, so only the tag's low 8 bits
                // survive. For example, tag 2 with a true flag gives 0 | 512 = 512.
                value = (short)(value | (tag << 8) & 65280);
            }
            sprite = new Animation(45);
            break;

        case 23: // '\027'
            if(stream != null)
            {
                // auxValue is the x of the far end and value its y. paint steps segments from
                // (posX, posY) down towards that point, and type 23 has no sprite.
                auxValue = stream.readShort();
                value = stream.readShort();
            }
            break;

        // Type 1 starts at rest (state 0) on its placed position.
        case 1: // '\001'
            sprite = new Animation(15);
            timer = 0;
            curX = posX;
            curY = posY;
            state = 0;
            break;

        // Kind 22 reads auxValue and then shares the rest of the setup with kinds 20 and 21, which
        // read value only.
        case 22: // '\026'
            if(stream != null)
                auxValue = stream.readShort();
            // fall through

        case 20: // '\024'
        case 21: // '\025'
            if(stream != null)
                value = stream.readShort();
            sprite = new Animation(16);
            state = 0;
            timer = 0;
            curX = posX;
            curY = posY;
            // update flips the step before the first move, so each step here is set pointing away
            // from the far end. Example for kind 20: posX 100 and value 40 give stepX 4, which
            // becomes -4 after the first wait, moving the platform towards 40.
            switch(type)
            {
            case 22: // '\026'
                if(posX > auxValue)
                    stepX = 4;
                else
                    stepX = -4;
                // When posY is below the far end, the two ends are swapped so that posY < value
                // always holds afterwards, which is the order update's kind-22 clamping relies on.
                // curX and curY were set before the swap, so the platform starts at the
                // swapped-out end.
                if(posY > value)
                {
                    stepY = 4;
                    short tmp = posX;
                    posX = auxValue;
                    auxValue = tmp;
                    tmp = posY;
                    posY = value;
                    value = tmp;
                    break;
                }
                stepY = -4;
                break;

            case 21: // '\025'
                stepX = 0;
                if(posY > value)
                    stepY = 4;
                else
                    stepY = -4;
                break;

            case 20: // '\024'
                if(posX > value)
                    stepX = 4;
                else
                    stepX = -4;
                stepY = 0;
                break;
            }
            break;

        // value is the y where the column ends at the bottom; paint builds upward from it to posY.
        case 0: // '\0'
            if(stream != null)
                value = stream.readShort();
            active = false;
            break;

        case 2: // '\002'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        default:
            break;
        }
    }

    /**
     * The method always returns 0. Every hint branch follows the same pattern: it fires only if
     * Player.pendingBonus is at most the hint's slot in Globals.hintsShown. It then sets that slot
     * to -1, flushes input, loads the text and switches to screen 12. Because nearPlayer requires
     * screen != 12, no hint fires while a scene is open.
     */
    public final int update()
    {
        // This is 1 when hints are on, the player is not hurt, no scene is open and the actor
        // is within 40 pixels of the player's box.
        int nearPlayer = (MenuScreen.isHintsOn() && Player.hurtTimer == 0 && GameCanvas.screen != 12 && posX > Player.posX - 40 && posY > Player.posY - Player.currentAnimation.getHeight() - 40 && posX < Player.posX + 40 && posY < Player.posY + 40) ? 1 : 0;
        switch(type)
        {
        case 22: // '\026'
        case 21: // '\025'
        case 20: // '\024'
            // Moving platforms animate in both the waiting and the moving state.
            sprite.tick();
            switch(state)
            {
            // While moving, the position advances by the step and is clamped to whichever end it
            // passes, and the state returns to waiting. Example for kind 20 with posX 40 and value
            // 100: curX goes 44, 48 and so on, is clamped to 100, then waits.
            case 1: // '\001'
                curX += stepX;
                curY += stepY;
                switch(type)
                {
                case 20: // '\024'
                    if(posX < value)
                    {
                        if(curX <= posX)
                        {
                            curX = posX;
                            state = 0;
                        } else
                        if(curX >= value)
                        {
                            curX = value;
                            state = 0;
                        }
                    } else
                    if(posX > value)
                        if(curX <= value)
                        {
                            curX = value;
                            state = 0;
                        } else
                        if(curX >= posX)
                        {
                            curX = posX;
                            state = 0;
                        }
                    break;

                case 21: // '\025'
                    if(posY < value)
                    {
                        if(curY >= value)
                        {
                            curY = value;
                            state = 0;
                        } else
                        if(curY <= posY)
                        {
                            curY = posY;
                            state = 0;
                        }
                    } else
                    if(posY > value)
                        if(curY >= posY)
                        {
                            curY = posY;
                            state = 0;
                        } else
                        if(curY <= value)
                        {
                            curY = value;
                            state = 0;
                        }
                    break;

                case 22: // '\026'
                    // Only posY < value is handled, which load guarantees by swapping. The two
                    // branches cover the far end lying to the right or to the left.
                    if(posX < auxValue && posY < value)
                    {
                        if(curX < posX || curY < posY)
                        {
                            state = 0;
                            curX = posX;
                            curY = posY;
                        } else
                        if(curX > auxValue || curY > value)
                        {
                            curX = auxValue;
                            curY = value;
                            state = 0;
                        }
                        break;
                    }
                    if(posX > auxValue && posY < value)
                    {
                        if(curX > posX || curY < posY)
                        {
                            state = 0;
                            curX = posX;
                            curY = posY;
                        } else
                        if(curX < auxValue || curY > value)
                        {
                            curX = auxValue;
                            curY = value;
                            state = 0;
                        }
                    }
                    break;
                }
                break;

            // timer counts from 0, and the test first passes when timer reaches 51. The platform
            // therefore rests 51 updates at each end before reversing.
            case 0: // '\0'
                timer++;
                if(timer > 50)
                {
                    timer = 0;
                    state = 1;
                    switch(type)
                    {
                    case 20: // '\024'
                        stepX *= -1;
                        break;

                    case 21: // '\025'
                        stepY *= -1;
                        break;

                    case 22: // '\026'
                        stepX *= -1;
                        stepY *= -1;
                        break;
                    }
                }
                break;
            }
            break;

        case 0: // '\0'
            break;

        // In state 0 nothing happens here. State 1 moves to state 2 on the very next update,
        // because timer becomes 1. State 2 falls with speed growing by 4 per update: 8, 12, 16
        // move the actor 4, 6, 8 pixels. State 3 moves by half of a shrinking speed until the
        // speed goes negative. State 4 then rises 2 pixels per update back to posY and resets to
        // state 0.
        case 1: // '\001'
            switch(state)
            {
            case 2: // '\002'
                curY += stepY / 2;
                stepY += 4;
                break;

            case 3: // '\003'
                if(stepY < 0)
                {
                    stepY = -2;
                    state = 4;
                } else
                {
                    curY += stepY / 2;
                    stepY--;
                }
                break;

            case 4: // '\004'
                if(curY <= posY)
                {
                    curY = posY;
                    state = 0;
                    timer = 0;
                } else
                {
                    curY += stepY;
                }
                break;

            case 1: // '\001'
                timer++;
                if(timer > 0)
                {
                    timer = 0;
                    state = 2;
                    sprite.tick();
                    stepY = 8;
                }
                break;
            }
            // This check uses a wider box than nearPlayer (100 pixels to each side). It also
            // zeroes Player.jumpSpeed before opening hint 5.
            if((MenuScreen.isHintsOn() && Player.hurtTimer == 0 && GameCanvas.screen != 12 && posX > Player.posX - 100 && posY > Player.posY - Player.currentAnimation.getHeight() - 40 && posX < Player.posX + 100 && posY < Player.posY + 40) && Player.pendingBonus <= Globals.hintsShown[5])
            {
                Player.jumpSpeed = 0;
                Globals.hintsShown[5] = -1;
                GameCanvas.flushInput();
                MenuScreen.loadTextLines(50, 228, true);
                GameCanvas.screen = 12;
                MenuScreen.enterScene();
            }
            break;

        case 24: // '\030'
            sprite.tick();
            break;

        case 3: // '\003'
            if(nearPlayer != 0 && Player.pendingBonus <= Globals.hintsShown[6])
            {
                Globals.hintsShown[6] = -1;
                GameCanvas.flushInput();
                MenuScreen.loadTextLines(51, 228, true);
                GameCanvas.screen = 12;
                MenuScreen.enterScene();
            }
            break;

        case 4: // '\004'
            if(nearPlayer != 0 && Player.pendingBonus <= Globals.hintsShown[1])
            {
                Globals.hintsShown[1] = -1;
                GameCanvas.flushInput();
                MenuScreen.loadTextLines(46, 228, true);
                GameCanvas.screen = 12;
                MenuScreen.enterScene();
            }
            break;

        // Modes 1 and 5 restart the sprite whenever flag bit 8 is set. Mode 4 animates sprites[1],
        // which paint passes to sprite.draw as an extra animation in that mode. Any other mode
        // leaves the sprite still.
        case 5: // '\005'
            // the high byte of value selects how the sprite is animated
            switch(value >> 8)
            {
            case 1: // '\001'
            case 5: // '\005'
                sprite.tick();
                if((sprite.flags & 8) != 0)
                {
                    sprite.flags |= 4;
                    sprite.restart();
                }
                break;

            case 3: // '\003'
                sprite.tick();
                break;

            case 4: // '\004'
                sprites[1].tick();
                break;
            }
            break;

        // The actor alternates two phases. While active, auxValue counts finished loops.
        // Otherwise it counts updates on sprites[2].
        case 6: // '\006'
            sprite.tick();
            if(active)
            {
                if((sprite.flags & 8) != 0)
                {
                    // In the active phase, sprites[1] plays while more than two loops remain and
                    // sprites[0] plays for the last two. With auxValue 5, the loops after the
                    // first go sprites[1], sprites[1], sprites[1], sprites[0], sprites[0].
                    if(auxValue <= 2)
                        sprite = sprites[0];
                    else
                        sprite = sprites[1];
                    sprite.advance();
                    auxValue--;
                }
            } else
            {
                if((sprite.flags & 8) != 0)
                    sprite.advance();
                auxValue--;
            }
            // A zero or negative value from the stream makes the inactive phase end on the next
            // update, because the counter is already at or below 0 after decrementing.
            if(auxValue <= 0)
            {
                active = !active;
                if(active)
                {
                    sprite = sprites[0];
                    sprite.advance();
                    auxValue = (short)(3 + MathUtil.abs(Globals.random.nextInt() & 3));
                } else
                {
                    sprite = sprites[2];
                    sprite.advance();
                    auxValue = value;
                }
            }
            if(nearPlayer != 0 && Player.pendingBonus <= Globals.hintsShown[2])
            {
                Globals.hintsShown[2] = -1;
                GameCanvas.flushInput();
                MenuScreen.loadTextLines(47, 228, true);
                GameCanvas.screen = 12;
                MenuScreen.enterScene();
            }
            break;

        case 9: // '\t'
            // Only a shown collectible animates or opens a scene. paint also skips it when active
            // is false.
            if(active)
            {
                sprite.tick();
                if(nearPlayer != 0)
                    if(value == -1 && Player.pendingBonus <= Globals.hintsShown[3])
                    {
                        Globals.hintsShown[3] = -1;
                        GameCanvas.flushInput();
                        MenuScreen.loadTextLines(48, 228, true);
                        GameCanvas.screen = 12;
                        MenuScreen.enterScene();
                    } else
                    if(value == -2 && Player.pendingBonus <= Globals.hintsShown[4])
                    {
                        Globals.hintsShown[4] = -1;
                        GameCanvas.flushInput();
                        MenuScreen.loadTextLines(49, 228, true);
                        GameCanvas.screen = 12;
                        MenuScreen.enterScene();
                    }
            }
            break;
        }
        return 0;
    }

    /**
     * All comparisons are inclusive, so rectangles that only touch edges still count as colliding.
     * Types with no shape, including 2 and 16 to 19, never collide. The platform kinds test only
     * the rectangle's bottom edge against a vertical band, so a rectangle collides only when its
     * bottom lies on the platform.
     */
    public final boolean collidesWith(int left, int top, int right, int bottom)
    {
        switch(type)
        {
        case 2: // '\002'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 24: // '\030'
        case 25: // '\031'
        default:
            return false;

        case 22: // '\026'
        case 21: // '\025'
        case 20: // '\024'
            {
            // While moving, the band is shifted by stepY, which matches where the platform is
            // about to be. Example: curY 100, height 8 and stepY -4 accept a bottom from 96 to
            // 104.
            int halfWidth = TileAtlas.getWidth(191) >> 1;
            int height = TileAtlas.getHeight(191);
            int minX = curX - halfWidth;
            int maxX = curX + halfWidth;
            if(state != 0)
            {
                if(minX <= right && left <= maxX && curY + stepY <= bottom && bottom <= curY + height + stepY)
                    return true;
            } else
            if(minX <= right && left <= maxX && curY <= bottom && bottom <= curY + height)
                return true;
            return false;
            }

        case 0: // '\0'
            {
            // The column spans posY - 1 down to value vertically and the width of tile 176
            // horizontally, centred on posX.
            int halfWidth = TileAtlas.getWidth(176) >> 1;
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            int minY = posY - 1;
            if(minX <= right && left <= maxX && minY <= bottom && top <= value)
                return true;
            return false;
            }

        case 1: // '\001'
            {
            int halfWidth = TileAtlas.getWidth(193) >> 1;
            int height = TileAtlas.getHeight(193);
            int minX = curX - halfWidth;
            int maxX = curX + halfWidth;
            // In states 1 to 3 the band is offset by stepY / 2, the same half step update adds to
            // curY while falling.
            if(state != 4 && state != 0)
            {
                int offsetY = stepY / 2;
                if(minX <= right && left <= maxX && curY + offsetY <= bottom && bottom <= curY + height + offsetY)
                    return true;
            } else
            if(minX <= right && left <= maxX && curY <= bottom && bottom <= curY + height)
                return true;
            return false;
            }

        case 4: // '\004'
        case 6: // '\006'
            {
            // The box is anchored at bottom centre: it runs from posY - height up to posY, centred
            // on posX.
            int halfWidth = sprite.getWidth() >> 1;
            int height = sprite.getHeight();
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            int minY = posY - height;
            if(minX <= right && left <= maxX && minY <= bottom && top <= posY)
                return true;
            return false;
            }

        case 5: // '\005'
            {
            int halfWidth = sprite.getWidth() >> 1;
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            // The box has zero height, so only a rectangle spanning the line y = posY can collide.
            if(minX <= right && left <= maxX && posY <= bottom && top <= posY)
                return true;
            return false;
            }

        case 9: // '\t'
            {
            int halfWidth = sprite.getWidth() >> 1;
            int halfHeight = sprite.getHeight() >> 1;
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            int minY = posY - halfHeight;
            int maxY = posY + halfHeight;
            if(minX <= right && left <= maxX && minY <= bottom && top <= maxY)
                return true;
            return false;
            }

        case 3: // '\003'
            {
            // The shift by 3 makes the half-width one eighth of the tile width. For example, a
            // 32-pixel tile gives halfWidth 4, so the box is 8 pixels wide.
            int halfWidth = TileAtlas.getWidth(108) >> 3;
            int height = TileAtlas.getHeight(108);
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            int minY = posY - height;
            if(minX <= right && left <= maxX && minY <= bottom && top <= posY)
                return true;
            return false;
            }

        case 23: // '\027'
            {
            // The hit area is a 3-pixel-wide strip rising from posY by the height of tile 194.
            // When the far end lies to one side, the strip moves inward from posX by half the
            // segment tile width less the inset.
            int inset = (TileAtlas.getWidth(187) >> 1) - 2;
            int ropeX;
            if(auxValue == posX)
            {
                ropeX = posX;
            } else
            {
                if(auxValue < posX)
                {
                    ropeX = posX + (TileAtlas.getWidth(170) >> 1) - inset;
                } else
                {
                    ropeX = posX - (TileAtlas.getWidth(172) >> 1) + inset;
                }
            }
            int minX = ropeX - 1;
            int maxX = ropeX + 1;
            int minY = posY - TileAtlas.getHeight(194);
            if(minX <= right && left <= maxX && minY <= bottom && top <= posY)
                return true;
            return false;
            }
        }
    }

    /**
     * camX and camY are the world coordinates of the view's top-left corner, and the view is fixed
     * at 240 by 320. Each case culls by its own bounds and draws at world position minus camera.
     */
    public final void paint(Graphics graphics, int camX, int camY)
    {
        int right = camX + 240;
        int bottom = camY + 320;
        switch(type)
        {
        case 2: // '\002'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 25: // '\031'
        default:
            break;

        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
            {
            int halfWidth = sprite.getWidth() >> 1;
            int minX = curX - halfWidth;
            int maxX = curX + halfWidth;
            int maxY = curY + sprite.getHeight();
            if(maxX >= camX && minX <= right && maxY >= camY && curY <= bottom)
                sprite.draw(graphics, curX - camX, curY - camY);
            break;
            }

        case 1: // '\001'
            {
            int halfWidth = sprite.getWidth() >> 1;
            int minX = curX - halfWidth;
            int maxX = curX + halfWidth;
            int maxY = curY + sprite.getHeight();
            if(maxX >= camX && minX <= right && maxY >= camY && curY <= bottom)
                sprite.draw(graphics, curX - camX, curY - camY);
            break;
            }

        case 0: // '\0'
            {
            int tileHeight = TileAtlas.getHeight(176);
            int tileWidth = TileAtlas.getWidth(176);
            int halfWidth = tileWidth >> 1;
            int x = posX;
            int y = value;
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            // If firstBlockingTile reports a tile other than 176, that tile is drawn as the base
            // and the base is moved 7 pixels lower.
            int tile = Globals.firstBlockingTile(x - halfWidth, y, x + halfWidth, y + tileHeight, true);
            if(tile != 176)
                y += 7;
            if(maxX >= camX && minX <= right && y >= camY && y - tileHeight <= bottom)
                TileAtlas.drawTile(graphics, x - camX, y - camY, tileWidth, tileHeight, tile, 33);
            // stack segments upwards until the top at posY, clipping the last one
            for(int segmentY = y - tileHeight; segmentY > posY; segmentY -= tileHeight)
            {
                if(maxX >= camX && minX <= right && segmentY >= camY && segmentY - tileHeight <= bottom)
                {
                    // The last segment is shortened so it ends exactly at posY. Example: y 100,
                    // tile height 16 and posY 70 put the segment at 84; since 68 < 70, the height
                    // becomes 14 and the segment is drawn at 70, which ends the loop.
                    if(segmentY - tileHeight < posY)
                    {
                        tileHeight = segmentY - posY;
                        segmentY -= tileHeight;
                        TileAtlas.drawTile(graphics, x - camX, segmentY - camY, tileWidth, tileHeight, 176, 17);
                    } else
                    {
                        TileAtlas.drawTile(graphics, x - camX, segmentY - camY, tileWidth, tileHeight, 176, 33);
                    }
                }
            }

            break;
            }

        case 3: // '\003'
            {
            // teleporterCount is static and shared, so it advances once for every type-3 actor
            // painted, not once per frame.
            int frame = TileAtlas.frameFor(teleporterCount);
            // Each paint sets the frame from the shared counter and an offset of minus half that
            // frame's width. It then falls through to the bottom-centred drawing used by types 4
            // and 6.
            sprite.configure(0, 1, (byte)0, frame);
            sprite.configure(0, 1, (byte)1, -(TileAtlas.getWidth(frame) >> 1));
            teleporterCount++;
            }
            // fall through

        case 4: // '\004'
        case 6: // '\006'
            {
            int halfWidth = sprite.getWidth() >> 1;
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            int minY = posY - sprite.getHeight();
            if(maxX >= camX && minX <= right && posY >= camY && minY <= bottom)
                sprite.draw(graphics, posX - camX, posY - camY);
            break;
            }

        case 5: // '\005'
            {
            // Culling uses the frame size of sprites[2], whichever sprite is drawn.
            int halfWidth = sprites[2].getFrameWidth() >> 1;
            int minX = posX - halfWidth;
            int maxX = posX + halfWidth;
            int minY = posY - sprites[2].getFrameHeight();
            if(maxX >= camX && minX <= right && posY >= camY && minY <= bottom)
            {
                if(active)
                {
                    // The low byte of value is the bar level out of 5. Example: barHeight 20 and
                    // level 2 put barY 8 pixels above posY plus 1 more, so the bar is 9 pixels
                    // tall. Level 5 gives the full 20.
                    int level = value & 255;
                    int barHeight = TileAtlas.getHeight(112);
                    int barWidth = TileAtlas.getWidth(112);
                    int barX = posX + halfWidth - camX;
                    int barY = posY - (level * barHeight) / 5 - camY;
                    if(level != 5)
                        barY--;
                    TileAtlas.drawTile(graphics, barX, barY, barWidth, posY - camY - barY, 112, 20);
                }
                int mode = value >> 8;
                // In mode 4, sprites[1], which update animates in that mode, is drawn together
                // with sprite.
                if(mode == 4)
                    sprite.draw(graphics, posX - camX, posY - camY, sprites[1], null);
                else
                    sprite.draw(graphics, posX - camX, posY - camY);
            }
            break;
            }

        case 9: // '\t'
            if(active)
            {
                int halfWidth = sprite.getWidth() >> 1;
                int halfHeight = sprite.getHeight() >> 1;
                int minX = posX - halfWidth;
                int maxX = posX + halfWidth;
                int minY = posY - halfHeight;
                int maxY = posY + halfHeight;
                if(maxX >= camX && minX <= right && maxY >= camY && minY <= bottom)
                    sprite.draw(graphics, posX - camX, posY - camY);
            }
            break;

        case 24: // '\030'
            {
            // Unlike the other types, type 24 is anchored at its top-left corner.
            int maxX = posX + sprite.getWidth();
            int maxY = posY + sprite.getHeight();
            if(maxX >= camX && posX <= right && maxY >= camY && posY <= bottom)
                sprite.draw(graphics, posX - camX, posY - camY);

            break;
            }

        case 23: // '\027'
            {
            int capHeight = TileAtlas.getHeight(194);
            int capWidth = TileAtlas.getWidth(194);
            int stepPerSegment = 0;
            int capOffset = 0;
            int clearTile;
            int segmentTile;
            // The tile pair depends on where the far end lies: straight below, to the left or to
            // the right. The sideways pairs also shift each segment horizontally.
            if(auxValue == posX)
            {
                clearTile = 146;
                segmentTile = 187;
            } else
            if(auxValue < posX)
            {
                clearTile = 169;
                segmentTile = 170;
            } else
            {
                clearTile = 171;
                segmentTile = 172;
            }
            int segmentWidth = TileAtlas.getWidth(segmentTile);
            int segmentHeight = TileAtlas.getHeight(segmentTile);
            if(auxValue < posX)
            {
                // Each segment moves by half the segment width minus 2 towards the far end. For
                // example, a 12-pixel segment steps 4 pixels.
                stepPerSegment = -((segmentWidth >> 1) - 2);
                capOffset = -((TileAtlas.getWidth(187) >> 1) - 3);
            } else
            if(auxValue > posX)
            {
                stepPerSegment = (segmentWidth >> 1) - 2;
                capOffset = (TileAtlas.getWidth(187) >> 1) - 3;
            }
            int x = posX;
            int y = posY;
            // Segments are drawn from posY while y < value, so a value at or above posY draws no
            // segments and only the two caps. Each segment picks its tile by whether
            // firstBlockingTile returns 176 there.
            for(; y < value; y += segmentHeight)
            {
                if(x + segmentWidth >= camX && x - segmentWidth <= right && y + segmentHeight >= camY && y <= bottom)
                    if(Globals.firstBlockingTile(x, y, x + segmentWidth, y + segmentHeight, false) == 176)
                        TileAtlas.drawTile(graphics, x - camX, y - camY, segmentWidth, segmentHeight, clearTile, 17);
                    else
                        TileAtlas.drawTile(graphics, x - camX, y - camY, segmentWidth, segmentHeight, segmentTile, 17);
                x += stepPerSegment;
            }

            // The top cap sits one step back from posX, and the bottom cap one step past auxValue,
            // each adjusted by capOffset.
            x = posX - stepPerSegment + capOffset;
            y = posY;
            if(x + capWidth >= camX && x - capWidth <= right && y >= camY && y - capHeight <= bottom)
                TileAtlas.drawTile(graphics, x - camX, y - camY, capWidth, capHeight, 194, 33);
            x = auxValue + stepPerSegment - capOffset;
            y = value;
            if(x + capWidth >= camX && x - capWidth <= right && y + capHeight >= camY && y <= bottom)
                TileAtlas.drawTile(graphics, x - camX, y - camY, capWidth, capHeight, 194, 17);
            break;
            }
        }
    }

    /**
     * After load this is 9 for every collectible kind, so update, collidesWith and paint never see
     * 7, 8 or 10 to 15.
     */
    public byte type;
    public short posX;
    public short posY;
    /**
     * value depends on type: a score or hint selector (9), the column's bottom y (0), the far-end
     * x or y (20 to 22, 23), an inactive-phase length (6), a low-byte flag with the tag in the
     * high byte (3), or a low-byte level with a mode in the high byte (5).
     */
    public short value;
    /**
     * auxValue is the far-end x for types 22 and 23, and the phase counter for type 6.
     */
    public short auxValue;
    /**
     * curX and curY hold the live position of types 1 and 20 to 22, while posX and posY keep the
     * placed position.
     */
    public short curX;
    public short curY;
    public byte stepX;
    public byte stepY;
    /**
     * For platforms, 0 is waiting and 1 is moving. For type 1 the phases run 0 to 4, as update
     * describes.
     */
    public byte state;
    /**
     * timer counts the wait before a platform moves, and gives one update of delay in state 1 of
     * type 1.
     */
    private int timer;
    public Animation sprite;
    public Animation sprites[];
    /**
     * For type 9, false hides the object and stops its animation. For type 6 it selects the active
     * phase, and for type 5 whether the bar is drawn.
     */
    public boolean active;
    /**
     * teleporterCount is static and never reset here, so its value carries over between levels and
     * instances.
     */
    public static byte teleporterCount = 0;
    private GameCanvas canvas;
}
