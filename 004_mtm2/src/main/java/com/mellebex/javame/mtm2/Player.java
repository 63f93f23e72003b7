/*
 * Keeps the single player character in static fields and advances it one frame at a time. Each
 * frame, update applies gravity, ticks the animations and follows the numeric `state`: 0 is normal
 * movement, 1 is while useAction's type-3 transfer plays, 2 is operating a type-5 sprite, 3 is
 * launched by one, 4 to 6 move vertically along a type-0 sprite, and 7 passes through a type-23
 * sprite. It then runs the hurt and blink timers. Input methods such as moveLeft, steer and
 * useAction change speeds and state between frames, interact reacts to sprite contacts and records
 * selectedIndex, and applyMovement walks the probe pixel by pixel through checkProbe. update
 * dereferences currentAnimation, which only setAnimationState assigns, so startLevel must run
 * before the first frame.
 */
package com.mellebex.javame.mtm2;

import javax.microedition.lcdui.Graphics;

/** The player character. */
public final class Player {

   // Current position and collision probe coordinates
   public static int  posX       = 0;
   /**
    * posY is the bottom edge of the player: checkProbe and draw measure the frame height upward
    * from it. posX is the centre of the 16-pixel-wide box that checkProbe tests.
    */
   public static int  posY       = 0;
   /**
    * applyMovement advances probeX and probeY one pixel at a time ahead of posX and posY.
    * checkProbe may shift probeY by a tile collision result and copy it into posY.
    */
   public static int  probeX     = 0;
   public static int  probeY     = 0;

   // Downward distance accumulated while falling
   public static int  momentum   = 0;
   /**
    * facingRight picks the left or right variant in setAnimationState and the star overlay in
    * update and draw.
    */
   public static boolean facingRight = true;
   /**
    * moveDirection drives states 4 to 6. In state 4, 1 adds 5 to posY each frame and -1 subtracts
    * 5. In states 5 and 6, -1 and 1 pick the next state, and 0 holds still.
    */
   public static byte moveDirection;

   // Axis speeds and fixed-point velocities for jump/physics
   public static int  speedLeft;
   /**
    * speedRight moves toward +x and speedLeft toward −x, in whole pixels per frame. velocityUp pushes
    * up and velocityDown pushes down, both in fixed point.
    */
   public static int  speedRight;
   /**
    * Both velocities are built with MathUtil.toFixed. applyMovement moves toInt(velocityDown −
    * velocityUp) pixels per frame, and a positive result means down.
    */
   public static long velocityUp;
   public static long velocityDown;
   /**
    * jumpSpeed is fixed point while state 0 reads it through jumpMode, but whole pixels in state
    * 3. update converts it back with toFixed when state 3 ends.
    */
   public static int  jumpSpeed;

   // Ground and platform-riding flags
   public static boolean onGround;
   /**
    * Set by interact for sprite types 20 to 22. While it is set, update carries the player along
    * with that sprite's step.
    */
   public static boolean onMovingPlatform;
   /**
    * Set by interact for sprite type 1. update then follows the sprite's curY or part of its
    * stepY, depending on the sprite's state.
    */
   public static boolean onFallingPlatform;
   /**
    * Set by a type-4 contact. It stops stopMoving from clearing the jump speed and upward
    * velocity, and it is cleared on a landing while the animation state is 4.
    */
   public static boolean bouncing;

   /**
    * Copy of the frame counter given to update; draw uses its low bit to flicker the star overlay.
    */
   public static byte lastFrame;
   /**
    * Bit flags read by update in state 0: 1 and 2 give sideways drift, and 4 and 8 are one-shot
    * vertical changes. In state 3 the values 1 or 2 are read directly.
    */
   public static byte jumpMode;
   /**
    * setAnimationState does nothing while this is false. takeDamage clears it after switching to
    * the hit animation, so later requests are ignored until some caller sets it true again.
    */
   public static boolean stateChangeAllowed;
   /**
    * The animation state last accepted by setAnimationState, and many branches test it. A request
    * equal to it is ignored, so moveLeft, moveRight and steer set it to 0 first to force a switch
    * to 4.
    */
   public static int  currentState;
   /**
    * Null until the first setAnimationState call.
    */
   public static Animation currentAnimation;

   // Timers for hurt and flash effect
   public static int  hurtTimer    = 0;
   /**
    * Also starts at 30, but counts down only once hurtTimer is no longer above 1, toggling
    * visibility for the blink.
    */
   public static int  flashTimer   = 0;

   // Animation instances
   public static Animation idleLeft    = new Animation(0);
   /**
    * Each Animation is built once when the class loads and then reused. setAnimationState only
    * changes which one currentAnimation names and resets or changes its flags.
    */
   public static Animation idleRight   = new Animation(1);
   public static Animation runRight    = new Animation(3);
   public static Animation runLeft     = new Animation(2);
   public static Animation hurtAnimation     = new Animation(33);
   public static Animation jumpAnimation     = new Animation(11);
   public static Animation climbAnimation    = new Animation(10);
   public static Animation slideAnimation    = new Animation(8);
   public static Animation fallAnimation     = new Animation(9);
   public static Animation swimAnimation     = new Animation(6);
   public static Animation spinRightAnimation = new Animation(34);
   public static Animation spinLeftAnimation  = new Animation(35);
   public static Animation pushAnimation     = new Animation(49);
   public static Animation crouchAnimation   = new Animation(7);
   /**
    * setAnimationState never makes these three currentAnimation; draw passes them as overlays on
    * the current animation.
    */
   public static Animation shieldIcon        = new Animation(28);
   public static Animation starIconLeft      = new Animation(29);
   public static Animation starIconRight     = new Animation(30);
   public static Animation throwAnimation    = new Animation(4);
   public static Animation deathAnimation    = new Animation(48);

   public static int  pendingBonus = 0;
   public static int  pendingStars = 0;

   // Movement state, visibility and interaction targets
   public static int  state;
   /**
    * When false, draw skips the normal frame. In state 7 it draws the partial frames at the
    * sprite's entry and exit instead.
    */
   public static boolean visible      = true;
   /**
    * The number of blocked vertical steps applyMovement absorbs before it treats one as a landing.
    * A type-4 contact sets it to 1.
    */
   public static byte jumpLock     = 0;
   /**
    * Index into Globals.sprites of the sprite the player touches or rides, or -1. In state 0,
    * update resets it to -1 in every frame where no platform flag is set, so a selection made by
    * interact lasts only until that point.
    */
   public static int  selectedIndex;
   /**
    * Holds the destination slot found by useAction for a type-3 transfer. During state 3 it holds
    * the type-5 sprite that launched the player.
    */
   public static int  grabbedIndex;

   // Lives, score, shield equipment flags and invincibility timing
   public static int  lives         = 0;
   public static int  score         = 0;
   /** Highest unlocked level, counted from 0; kept in the settings record. */
   public static int  maxLevel      = 0;
   /**
    * Set by a type-9 pickup with value -1 and cleared by addScore. draw adds shieldIcon while it
    * is set.
    */
   public static boolean shieldActive   = false;
   /**
    * Frames of invincibility. Each type-9 pickup with value -2 adds 200, and update lowers it by
    * one per frame.
    */
   public static int  invincibleTimer = 0;

   public static boolean timeLow   = false;

   // Hint banner sequence
   private static byte comboIndex = 0;
   /**
    * Up to three text ids for MenuScreen.loadTextLines, with -1 ending the sequence early;
    * comboIndex is the one currently shown.
    */
   private static int[] comboIds = {-1, -1, -1};
   /**
    * Frames the current text stays on screen (75 per text), counted down in draw. The value -1,
    * set by moveUp and useAction, stops both the count-up in update and the drawing until
    * something resets it to 0.
    */
   private static int comboTimer = 0;
   /**
    * Frames counted by update while selectedIndex is a type-5 sprite and no text is showing; it
    * resets when that stops.
    */
   private static int comboCounter = 0;

   /** Initializes player stats for a new run. */
   public static void resetForNewGame() {
      // A new run starts with 3 lives, the same cap a type-9 pickup with value 0 respects.
      lives = 3;
      score = 0;
      // Clearing flashTimer here keeps startLevel from playing sound 4 at the start of a new run.
      flashTimer = 0;
   }

   /** Sets up position, animation and state when a level begins. */
   public static boolean startLevel() {
      visible = true;
      state = 0;
      lastFrame = 0x00;
      // The player spawns at the scroll start point from Globals. The probe coordinates must equal
      // posX and posY before any movement.
      posX = Globals.scrollStartX;
      posY = Globals.scrollStartY;
      probeX = posX;
      probeY = posY;
      shieldActive = false;
      invincibleTimer = 0;
      speedLeft = 0;
      speedRight = 0;
      velocityUp = 0L;
      velocityDown = 0L;
      onMovingPlatform = false;
      onFallingPlatform = false;
      onGround = false;
      bouncing = false;
      jumpMode = 0;
      momentum = 0;
      hurtTimer = 0;
      stateChangeAllowed = true;
      // stateChangeAllowed was just set true, so this picks the idle animation. If currentState is
      // already 1, nothing changes and currentAnimation keeps its previous object.
      setAnimationState(1);
      selectedIndex = -1;
      grabbedIndex = -1;
      GameCanvas.setClock(GameCanvas.levelSeconds);
      // startLevel does not clear flashTimer, so a value left above 0 by earlier damage plays
      // sound 4. Because hurtTimer is now 0, update also keeps blinking until flashTimer runs out.
      if (flashTimer > 0) {
         GameCanvas.playSound((byte) 4);
      }
      timeLow = false;
      // The banner starts on the single-text sequence 0 with the counter at 0, so the text appears
      // after 26 frames on a type-5 sprite.
      selectCombo(0, true);
      return true;
   }

   /** Selects the banner text sequence for the given set. */
   private static void selectCombo(int sequence, boolean immediate) {
      // Each case fills all three slots, so no ids remain from an earlier sequence. Any other
      // sequence value leaves comboIds unchanged but still restarts the counters.
      switch (sequence) {
         case 0:
            comboIds[0] = 34;
            comboIds[1] = -1;
            comboIds[2] = -1;
            break;
         case 1:
            comboIds[0] = 35;
            comboIds[1] = 36;
            comboIds[2] = 40;
            break;
         case 2:
            comboIds[0] = 37;
            comboIds[1] = 38;
            comboIds[2] = 40;
            break;
         case 3:
            comboIds[0] = 39;
            comboIds[1] = 40;
            comboIds[2] = -1;
            break;
      }
      comboIndex = 0;
      comboTimer = 0;
      // update increments the counter and shows the text once it passes 25. Starting at 0
      // therefore needs 26 frames, while starting at 25 shows the text on the next frame spent on
      // a type-5 sprite.
      if (immediate) {
         comboCounter = 0;
      } else {
         comboCounter = 25;
      }
   }

   /** Per-frame update; frame is the frame counter. */
   public static int update(byte frame) {
      // Stored so draw can flicker the star overlay from it.
      lastFrame = frame;
      
      if (!onGround) {
         // Airborne, upward velocity decays by gravity each frame and is then nudged one whole
         // unit up or down by the parity of its integer part. Once it is no more than gravity it
         // becomes 0, and downward velocity grows by 2·gravity per frame.
         if (velocityUp > Globals.gravity) {
            velocityUp = MathUtil.sub(velocityUp, Globals.gravity);
            if ((MathUtil.toInt(velocityUp) & 1) == 0) {
               velocityUp = MathUtil.add(velocityUp, MathUtil.toFixed(1));
            } else {
               velocityUp = MathUtil.sub(velocityUp, MathUtil.toFixed(1));
            }
         } else {
            velocityUp = 0;
            velocityDown = MathUtil.add(velocityDown, Globals.gravity << 1);
         }
      }
      
      // The star overlay animation advances only on even timer values, at half the frame rate,
      // while the timer itself drops every frame.
      if (invincibleTimer > 0) {
         if ((invincibleTimer & 1) == 0) {
            if (facingRight) {
               starIconRight.tick();
            } else {
               starIconLeft.tick();
            }
         }
         invincibleTimer--;
      }
      
      currentAnimation.tick();
      // Bit 8 of the current animation's flags is checked right after the tick, and only then does
      // the follow-up below run for the current animation state.
      if ((currentAnimation.flags & 8) != 0) {
         // After animation 11 in state 1, the player moves to two pixels above the destination
         // sprite found by useAction. Globals is given that point as its target and rebuilds its
         // cache, and animation 12 plays there.
         if (currentState == 11 && isSpriteOfType(grabbedIndex, 3)) {
            posX = Globals.sprites[grabbedIndex].posX;
            posY = Globals.sprites[grabbedIndex].posY - 2;
            probeX = posX;
            probeY = posY;
            Globals.targetX = posX;
            Globals.targetY = posY;
            Globals.buildCache();
            setAnimationState(12);
         } else if (currentState == 12) {
            state = 0;
            stopMoving();
         } else if (currentState == 10) {
            setAnimationState(3);
         } else if (currentState == 13) {
            currentAnimation.flags |= 4;
         } else if (currentState != 7 && currentState != 8 && currentState != 9) {
            if (currentState == 6) {
               visible = false;
            }
         } else {
            currentAnimation.flags |= 4;
            currentAnimation.hold();
         }
      }
      
      // Banner hint check
      if (isSpriteOfType(selectedIndex, 5) && comboTimer == 0) {
         comboCounter++;
         if (comboCounter > 25) {
            comboCounter = 0;
            comboTimer = 75;
            // The text is loaded once here; draw then counts comboTimer down and moves on to the
            // next id.
            MenuScreen.loadTextLines(comboIds[comboIndex], 240, false);
         }
      } else if (comboCounter != 0) {
         comboCounter = 0;
      }
      
      if (state == 0) {
         // Normal movement
         if (posY > Globals.mapPixelHeight && hurtTimer == 0) {
            hurtTimer = 30;
            flashTimer = 30;
            jumpSpeed = 0;
            speedLeft = 0;
            speedRight = 0;
            onGround = false;
            jumpLock = 0;
            lives--;
            GameCanvas.playSound((byte) 1);
         }
         
         if (!onMovingPlatform && !onFallingPlatform) {
            selectedIndex = -1;
         } else {
            // onMovingPlatform and onFallingPlatform are set only by interact, together with selectedIndex,
            // so the index is used here without a range check.
            if (onMovingPlatform) {
               // A moving sprite with a nonzero state carries the player by its per-frame step; a
               // stopped one pins posY to its curY.
               if (Globals.sprites[selectedIndex].state != 0) {
                  posX += Globals.sprites[selectedIndex].stepX;
                  posY += Globals.sprites[selectedIndex].stepY;
               } else {
                  posY = Globals.sprites[selectedIndex].curY;
               }
            }
            
            if (onFallingPlatform) {
               // A sinking sprite in state 2 carries the player at half its step. Once the
               // player's top passes the map bottom, the player is hidden and the sprite is
               // deactivated and put into state 4 with stepY -4.
               if (Globals.sprites[selectedIndex].state == 2) {
                  posY += Globals.sprites[selectedIndex].stepY / 2;
                  if (posY - currentAnimation.getHeight() > Globals.mapPixelHeight) {
                     visible = false;
                     Globals.sprites[selectedIndex].stepY = -4;
                     Globals.sprites[selectedIndex].state = 4;
                     Globals.sprites[selectedIndex].sprite.tick();
                     Globals.sprites[selectedIndex].active = false;
                  }
               } else if (Globals.sprites[selectedIndex].active) {
                  posY = Globals.sprites[selectedIndex].curY;
               } else if (Globals.sprites[selectedIndex].state == 3) {
                  posY += Globals.sprites[selectedIndex].stepY / 2;
               } else if (Globals.sprites[selectedIndex].state == 4) {
                  posY += Globals.sprites[selectedIndex].stepY;
               }
            }
         }
         
         // In jumpMode, bits 1 and 2 pick speedLeft or speedRight from jumpSpeed, which is fixed
         // point here. Bits 4 and 8 change velocityUp once by half of jumpSpeed and then clear
         // themselves. jumpSpeed drops by MathUtil.randomRange(1, 5) each frame, and the mode
         // clears once it is no longer positive.
         if (jumpMode != 0) {
            if ((jumpMode & 1) != 0) {
               speedLeft = MathUtil.toInt(jumpSpeed);
               speedRight = 0;
            } else if ((jumpMode & 2) != 0) {
               speedLeft = 0;
               speedRight = MathUtil.toInt(jumpSpeed);
            }
            
            if ((jumpMode & 4) != 0) {
               velocityUp += (jumpSpeed >> 1);
               jumpMode &= ~4;
            } else if ((jumpMode & 8) != 0) {
               velocityUp -= (jumpSpeed >> 1);
               jumpMode &= ~8;
            }
            
            if (jumpSpeed > 0) {
               jumpSpeed -= MathUtil.randomRange(1L, 5L);
            } else {
               jumpMode = 0;
            }
         }
         
         // applyMovement runs after the platform and jumpMode adjustments, so it uses this frame's
         // speeds.
         applyMovement();
      } else if (state == 2) {
         // With animation state 9, the sprite is set back to its first frame set, value 0 and
         // inactive before its mode is read.
         if (currentState == 9) {
            Globals.sprites[selectedIndex].value = 0;
            Globals.sprites[selectedIndex].sprite = Globals.sprites[selectedIndex].sprites[0];
            Globals.sprites[selectedIndex].sprite.reset();
            Globals.sprites[selectedIndex].active = false;
         }
         
         // The type-5 sprite's value packs a mode in the high byte and a count from 1 to 5 in the
         // low byte. useAction starts mode 0 and moveDown turns it into 1. This branch turns 1
         // into 2 once the sprite's animation sets bit 8. useAction turns 2 into 3, and turns 3
         // into 4 after a tile test. moveUp turns any mode below 4 into 5.
         int secondary = Globals.sprites[selectedIndex].value >> 8;
         int primary = Globals.sprites[selectedIndex].value & 0xFF;
         
         if (secondary == 1) {
            if ((Globals.sprites[selectedIndex].sprite.flags & 8) != 0) {
               Globals.sprites[selectedIndex].value = (short) (primary | 0x0200);
            }
         } else if (secondary == 5) {
            // Mode 5 ends the session once the sprite's animation sets bit 8. The sprite is reset
            // and deactivated, and the player returns to state 0, visible.
            if ((Globals.sprites[selectedIndex].sprite.flags & 8) != 0) {
               Globals.sprites[selectedIndex].value = 0;
               Globals.sprites[selectedIndex].sprite = Globals.sprites[selectedIndex].sprites[0];
               Globals.sprites[selectedIndex].sprite.reset();
               Globals.sprites[selectedIndex].active = false;
               state = 0;
               visible = true;
               selectCombo(0, true);
            }
         } else if (secondary == 4) {
            // Mode 4 waits for bit 8 on the sprite's second frame set, which useAction restarted,
            // and then launches the player.
            if ((Globals.sprites[selectedIndex].sprites[1].flags & 8) != 0) {
               // range grows with the count: a count of 3 gives 3·2+2 = 8, and a diagonal frame
               // scales that by 10/14 to 80/14 = 5 in integer division.
               int range = primary * 2 + 2;
               int halfWidth = Globals.sprites[selectedIndex].sprite.getWidth() >> 1;
               
               // Frame 0 or 2 launches straight up from the sprite's x, frame 1 to the left from
               // its left edge, and frame 3 to the right from its right edge. The sprite's state
               // records which, and any other frame keeps the sprite's state and posX.
               switch (Globals.sprites[selectedIndex].sprite.frame) {
                  case 0:
                  case 2:
                     Globals.sprites[selectedIndex].state = 0;
                     posX = Globals.sprites[selectedIndex].posX;
                     break;
                  case 1:
                     Globals.sprites[selectedIndex].state = 1;
                     posX = Globals.sprites[selectedIndex].posX - halfWidth;
                     range = range * 10 / 14;
                     if (facingRight) {
                        facingRight = false;
                     }
                     break;
                  case 3:
                     Globals.sprites[selectedIndex].state = 2;
                     posX = Globals.sprites[selectedIndex].posX + halfWidth;
                     range = range * 10 / 14;
                     if (!facingRight) {
                        facingRight = true;
                     }
                     break;
               }
               
               // Launch speed solves v² − c·v + 2·c·s = 0 for v, with c = negGravity and s =
               // distance, both fixed point. velocityUp takes the root (c + √(c² − 8·c·s)) / 2.
               long negGravity = -Globals.gravity;
               // The distance is range plus two tiles, turned into pixels with tileSize and then
               // into fixed point.
               long distance = MathUtil.toFixed((range + 2) * TileSet.tileSize);
               long negGravitySquared = negGravity * negGravity;
               long negGravityTimesDistance = negGravity * distance;
               long discriminant = negGravitySquared - (negGravityTimesDistance << 3);
               long root = 0;
               
               // Integer square root by Newton iteration
               if (discriminant > 0L) {
                  // Each step averages the estimate with discriminant/estimate, and the loop stops
                  // once the estimate no longer falls. For 10 the estimates go 10, 5, 3, 3, so
                  // root ends at 3, the floor of √10. When the discriminant is not above 0, root
                  // stays 0.
                  long estimate = discriminant;
                  do {
                     root = estimate;
                     estimate = (discriminant / estimate + estimate) >> 1;
                  } while (root > estimate);
               }
               
               velocityUp = (negGravity + root) >> 1;
               // Downward velocity restarts at 0, so the launch begins with velocityUp alone.
               velocityDown = 0;
               
               switch (Globals.sprites[selectedIndex].state) {
                  case 0:
                     // A straight-up launch (sprite state 0) gets no sideways speed.
                     jumpSpeed = 0;
                     break;
                  case 1:
                  case 2:
                     // Sideways launches get jumpSpeed in whole units (toInt), because state 3
                     // copies it straight into speedLeft or speedRight. Mode 0 launches get no
                     // sideways speed.
                     jumpSpeed = MathUtil.toInt(distance / (1 - velocityUp / negGravity));
                     break;
               }
               
               setAnimationState(14);
               // The launch starts above the sprite, lifted by the height of its frame.
               posY -= Globals.sprites[selectedIndex].sprite.getHeight();
               // The sprite goes back to mode 0 with count 1 and is deactivated.
               Globals.sprites[selectedIndex].value = 1;
               Globals.sprites[selectedIndex].active = false;
               // grabbedIndex keeps the launcher, so state 3 can reset its frames when the rise
               // ends.
               grabbedIndex = selectedIndex;
               // Sprite mode 1 or 2 becomes the jumpMode that state 3 reads: 1 drives speedLeft
               // and 2 drives speedRight.
               jumpMode = Globals.sprites[selectedIndex].state;
               selectedIndex = -1;
               onGround = false;
               state = 3;
               visible = true;
               
               selectCombo(0, true);
            }
         }
      } else if (state == 3) {
         switch (jumpMode) {
            case 1:
               speedLeft = jumpSpeed;
               speedRight = 0;
               break;
            case 2:
               speedLeft = 0;
               speedRight = jumpSpeed;
               break;
         }
         
         // Once upward velocity is gone, the launcher returns to its first frame set and state 0
         // resumes. jumpSpeed is turned back into fixed point, so the jumpMode handling in state 0
         // continues the sideways drift.
         if (velocityUp <= 0L) {
            Globals.sprites[grabbedIndex].sprite = Globals.sprites[grabbedIndex].sprites[0];
            Globals.sprites[grabbedIndex].sprite.reset();
            grabbedIndex = -1;
            state = 0;
            jumpSpeed = (int) MathUtil.toFixed(jumpSpeed);
         }
         
         applyMovement();
      } else if (state == 4) {
         // Vertical movement runs only while the player is not hurt. onGround stays set and
         // jumpMode cleared, so gravity and the drift code stay out of it.
         if (hurtTimer == 0) {
            if (!onGround) {
               onGround = true;
            }
            if (jumpMode != 0) {
               jumpMode = 0;
            }
            
            posY += 5 * moveDirection;
            
            // The sprite's value bounds posY here. Reaching value − 1 with moveDirection 1 ends
            // the movement in state 0, standing on the ground.
            if (moveDirection == 1 && posY > Globals.sprites[selectedIndex].value - 1) {
               posY = Globals.sprites[selectedIndex].value - 1;
               moveDirection = 0;
               state = 0;
               velocityUp = 0L;
               velocityDown = Globals.gravity;
               onGround = true;
               stopMoving();
            }
         } else if (currentState == 9 && currentAnimation.frame == 2) {
            state = 0;
            velocityDown = Globals.gravity;
         }
      } else if (state == 6) {
         // State 6 is a hand-off. -1 goes to state 5 with animation 17. 1 puts posY below the
         // sprite's y by the height of tile frame 176, records the shift in Globals.deltaY and
         // resumes state 4.
         if (moveDirection == -1) {
            state = 5;
            setAnimationState(17);
         } else if (moveDirection == 1) {
            int height = TileAtlas.getHeight(176);
            Globals.deltaY = -height;
            Globals.shakeStepY = 0;
            posY = Globals.sprites[selectedIndex].posY + height;
            state = 4;
         }
      } else if (state == 5) {
         // State 5 is the other hand-off: -1 finishes in state 0 and 1 goes to state 6.
         if (moveDirection == -1) {
            moveDirection = 0;
            state = 0;
            stopMoving();
         } else if (moveDirection == 1) {
            state = 6;
            setAnimationState(17);
         }
      } else if (state == 7) {
         // These four sizes come from TileAtlas frames and set only the sink depth and the
         // horizontal offsets at the exit.
         int playerHeight = TileAtlas.getHeight(184);
         int capHeight = TileAtlas.getHeight(194);
         int segmentStep = (TileAtlas.getWidth(170) >> 1) - 2;
         int capOffset = (TileAtlas.getWidth(187) >> 1) - 3;
         
         // The hidden player sinks 12 pixels per frame, up to value + capHeight + playerHeight.
         // While its top lies between the sprite's y and value, it also slides 12 pixels per frame
         // toward auxValue, clamped at the exit offset. Once the top passes value + capHeight, the
         // player reappears at the exit and falls.
         if (posY - playerHeight < Globals.sprites[selectedIndex].value + capHeight) {
            posY += 12;
            if (posY > Globals.sprites[selectedIndex].value + capHeight + playerHeight) {
               posY = Globals.sprites[selectedIndex].value + capHeight + playerHeight;
            }
            
            if (posY - playerHeight > Globals.sprites[selectedIndex].posY && posY - playerHeight < Globals.sprites[selectedIndex].value) {
               if (Globals.sprites[selectedIndex].auxValue < Globals.sprites[selectedIndex].posX) {
                  posX -= 12;
                  if (posX < Globals.sprites[selectedIndex].auxValue - segmentStep + capOffset) {
                     posX = Globals.sprites[selectedIndex].auxValue - segmentStep + capOffset;
                  }
               } else if (Globals.sprites[selectedIndex].auxValue > Globals.sprites[selectedIndex].posX) {
                  posX += 12;
                  if (posX > Globals.sprites[selectedIndex].auxValue + segmentStep - capOffset) {
                     posX = Globals.sprites[selectedIndex].auxValue + segmentStep - capOffset;
                  }
               }
            }
         } else {
            if (Globals.sprites[selectedIndex].auxValue < Globals.sprites[selectedIndex].posX) {
               posX = Globals.sprites[selectedIndex].auxValue - segmentStep + capOffset;
            } else if (Globals.sprites[selectedIndex].auxValue > Globals.sprites[selectedIndex].posX) {
               posX = Globals.sprites[selectedIndex].auxValue + segmentStep - capOffset;
            } else {
               posX = Globals.sprites[selectedIndex].auxValue;
            }
            
            // At the exit the player reappears in state 0, falling from rest with one step of
            // gravity.
            onGround = false;
            velocityUp = 0L;
            velocityDown = Globals.gravity;
            visible = true;
            state = 0;
         }
      }
      
      // Hurt and flash timers
      if (hurtTimer > 1) {
         hurtTimer--;
         if (hurtTimer == 1) {
            return 1;
         }
      } else if (flashTimer > 0) {
         // No blink runs in states 1 and 7, or in state 2 once the sprite's mode is not 0.
         boolean skipBlink = false;
         if (state != 2 || (Globals.sprites[selectedIndex].value >> 8) == 0) {
            if (state != 7 && state != 1) {
               skipBlink = false;
            } else {
               skipBlink = true;
            }
         } else {
            skipBlink = true;
         }
         
         if (!skipBlink) {
            // Visibility toggles on even timer values, so a start at 30 flips it 15 times, and the
            // last frame forces it back on.
            if ((flashTimer & 1) == 0) {
               visible = !visible;
            }
            if (flashTimer == 1) {
               visible = true;
            }
         }
         flashTimer--;
      }
      
      return 0;
   }

   /** Checks whether the given slot matches a type. */
   private static boolean isSpriteOfType(int slotId, int type) {
      // Any index outside the array, -1 included, gives false. Callers use this to test
      // selectedIndex and grabbedIndex before indexing.
      if (slotId > -1 && slotId < Globals.sprites.length && Globals.sprites[slotId].type == type) {
         return true;
      }
      return false;
   }

   /** Grants points depending on value. */
   public static void addScore(byte points) {
      // Scoring always drops the shield and plays sound 2, even when points is outside 0 to 2 and
      // nothing is added.
      if (shieldActive) {
         shieldActive = false;
      }
      
      // points 0, 1 and 2 add 50, 100 and 150.
      switch (points) {
         case 0:
            score += 50;
            break;
         case 1:
            score += 100;
            break;
         case 2:
            score += 150;
            break;
      }
      
      GameCanvas.playSound((byte) 2);
   }

   /** Handles contact with the sprite in the given slot. */
   public static int interact(int slotId, boolean movingDown) {
      // Contacts count only in state 0 or 3, and only when nothing is selected or the selection is
      // a type-0 sprite. The result is 2 when the player is placed onto the sprite, 1 after
      // damage, and 0 otherwise. Types that only change selection or state also return 0.
      if ((state == 0 || state == 3) && (selectedIndex == -1 || isSpriteOfType(selectedIndex, 0))) {
         switch (Globals.sprites[slotId].type) {
            case 1:
               // A type-1 sprite is boarded only with no upward velocity and while not already on
               // one. posY matches the sprite's curY, plus half its step while its state is
               // neither 0 nor 4, and the sprite is put into state 1.
               if (!onFallingPlatform && velocityUp == 0) {
                  selectedIndex = slotId;
                  onFallingPlatform = true;
                  onGround = true;
                  jumpMode = 0;
                  velocityDown = 0L;
                  if (Globals.sprites[selectedIndex].state != 4 && Globals.sprites[selectedIndex].state != 0) {
                     posY = Globals.sprites[selectedIndex].curY + (Globals.sprites[selectedIndex].stepY / 2);
                  } else {
                     posY = Globals.sprites[selectedIndex].curY;
                  }
                  Globals.sprites[selectedIndex].state = 1;
                  return 2;
               } else {
                  return 0;
               }
            // Types 3, 0 and 5 are only remembered in selectedIndex, for useAction, moveUp and
            // moveDown.
            case 3:
            case 0:
            case 5:
               selectedIndex = slotId;
               break;
            case 4:
               // A type-4 sprite reacts only to a downward contact while the player is not hurt.
               // The player stands on its top, and jumpLock absorbs the next blocked vertical
               // step.
               if (hurtTimer == 0 && movingDown) {
                  Globals.sprites[slotId].sprite.tick();
                  posY = Globals.sprites[slotId].posY - Globals.sprites[slotId].sprite.getHeight();
                  probeY = posY;
                  jumpLock = 1;
                  bouncing = true;
                  // The bounce fires only when the sprite's animation sets bit 8 after the tick.
                  // Fall momentum feeds it, except after animation 5, where momentum is cleared
                  // first.
                  if ((Globals.sprites[slotId].sprite.flags & 8) != 0) {
                     if (currentState == 5) {
                        momentum = 0;
                     }
                     stateChangeAllowed = true;
                     setAnimationState(4);
                     currentAnimation.setFrame(0);
                     onGround = true;
                     jumpMode = 0;
                     // In state 0, steer makes the jump. It sets velocityUp to 16 units and lowers
                     // momentum by 2·scale, which the next line adds back, so the bonus comes from
                     // momentum before the bounce (0 if in state 5). Worked example: momentum 110
                     // gives 16 + 10 = 26 units with key 129 held, and 16 + 6 = 22 without it.
                     // Results below 16 are raised to 16.
                     steer(false, false);
                     momentum += (TileSet.tileSize << 1);
                     if (GameCanvas.isKeyDown(129)) {
                        velocityUp += MathUtil.toFixed(momentum / 11);
                     } else {
                        velocityUp += MathUtil.toFixed(momentum / 11 - 4);
                        if (MathUtil.toInt(velocityUp) < 16) {
                           velocityUp = MathUtil.toFixed(16);
                        }
                     }
                     momentum = 0;
                     Globals.sprites[slotId].sprite.reset();
                  }
                  return 2;
               } else {
                  return 0;
               }
            case 6:
               // Type 6 hurts only while falling with no upward velocity: either faster than one
               // gravity step, or at exactly one step with the sprite's y less than 3 pixels below
               // the player's.
               boolean flag = false;
               if (velocityUp == 0) {
                  if (velocityDown == Globals.gravity && Globals.sprites[slotId].posY - posY < 3) {
                     flag = true;
                  } else if (velocityDown > Globals.gravity) {
                     flag = true;
                  }
               }
               if (flag && Globals.sprites[slotId].active) {
                  // takeDamage acts only when hurtTimer is 0, but the snap to the sprite's y and
                  // the result 1 happen either way.
                  takeDamage(8);
                  posY = Globals.sprites[slotId].posY;
                  probeY = posY;
                  return 1;
               } else {
                  return 0;
               }
            case 9:
               // Value -1 gives the shield unless one is held or invincibility is running. -2 adds
               // 200 invincible frames unless the shield is held. 0 gives a life, up to 3. A
               // positive value is added to the score. A pickup that is taken is deactivated; the
               // others stay active.
               if (Globals.sprites[slotId].active) {
                  if (Globals.sprites[slotId].value == -1 && !shieldActive && invincibleTimer == 0) {
                     shieldActive = true;
                     Globals.sprites[slotId].active = false;
                  }
                  
                  if (Globals.sprites[slotId].value == -2 && !shieldActive) {
                     invincibleTimer += 200;
                     Globals.sprites[slotId].active = false;
                  }
                  
                  if (Globals.sprites[slotId].value == 0) {
                     if (lives < 3) {
                        lives++;
                     }
                     Globals.sprites[slotId].active = false;
                  }
                  
                  if (Globals.sprites[slotId].value > 0) {
                     Globals.sprites[slotId].active = false;
                     score += Globals.sprites[slotId].value;
                     GameCanvas.playSound((byte) 0);
                     return 0;
                  }
               }
               return 0;
            case 20:
            case 21:
            case 22:
               // Types 20 to 22 are boarded like type 1, but they set onMovingPlatform, add the
               // full step instead of half and leave the sprite's state alone.
               if (!onMovingPlatform && velocityUp == 0) {
                  selectedIndex = slotId;
                  onMovingPlatform = true;
                  onGround = true;
                  jumpMode = 0;
                  velocityDown = 0L;
                  if (Globals.sprites[selectedIndex].state != 0) {
                     posY = Globals.sprites[selectedIndex].curY + Globals.sprites[selectedIndex].stepY;
                  } else {
                     posY = Globals.sprites[selectedIndex].curY;
                  }
                  return 2;
               } else {
                  return 0;
               }
            case 23:
               // Type 23 hides the player at the sprite's position and hands control to state 7,
               // which moves posY and posX toward the sprite's value and auxValue.
               visible = false;
               state = 7;
               posX = Globals.sprites[slotId].posX;
               posY = Globals.sprites[slotId].posY;
               speedRight = 0;
               speedLeft = 0;
               selectedIndex = slotId;
               break;
            default:
               return 0;
         }
         return 0;
      } else {
         return 0;
      }
   }

   /** Tests the probe position against tiles and sprites; returns true if it is free. */
   private static boolean checkProbe(boolean vertical, boolean movingRight, boolean movingDown, boolean shortFall) {
      // The tested box is 16 pixels wide around probeX and reaches the current frame's height
      // above probeY.
      int height = currentAnimation.getHeight();
      int left = probeX - 8;
      int top = probeY - height;
      int right = probeX + 8;
      boolean free = false;
      int collision;
      // A result of -252645136 leaves the probe blocked. Any other nonzero result shifts probeY,
      // and posY with it, by that amount. The probe counts as free only for a zero or upward
      // shift: -3 lifts the player three pixels and the move goes on.
      if ((collision = Globals.tileCollision(left, top, right, probeY, vertical, movingRight, movingDown, shortFall)) != -252645136) {
         if (collision != 0) {
            probeY += collision;
            posY = probeY;
         }
         free = collision <= 0;
      }

      // A sprite collision result of 1 or 2 blocks the probe, whatever the tile test said.
      if ((collision = Globals.checkSpriteCollisions(left, top, right, probeY, vertical, movingRight, movingDown)) == 2) {
         free = false;
      }

      if (collision == 1) {
         free = false;
      }

      return free;
   }

   /** Performs physics-based movement each frame. */
   private static void applyMovement() {
      // Nothing moves unless at least one speed or velocity is above 0, so a resting player skips
      // all collision tests.
      if (speedLeft > 0 || speedRight > 0 || velocityUp > 0 || velocityDown > 0) {
         int deltaX = speedRight - speedLeft;
         int stepX = 0;
         if (deltaX != 0) {
            stepX = deltaX > 0 ? 1 : -1;
         }

         // deltaY is the net number of vertical pixels this frame, positive downward, taken from
         // the fixed-point difference.
         int deltaY = MathUtil.toInt(MathUtil.sub(velocityDown, velocityUp));
         int stepY = 0;
         if (deltaY != 0) {
            stepY = deltaY > 0 ? 1 : -1;
         }

         int remainingX = deltaX > 0 ? deltaX : -deltaX;
         int remainingY = deltaY > 0 ? deltaY : -deltaY;
         // Both axes share one loop of max(|deltaX|, |deltaY|) steps, at one pixel per axis per
         // step. With deltaX 8 and deltaY -3, the player moves diagonally for three steps and then
         // only sideways for five.
         int steps = remainingX > remainingY ? remainingX : remainingY;
         probeX = posX;
         probeY = posY;
         int moveX = stepX != 0 ? 1 : 0;
         int moveY = stepY != 0 ? 1 : 0;
         int falling = 0;
         // shortFall tells tileCollision that the player is falling, not hurt, and has fallen
         // under 108 pixels.
         boolean shortFall = stepY > 0 && hurtTimer == 0 && momentum < 108;
         boolean movingRight = stepX > 0;
         boolean movingDown = stepY > 0;

         // Move one pixel at a time on each axis, stopping an axis at the first collision
         for (int step = 0; (moveX != 0 || moveY != 0) && step < steps; ++step) {
            if (moveX != 0) {
               probeX += stepX;
               // The pixel count is decremented before the test, so the axis stops after its last
               // pixel even when that pixel is free.
               moveX = --remainingX > 0 ? 1 : 0;
               if (checkProbe(false, movingRight, false, false)) {
                  posX = probeX;
               } else {
                  // A blocked step puts the probe back and stops this axis for the rest of the
                  // frame.
                  probeX = posX;
                  moveX = 0;
               }
            }

            if (moveY != 0) {
               probeY += stepY;
               moveY = --remainingY > 0 ? 1 : 0;
               if (checkProbe(true, false, movingDown, shortFall)) {
                  // A free vertical step means leaving the ground, except while a moving platform
                  // holds the player.
                  if (onGround && !onMovingPlatform) {
                     onGround = false;
                  }

                  // momentum gains one per pixel fallen. Past 108 the animation switches to 5, and
                  // landing while in 5 calls takeDamage(7).
                  if ((falling = stepY > 0 ? 1 : 0) != 0) {
                     momentum += stepY;
                  }

                  posY = probeY;
                  if (momentum > 108 && jumpLock == 0 && hurtTimer == 0) {
                     stateChangeAllowed = true;
                     setAnimationState(5);
                  }
               } else {
                  // jumpLock absorbs the first blocked vertical step after a type-4 contact,
                  // instead of a landing.
                  if (jumpLock == 0) {
                     if (!onGround) {
                        // Hitting anything vertically while airborne drops the upward velocity and
                        // restarts the fall at one gravity step. A downward hit also stops
                        // sideways travel unless key 2572 is held.
                        velocityDown = Globals.gravity;
                        velocityUp = 0L;
                        if (stepY > 0 && !GameCanvas.isKeyDown(2572)) {
                           moveX = 0;
                        }
                     }

                     // Landing from above sets onGround and clears jumpMode and momentum.
                     // Animation 4 switches back to 3, and the bounce ends.
                     if (stepY > 0) {
                        falling = 0;
                        onGround = true;
                        jumpMode = 0;
                        if (currentState == 4) {
                           stateChangeAllowed = true;
                           setAnimationState(3);
                           bouncing = false;
                        } else if (currentState == 5) {
                           takeDamage(7);
                        }

                        momentum = 0;
                     }
                  } else {
                     --jumpLock;
                  }

                  moveY = 0;
                  probeY = posY;
               }
            }
         }

         // falling reflects only the last vertical step that moved down. After a drop of more than
         // 6 pixels, animation 4 is shown at frame 1, unless animation 5 is showing, jumpLock is
         // set or the player is hurt.
         if (falling != 0 && momentum > 6 && jumpLock == 0 && hurtTimer == 0 && currentState != 5) {
            stateChangeAllowed = true;
            setAnimationState(4);
            currentAnimation.setFrame(1);
         }

      }
   }

   /** Applies damage to the player and updates timers. */
   public static void takeDamage(int hit) {
      // Damage counts once per hurtTimer cycle. The hit animation is forced through by allowing
      // changes and then locking them, so setAnimationState calls are ignored afterwards.
      if (hurtTimer == 0) {
         stateChangeAllowed = true;
         setAnimationState(hit);
         stateChangeAllowed = false;
         // With animation state 9, visibility is left as it is.
         if (currentState != 9) {
            visible = true;
         }

         hurtTimer = 30;
         flashTimer = 30;
         // All motion stops, so any fall afterwards starts from rest.
         velocityDown = 0L;
         velocityUp = 0L;
         speedLeft = 0;
         speedRight = 0;
         jumpLock = 0;
         --lives;
         GameCanvas.playSound((byte) 1);
      }

   }

   /** Resets to idle state when input stops. */
   public static void stopMoving() {
      // In state 0 the horizontal speeds always clear. The jump speed and upward velocity clear
      // only when no bounce is under way, so a bounce from a type-4 sprite keeps rising.
      if (state == 0) {
         speedRight = 0;
         speedLeft = 0;
         if (!bouncing) {
            jumpSpeed = 0;
            velocityUp = 0L;
         }

         if (onGround && hurtTimer == 0) {
            setAnimationState(1);
            return;
         }
      } else if (state == 4) {
         // In state 4 the vertical movement stops and animation 16 shows.
         moveDirection = 0;
         setAnimationState(16);
      }

   }

   /** Moves the player left. */
   public static void moveLeft() {
      if (state == 0) {
         // The call is ignored while hurt or in animation states 10 and 5, and any pending
         // jumpMode drift is cancelled.
         if (hurtTimer == 0 && currentState != 10 && currentState != 5) {
            if (jumpMode != 0) {
               jumpMode = 0;
            }

            // On the ground the walk speed is 8 pixels per frame. A change of facing plays
            // animation 10 first, and update turns it into 3 when it ends.
            if (onGround) {
               speedLeft = 8;
               speedRight = 0;
               if (facingRight) {
                  facingRight = false;
                  setAnimationState(10);
               } else {
                  setAnimationState(3);
               }
            } else if (currentState == 4) {
               if (!facingRight) {
                  speedLeft = 12;
               } else {
                  if (speedRight > 0) {
                     --speedRight;
                  }

                  if (speedRight == 0) {
                     speedLeft = 4;
                     facingRight = false;
                     currentState = 0;
                     setAnimationState(4);
                  }
               }
            }
         }
      } else {
         if (state == 2) {
            // In mode 2 of a type-5 sprite, the player and the sprite shift 8 pixels left together
            // when the probe at the sprite's y is free. The shift is undone if the vertical probe
            // under the sprite's new left edge is free, so the sprite only moves onto support.
            if ((Globals.sprites[selectedIndex].value >> 8) == 2) {
               probeY = Globals.sprites[selectedIndex].posY;
               if (checkProbe(false, false, false, false)) {
                  ++probeY;
                  posX -= 8;
                  Globals.sprites[selectedIndex].posX -= 8;
                  probeX = Globals.sprites[selectedIndex].posX - (Globals.sprites[selectedIndex].sprite.getWidth() >> 1);
                  if (checkProbe(true, false, true, true)) {
                     posX += 8;
                     Globals.sprites[selectedIndex].posX += 8;
                  }
               }

               // Any attempt restarts the banner from its first text.
               comboIndex = 0;
               comboCounter = 0;
               comboTimer = 0;
               return;
            }
         } else if (state == 4) {
            velocityUp = 0L;
            velocityDown = Globals.gravity;
            onGround = true;
            jumpMode = 0;
            moveDirection = 0;
            state = 0;
            moveLeft();
         }
      }

   }

   /** Moves the player right. */
   public static void moveRight() {
      if (state == 0) {
         // Mirror of moveLeft, with the speeds and facing swapped.
         if (hurtTimer == 0 && currentState != 10 && currentState != 5) {
            if (jumpMode != 0) {
               jumpMode = 0;
            }

            if (onGround) {
               speedLeft = 0;
               speedRight = 8;
               if (!facingRight) {
                  facingRight = true;
                  setAnimationState(10);
               } else {
                  setAnimationState(3);
               }
            } else if (currentState == 4) {
               if (facingRight) {
                  speedRight = 12;
               } else {
                  if (speedLeft > 0) {
                     --speedLeft;
                  }

                  if (speedLeft == 0) {
                     speedRight = 4;
                     facingRight = true;
                     currentState = 0;
                     setAnimationState(4);
                  }
               }
            }
         }
      } else {
         if (state == 2) {
            // The same sprite shift as in moveLeft, but 8 pixels to the right and tested at the
            // sprite's right edge.
            if ((Globals.sprites[selectedIndex].value >> 8) == 2) {
               probeY = Globals.sprites[selectedIndex].posY;
               if (checkProbe(false, true, false, false)) {
                  ++probeY;
                  posX += 8;
                  Globals.sprites[selectedIndex].posX += 8;
                  probeX = Globals.sprites[selectedIndex].posX + (Globals.sprites[selectedIndex].sprite.getWidth() >> 1);
                  if (checkProbe(true, false, true, true)) {
                     posX -= 8;
                     Globals.sprites[selectedIndex].posX -= 8;
                  }
               }

               comboIndex = 0;
               comboCounter = 0;
               comboTimer = 0;
               return;
            }
         } else if (state == 4) {
            velocityUp = 0L;
            velocityDown = Globals.gravity;
            onGround = true;
            jumpMode = 0;
            moveDirection = 0;
            state = 0;
            moveRight();
         }
      }

   }

   /** Moves the player up. */
   public static void moveUp() {
      if (state == 0) {
         if (hurtTimer == 0) {
            // Movement on a type-0 sprite starts only above its limit value − 1. The player is
            // centred on the sprite, and the offset is kept in Globals.deltaX. At or above the
            // sprite's y the player enters state 5 with moveDirection 1; otherwise it enters state
            // 4 with animation 15.
            if (isSpriteOfType(selectedIndex, 0) && posY < Globals.sprites[selectedIndex].value - 1) {
               state = 4;
               momentum = 0;
               if (posX != Globals.sprites[selectedIndex].posX) {
                  Globals.deltaX = posX - Globals.sprites[selectedIndex].posX;
                  Globals.shakeStepX = 0;
                  posX = Globals.sprites[selectedIndex].posX;
               }

               if (posY <= Globals.sprites[selectedIndex].posY) {
                  moveDirection = 1;
                  state = 5;
               } else {
                  setAnimationState(15);
               }
            } else {
               // Away from such a sprite, the call only stops the player.
               stopMoving();
            }

            return;
         }
      } else {
         int secondary;
         int primary;
         if (state == 2) {
            secondary = Globals.sprites[selectedIndex].value >> 8;
            primary = Globals.sprites[selectedIndex].value & 255;
            // Any mode below 4 ends the session through mode 5 on the third frame set. From mode
            // 0, bits 8 and 4 are set directly, so update finishes on its next run; otherwise the
            // set restarts with bit 2 and update waits for bit 8. comboTimer -1 hides the banner.
            if (secondary < 4) {
               Globals.sprites[selectedIndex].value = (short) (1280 | primary);
               Globals.sprites[selectedIndex].sprite = Globals.sprites[selectedIndex].sprites[2];
               if (secondary > 0) {
                  Globals.sprites[selectedIndex].sprite.flags |= 2;
                  Globals.sprites[selectedIndex].sprite.reset();
               } else {
                  Globals.sprites[selectedIndex].sprite.flags |= 8;
                  Globals.sprites[selectedIndex].sprite.flags |= 4;
               }
            }

            comboTimer = -1;
            return;
         }

         // In state 4, moveDirection 1 makes update add 5 to posY each frame.
         if (state == 4) {
            moveDirection = 1;
            setAnimationState(15);
         }
      }

   }

   /** Moves the player down. */
   public static void moveDown() {
      if (state == 0) {
         if (hurtTimer == 0) {
            // Below the sprite's y, a type-0 sprite starts state 4 the same way as in moveUp. posY
            // is raised by the difference between the old and new frame heights, so the switch to
            // animation 15 does not sink the player.
            if (isSpriteOfType(selectedIndex, 0) && posY > Globals.sprites[selectedIndex].posY) {
               state = 4;
               momentum = 0;
               if (posX != Globals.sprites[selectedIndex].posX) {
                  Globals.deltaX = posX - Globals.sprites[selectedIndex].posX;
                  Globals.shakeStepX = 0;
                  posX = Globals.sprites[selectedIndex].posX;
               }

               int height = currentAnimation.getHeight();
               setAnimationState(15);
               posY -= MathUtil.abs(height - currentAnimation.getHeight());
            } else {
               // Away from such a sprite, the call becomes a straight jump.
               steer(false, false);
            }

            return;
         }
      } else {
         int secondary;
         int primary;
         if (state == 2) {
            secondary = Globals.sprites[selectedIndex].value >> 8;
            primary = Globals.sprites[selectedIndex].value & 255;
            // Mode 0 becomes mode 1 on the third frame set, with bits 2 and 4 cleared. The player
            // is hidden in every mode, and hint sequence 2 starts.
            if (secondary == 0) {
               Globals.sprites[selectedIndex].value = (short) (256 | primary);
               Globals.sprites[selectedIndex].sprite = Globals.sprites[selectedIndex].sprites[2];
               Globals.sprites[selectedIndex].sprite.flags &= ~6;
               Globals.sprites[selectedIndex].sprite.reset();
            }

            visible = false;
            selectCombo(2, true);
            return;
         }

         if (state == 4) {
            // moveDirection -1 makes update subtract 5 from posY each frame.
            moveDirection = -1;
            int height = TileAtlas.getHeight(176);
            // Within height (frame 176) of the top, the climb exits through state 6, two pixels
            // above the sprite's y. deltaY records the change in posY.
            if (posY <= Globals.sprites[selectedIndex].posY + height) {
               Globals.deltaY = posY - Globals.sprites[selectedIndex].posY + 2;
               Globals.shakeStepY = 0;
               posY = Globals.sprites[selectedIndex].posY - 2;
               state = 6;
               velocityUp = 0L;
               velocityDown = Globals.gravity;
               onGround = true;
            } else {
               setAnimationState(15);
            }
         }
      }

   }

   /** Jumps, optionally steering to the left or right. */
   public static void steer(boolean left, boolean right) {
      if (state == 0) {
         if (hurtTimer == 0 && currentState != 5) {
            // A jump from the ground starts with 16 units of upward velocity and lowers momentum
            // by two tiles, which a type-4 bounce adds back. A direction adds 6 units of drift
            // through jumpMode.
            if (onGround) {
               onGround = false;
               velocityUp = MathUtil.toFixed(16);
               velocityDown = 0L;
               stateChangeAllowed = true;
               momentum -= (TileSet.tileSize << 1);
               if (left) {
                  jumpSpeed = (int) MathUtil.sub(MathUtil.toFixed(8), MathUtil.toFixed(2));
                  jumpMode = 1;
                  facingRight = false;
               }

               if (right) {
                  jumpSpeed = (int) MathUtil.sub(MathUtil.toFixed(8), MathUtil.toFixed(2));
                  jumpMode = 2;
                  facingRight = true;
               }

               setAnimationState(4);
            } else if (facingRight) {
               if (left) {
                  if (jumpSpeed > 0) {
                     jumpSpeed = 0;
                  } else {
                     jumpSpeed = (int) MathUtil.toFixed(8);
                     jumpMode = 1;
                     facingRight = false;
                     currentState = 0;
                     setAnimationState(4);
                  }
               }

               if (right) {
                  jumpSpeed = (int) MathUtil.toFixed(12);
                  jumpMode = 2;
               }
            } else {
               if (left) {
                  jumpSpeed = (int) MathUtil.toFixed(12);
                  jumpMode = 1;
               }

               if (right) {
                  if (jumpSpeed > 0) {
                     jumpSpeed = 0;
                     return;
                  }

                  jumpSpeed = (int) MathUtil.toFixed(8);
                  jumpMode = 2;
                  facingRight = true;
                  currentState = 0;
                  setAnimationState(4);
               }
            }
         }
      } else if (state == 4) {
         moveDirection = 0;
         state = 0;
         steer(left, right);
      }

   }

   /** Initiates grab behavior depending on sprite type. */
   public static void useAction() {
      if (hurtTimer == 0) {
         // The destination comes from Globals.findNextTeleporter with the high byte of the
         // sprite's value. The transfer starts only if that slot is also type 3 and no transfer is
         // running, and it puts the player in state 1 on the source sprite with animation 11.
         if (isSpriteOfType(selectedIndex, 3)) {
            grabbedIndex = Globals.findNextTeleporter(Globals.sprites[selectedIndex].value >> 8);
            if (currentState != 11 && currentState != 12 && isSpriteOfType(grabbedIndex, 3)) {
               stopMoving();
               posX = Globals.sprites[selectedIndex].posX;
               posY = Globals.sprites[selectedIndex].posY;
               probeX = posX;
               probeY = posY;
               state = 1;
               visible = true;
               stateChangeAllowed = true;
               setAnimationState(11);
            }
         } else if (isSpriteOfType(selectedIndex, 5)) {
            // A press on a type-5 sprite in state 0 opens the session: mode 0 with count 1,
            // animation 13 and hint sequence 1.
            if (state == 0) {
               state = 2;
               Globals.sprites[selectedIndex].sprite = Globals.sprites[selectedIndex].sprites[0];
               Globals.sprites[selectedIndex].sprite.reset();
               Globals.sprites[selectedIndex].active = true;
               Globals.sprites[selectedIndex].value = 1;
               setAnimationState(13);
               selectCombo(1, true);
            } else if (state == 2) {
               int secondary = Globals.sprites[selectedIndex].value >> 8;
               int primary = Globals.sprites[selectedIndex].value & 255;
               // Presses in mode 0 cycle the count from 1 to 5: at 5 the increment gives 6, the
               // low byte is cleared, and the count restarts at 1. Bit 4 of the player's animation
               // is cleared, and update sets it again once animation 13 shows bit 8.
               if (secondary == 0) {
                  if ((++Globals.sprites[selectedIndex].value & 255) > 5) {
                     Globals.sprites[selectedIndex].value &= 65280;
                     ++Globals.sprites[selectedIndex].value;
                  }

                  currentAnimation.flags &= ~4;
                  comboIndex = 0;
                  comboCounter = 0;
                  comboTimer = 0;
               } else if (secondary == 2) {
                  // Mode 2 becomes mode 3 and shows hint sequence 3.
                  Globals.sprites[selectedIndex].value = (short) (768 | primary);
                  Globals.sprites[selectedIndex].sprite = Globals.sprites[selectedIndex].sprites[0];
                  Globals.sprites[selectedIndex].sprite.reset();
                  selectCombo(3, true);
               } else if (secondary == 3) {
                  // Mode 3 tests a box one push frame tall, above posY less the sprite's height.
                  // It sits at the edge the sprite's frame points to, or at the centre for other
                  // frames. Any result other than -252645136 moves to mode 4 and restarts the
                  // second frame set that update waits on.
                  int halfWidth = Globals.sprites[selectedIndex].sprite.getWidth() >> 1;
                  int checkX = Globals.sprites[selectedIndex].posX;
                  int checkY = posY - Globals.sprites[selectedIndex].sprite.getHeight();
                  boolean towardsRight = false;
                  switch (Globals.sprites[selectedIndex].sprite.frame) {
                     case 1:
                        checkX -= halfWidth;
                        towardsRight = false;
                        break;
                     case 3:
                        checkX += halfWidth;
                        towardsRight = true;
                        break;
                     default:
                        break;
                  }

                  int collision = Globals.tileCollision(checkX - 8, checkY - pushAnimation.getFrameHeight(), checkX + 8, checkY, true, towardsRight, false, false);
                  if (collision != -252645136) {
                     Globals.sprites[selectedIndex].value = (short) (1024 | primary);
                     Globals.sprites[selectedIndex].sprites[1].flags &= ~4;
                     Globals.sprites[selectedIndex].sprites[1].reset();
                     Globals.sprites[selectedIndex].sprite.flags &= ~4;
                     comboTimer = -1;
                  }
               }

            }
         }
      }
   }

   /** Draws the player relative to the given view offset, plus any active hint banner. */
   public static void draw(Graphics graphics, int viewX, int viewY) {
      // Frames are drawn one pixel below posY, offset by the view.
      if (visible) {
         if (currentAnimation != null) {
            Animation shield = null;
            Animation star = null;
            if (shieldActive) {
               shield = shieldIcon;
            }

            // The star overlay needs invincibleTimer above 0; the shield overlay is added whenever
            // shieldActive is set.
            if (invincibleTimer > 0) {
               star = facingRight ? starIconRight : starIconLeft;
               // In the last 30 frames, the star overlay shows only when the frame count had bit 0
               // set.
               if (invincibleTimer <= 30 && (lastFrame & 1) == 0) {
                  star = null;
               }
            }

            if (star == null && shield == null) {
               currentAnimation.draw(graphics, posX - viewX, posY + 1 - viewY);
            } else {
               currentAnimation.draw(graphics, posX - viewX, posY + 1 - viewY, star, shield);
            }
         }
      } else if (state == 7) {
         // While hidden in state 7, the player is drawn in two clipped pieces from the same tile
         // frame: one at the entry and one at the exit.
         int capHeight = TileAtlas.getHeight(194);
         int playerHeight = TileAtlas.getHeight(184);
         int frameWidth = TileAtlas.getWidth(184);
         int segmentStep = (TileAtlas.getWidth(170) >> 1) - 2;
         int capOffset = (TileAtlas.getWidth(187) >> 1) - 3;
         int visibleHeight;
         // visibleHeight is the rows of the frame still above y − capHeight.
         if ((visibleHeight = playerHeight - (posY - Globals.sprites[selectedIndex].posY + capHeight)) > 0) {
            int drawX = Globals.sprites[selectedIndex].posX;
            // The entry piece is shifted away from the exit side by segmentStep − capOffset, the
            // mirror of the exit offset.
            if (Globals.sprites[selectedIndex].auxValue < drawX) {
               drawX = drawX + segmentStep - capOffset;
            } else if (Globals.sprites[selectedIndex].auxValue > drawX) {
               drawX = drawX - segmentStep + capOffset;
            }

            TileAtlas.drawTile(graphics, drawX - viewX, posY - playerHeight - viewY, frameWidth, visibleHeight, 184, 17);
         }

         int exitHeight;
         // exitHeight is the rows already past value + capHeight, capped at the full frame
         // height.
         if ((exitHeight = posY - Globals.sprites[selectedIndex].value - capHeight) > 0) {
            if (exitHeight > playerHeight) {
               exitHeight = playerHeight;
            }

            int exitX;
            if ((exitX = Globals.sprites[selectedIndex].auxValue) < Globals.sprites[selectedIndex].posX) {
               exitX = exitX - segmentStep + capOffset;
            } else if (exitX > Globals.sprites[selectedIndex].posX) {
               exitX = exitX + segmentStep - capOffset;
            }

            int clipX = exitX - viewX - (frameWidth >> 1);
            int clipY = Globals.sprites[selectedIndex].value + capHeight - viewY;
            TileFrame frame = TileAtlas.frames[184];
            // The exit piece is drawn only when GameCanvas.drawPanel returns true. The image is
            // placed so the frame's last exitHeight rows fall inside the clip at clipY, and anchor
            // 20 is Graphics.TOP | Graphics.LEFT.
            if (GameCanvas.drawPanel(graphics, clipX, clipY, frameWidth, exitHeight, false)) {
               graphics.drawImage(TileAtlas.images[frame.image], clipX - frame.offsetX, clipY - frame.offsetY - frame.height + exitHeight, 20);
            }
         }
      }

      // The banner counts down once per draw call. On its last frame, the next text id, if any, is
      // loaded for another 75 frames; otherwise the sequence goes back to its first text.
      if (comboTimer > 0) {
         if (comboTimer == 1) {
            if (comboIndex + 1 < comboIds.length && comboIds[comboIndex + 1] != -1) {
               ++comboIndex;
               MenuScreen.loadTextLines(comboIds[comboIndex], 240, false);
               comboTimer = 75;
            } else {
               comboIndex = 0;
               comboCounter = 0;
            }
         }

         MenuScreen.drawTextLines(graphics, 120, 40, 17);
         --comboTimer;
      }

   }

   /** Switches the current animation to match the given state, if changes are allowed. */
   public static void setAnimationState(int newState) {
      // Requests are dropped while changes are locked or when the state is already current. A
      // state missing from the switch still updates currentState but keeps the previous animation.
      if (stateChangeAllowed && currentState != newState) {
         currentState = newState;
         switch(currentState) {
         // States 1 and 3 share the idle animations: 1 restarts at frame 0 with bit 4 set, while 3
         // only clears bit 4.
         case 1:
            if (facingRight) {
               currentAnimation = idleRight;
            } else {
               currentAnimation = idleLeft;
            }

            currentAnimation.setFrame(0);
            currentAnimation.flags |= 4;
            break;
         case 3:
            if (facingRight) {
               currentAnimation = idleRight;
            } else {
               currentAnimation = idleLeft;
            }

            currentAnimation.flags &= ~4;
            break;
         // State 4 restarts the run animations at frame 0 with bit 4 set. interact and
         // applyMovement then set frame 0 or 1 as needed.
         case 4:
            if (facingRight) {
               currentAnimation = runRight;
            } else {
               currentAnimation = runLeft;
            }

            currentAnimation.setFrame(0);
            currentAnimation.flags |= 4;
            break;
         case 5:
            currentAnimation = hurtAnimation;
            break;
         case 6:
            currentAnimation = jumpAnimation;
            currentAnimation.reset();
            break;
         case 7:
            currentAnimation = climbAnimation;
            currentAnimation.reset();
            break;
         case 8:
            currentAnimation = slideAnimation;
            currentAnimation.reset();
            break;
         case 9:
            currentAnimation = fallAnimation;
            currentAnimation.reset();
            break;
         // State 10 mirrors its animation through bit 2 when facing left. States 11 and 12 share
         // one animation and differ only in that bit.
         case 10:
            currentAnimation = swimAnimation;
            if (!facingRight) {
               currentAnimation.flags |= 2;
            } else {
               currentAnimation.flags &= ~2;
            }

            currentAnimation.reset();
            break;
         case 11:
            currentAnimation = crouchAnimation;
            currentAnimation.flags &= ~2;
            currentAnimation.reset();
            break;
         case 12:
            currentAnimation = crouchAnimation;
            currentAnimation.flags |= 2;
            currentAnimation.reset();
            break;
         case 13:
            if (facingRight) {
               currentAnimation = spinRightAnimation;
            } else {
               currentAnimation = spinLeftAnimation;
            }

            currentAnimation.reset();
            currentAnimation.flags |= 4;
            break;
         // States 14, 15 and 17 call play instead of reset. State 16 reuses the throw animation
         // object from 15 and only sets bit 4.
         case 14:
            currentAnimation = pushAnimation;
            currentAnimation.play();
            break;
         case 15:
            currentAnimation = throwAnimation;
            currentAnimation.play();
            break;
         case 16:
            currentAnimation = throwAnimation;
            currentAnimation.flags |= 4;
            break;
         case 17:
            currentAnimation = deathAnimation;
            currentAnimation.play();
            break;
         default:
            break;
         }

      }
   }
}
