/*
 * Plays frame-based animations from GameTables.frameData, where each row is one animation and each
 * entry packs a frame index with its duration. row and column are static, so every instance shares
 * one playhead. start rewinds it to frame 0, and advance moves it forward by elapsed time.
 */
package com.mellebex.javame.boxit2;

final class AnimationPlayer {
   public static int row;
   public static int column;
   private long elapsed;
   private long nextFrameTime;
   private byte loopFlag;
   public byte tileX = -1;
   public byte tileY = -1;

   // Each frame entry keeps the frame index in the low 8 bits and its duration above them.
   public static int getCurrentFrame() {
      return GameTables.frameData[row][column] & 255;
   }

   private static int getCurrentDuration() {
      return GameTables.frameData[row][column] >> 8 & 0xffff;
   }

   public final void start(int newRow, byte loopFlag) {
      row = newRow;
      this.loopFlag = loopFlag;
      column = 0;
      this.elapsed = 0L;
      this.nextFrameTime = this.elapsed + getCurrentDuration();
   }

   public final void start(int newRow, byte loopFlag, byte tileX, byte tileY) {
      this.tileX = tileX;
      this.tileY = tileY;
      this.start(newRow, loopFlag);
   }

   public final void seekFrame(int newRow, byte loopFlag) {
      if(column < GameTables.frameData[row].length) {
         this.loopFlag = loopFlag;
         row = newRow;
      }
   }

   public final boolean advance(long delta) {
      this.elapsed += delta;

      // One call can pass several frames when delta is longer than their durations. nextFrameTime
      // keeps adding durations, so leftover time carries into the next frame. Only a loopFlag of 1
      // makes the end of a row return true; any other value wraps to frame 0 and keeps playing.
      while(this.nextFrameTime <= this.elapsed) {
         ++column;
         if(column >= GameTables.frameData[row].length) {
            column = 0;
            if(this.loopFlag == 1) {
               return true;
            }
         }

         this.nextFrameTime += getCurrentDuration();
      }

      return false;
   }
}
