/*
 * Moves a sprite one grid cell at a time with a sliding pixel offset. startMove changes the grid
 * position at once and sets an offset of one cell back toward the old cell. updateMove shrinks
 * that offset by 4 pixels per call until it reaches zero. draw places the sprite at grid position
 * times cell size plus the offset. Direction 0 lowers gridY, 1 raises it, 2 lowers gridX and 3
 * raises it. While moving is set, startMove ignores new requests, so a move must finish, or setup
 * must run, before the next one starts.
 */
package com.mellebex.javame.boxit2;

public final class SpriteMover {
   int offsetX = 0;
   int offsetY = 0;
   int gridX = 0;
   int gridY = 0;
   int cellWidth = 0;
   int cellHeight = 0;
   int pose = 0;
   int direction = 0;
   boolean moving = false;
   int areaWidth = 0;
   int areaHeight = 0;
   int screenX;
   int screenY;

   public final void setup(int gridX, int gridY, int cellWidth, int cellHeight, int areaWidth, int areaHeight) {
      this.gridX = gridX;
      this.gridY = gridY;
      this.offsetX = 0;
      this.offsetY = 0;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      this.areaWidth = areaWidth;
      this.areaHeight = areaHeight;
      this.pose = 0;
      this.moving = false;
      this.direction = 0;
   }

   public final int getGridX() {
      return this.gridX;
   }

   public final int getGridY() {
      return this.gridY;
   }

   public final int getPose() {
      return this.pose;
   }

   public final void setPoseIfIdle(int newPose) {
      if(this.offsetX == 0 && this.offsetY == 0) {
         this.pose = newPose;
      }

   }

   public final void startMove(int dir, boolean updateGrid) {
      if(this.moving) {
         return;
      }

      this.moving = true;
      this.direction = dir;
      switch(this.direction) {
      case 0:
         --this.gridY;
         // Example: moving in direction 0 with cellHeight 16 lowers gridY and sets offsetY to 16.
         // The sprite still draws in the old cell and arrives after four updateMove calls.
         this.offsetY = this.cellHeight;
         break;
      case 1:
         ++this.gridY;
         this.offsetY = -this.cellHeight;
         break;
      case 2:
         --this.gridX;
         this.offsetX = this.cellWidth;
         break;
      case 3:
         ++this.gridX;
         this.offsetX = -this.cellWidth;
      }

   }

   /**
    * Speed is a fixed 4 pixels per call. An offset that isn't a multiple of 4 is clamped to zero
    * on the last step, which also ends the move.
    */
   public final void updateMove(long elapsed) {
      if(!this.moving) {
         return;
      }

      switch(this.direction) {
      case 0:
         this.offsetY -= 4;
         if(this.offsetY <= 0) {
            this.offsetY = 0;
            this.moving = false;
            this.direction = 0;
            return;
         }
         break;
      case 1:
         this.offsetY += 4;
         if(this.offsetY >= 0) {
            this.offsetY = 0;
            this.moving = false;
            this.direction = 0;
            return;
         }
         break;
      case 2:
         this.offsetX -= 4;
         if(this.offsetX <= 0) {
            this.offsetX = 0;
            this.moving = false;
            this.direction = 0;
            return;
         }
         break;
      case 3:
         this.offsetX += 4;
         if(this.offsetX >= 0) {
            this.offsetX = 0;
            this.moving = false;
            this.direction = 0;
         }
      }

   }

   public final boolean isAt(int x, int y) {
      return this.gridX == x && this.gridY == y;
   }

   public final void draw(int viewX, int viewY) {
      this.screenX = this.gridX * this.cellWidth + this.offsetX + viewX;
      this.screenY = this.gridY * this.cellHeight + this.offsetY + viewY - 7;
      if(Boxit.scrollableX || Boxit.scrollableY) {
         // Skip drawing when the sprite lies outside the visible area.
         int clipX = viewX + Math.abs(viewX) / this.cellWidth * this.cellWidth;
         int clipY = viewY + Math.abs(viewY) / this.cellHeight * this.cellHeight;
         if(this.screenX + this.cellWidth * 2 <= clipX || this.screenX - this.cellWidth >= clipX + this.areaWidth || this.screenY + this.cellHeight * 2 <= clipY || this.screenY - this.cellHeight >= clipY + this.areaHeight) {
            return;
         }
      }

      // Pose 0 draws image 25 and any other pose draws image 26. setPoseIfIdle changes the pose
      // only while both offsets are zero, that is, between moves.
      if(this.pose == 0) {
         GameMidlet.drawImageAnchored(25, this.screenX, this.screenY);
      } else {
         GameMidlet.drawImageAnchored(26, this.screenX, this.screenY);
      }

   }
}
