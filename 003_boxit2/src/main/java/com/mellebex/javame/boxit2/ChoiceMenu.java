/*
 * Lays out a scrolling menu row from a table of label indices. In each row the second-to-last slot
 * fills prefixBuffer, the last fills suffixBuffer, and the other slots become TextColumn cells
 * wrapped to the font. init sizes the buffers for a chosen set of rows, and layoutRowWithColumns
 * fills them for one row and works out how many cells fit in capacity. handleKeys then moves the
 * selection inside the window minIndex..maxIndex. Wrapping and actions go through the GameMidlet
 * given to setEngine. Layout needs that engine set, because the prefix and suffix paths call
 * wrapText without a null check.
 */
package com.mellebex.javame.boxit2;

public final class ChoiceMenu {
   private GameMidlet engine;
   public byte row;
   public int columnCount;
   public TextColumn[] cells;
   public StringBuffer prefixBuffer;
   public StringBuffer suffixBuffer;
   public int innerWidth;
   public int usedSpace;
   public byte selected;
   public byte minIndex;
   public byte maxIndex;
   public int width;
   public int height;
   public int fontSize;
   public int capacity;
   public boolean hasPrefix;
   /**
    * Each row holds indices into labels, and -1 marks an empty slot.
    */
   private byte[][] rows;
   private String[] labels;

   public ChoiceMenu(byte[][] rows, String[] labels) {
      this.rows = rows;
      this.labels = labels;
      this.engine = null;
      this.columnCount = 0;

      // A row of n slots gives n - 2 cells.
      for(int i = 0; i < rows.length; ++i) {
         // One TextColumn per non-prefix, non-suffix slot of the longest row.
         if(rows[i].length - 2 > this.columnCount) {
            this.columnCount = rows[i].length - 2;
         }
      }

      this.cells = new TextColumn[this.columnCount];

      for(int i = 0; i < this.columnCount; ++i) {
         this.cells[i] = new TextColumn();
      }

   }

   public final void setEngine(GameMidlet engine) {
      this.engine = engine;
   }

   /**
    * Pass one measures every label the chosen rows name. Prefix and suffix slots only record the
    * longest length. Other slots take line count from bits 16-31 and width from bits 0-15 of
    * wrapText's packed result, and each cell keeps the largest of each. Pass two preallocates line
    * buffers at those sizes, so later layouts reuse them. With no engine, every cell stays at zero
    * lines.
    */
   public final void init(byte[] indices, int width, int height, int fontSize, int capacity) {
      this.width = width;
      this.height = height;
      this.fontSize = fontSize;
      this.capacity = capacity;
      int prefixLength = 0;
      int suffixLength = 0;

      int idx;
      int col;
      byte labelIndex;
      for(idx = 0; idx < indices.length; ++idx) {
         for(col = 0; col < this.rows[indices[idx]].length; ++col) {
            if((labelIndex = this.rows[indices[idx]][col]) != -1 && this.labels[labelIndex] != null) {
               short count;
               short cellWidth;
               if(col == this.rows[indices[idx]].length - 1) {
                  if(this.labels[labelIndex].length() > suffixLength) {
                     suffixLength = this.labels[labelIndex].length();
                  }
               } else if(col == this.rows[indices[idx]].length - 2) {
                  if(this.labels[labelIndex].length() > prefixLength) {
                     prefixLength = this.labels[labelIndex].length();
                  }
               } else if(this.engine != null) {
                  long packed;
                  count = (short)((packed = this.engine.wrapText(null, this.labels[labelIndex], fontSize)) >> 16 & 65535L);
                  cellWidth = (short)(packed & 65535L);
                  if(cellWidth > this.cells[col].width) {
                     this.cells[col].width = cellWidth;
                  }

                  if(count > this.cells[col].lineCount) {
                     this.cells[col].lineCount = count;
                  }
               }
            }
         }
      }

      for(idx = 0; idx < this.cells.length; ++idx) {
         this.cells[idx].lines = new StringBuffer[this.cells[idx].lineCount];

         for(col = 0; col < this.cells[idx].lines.length; ++col) {
            this.cells[idx].lines[col] = new StringBuffer(this.cells[idx].width);
         }
      }

      this.prefixBuffer = new StringBuffer(prefixLength);
      this.suffixBuffer = new StringBuffer(suffixLength);
   }

   /**
    * Resets sizes and drops every line buffer. Until init runs again, setCellText finds lines null
    * and writes nothing. System.gc asks the VM to reclaim the freed buffers.
    */
   public final void clearCells() {
      if(this.cells != null) {
         for(int idx = 0; idx < this.cells.length; ++idx) {
            this.cells[idx].width = 0;
            this.cells[idx].lineCount = 0;
            if(this.cells[idx].lines != null) {
               for(int col = 0; col < this.cells[idx].lines.length; ++col) {
                  this.cells[idx].lines[col] = null;
               }

               this.cells[idx].lines = null;
            }
         }
      }

      System.gc();
   }

   /**
    * Out-of-range indices are ignored. The value goes into the array passed to the constructor, so
    * later layouts see it.
    */
   public final void setCell(int rowIndex, int colIndex, byte value) {
      if(rowIndex < this.rows.length && colIndex < this.rows[rowIndex].length) {
         this.rows[rowIndex][colIndex] = value;
      }
   }

   /**
    * wrapText fills the preallocated lines. Here width is read from bits 32-47 of the packed
    * result and line count from bits 16-31.
    */
   public final void setCellText(int index, String text) {
      if(this.cells != null && index < this.cells.length && this.cells[index].lines != null) {
         long packed = this.engine.wrapText(this.cells[index].lines, text, this.fontSize);
         this.cells[index].lineCount = (short)(packed >> 16 & 65535L);
         this.cells[index].width = (short)(packed >> 32 & 65535L);
      }

   }

   /**
    * Uses the row's full length as the column count.
    */
   public final void layoutRow(byte rowIndex, int preferred) {
      this.layoutRowWithColumns(rowIndex, preferred, this.rows[rowIndex].length);
   }

   /**
    * Slot roles follow their position against columns, not the row length, so a smaller columns
    * value treats earlier slots as prefix and suffix. Slot 0 becomes a cell only when it holds a
    * label (hasPrefix), and its width never counts toward innerWidth.
    */
   public final void layoutRowWithColumns(byte rowIndex, int preferred, int columns) {
      this.row = rowIndex;
      int maxWidth = 0;
      this.columnCount = columns;

      for(int idx = 0; idx < columns; ++idx) {
         byte labelIndex = this.rows[rowIndex][idx];
         if(idx == columns - 1) {
            this.suffixBuffer.delete(0, this.suffixBuffer.length());
            if(labelIndex != -1 && this.labels[labelIndex] != null) {
               this.suffixBuffer.append(this.labels[labelIndex]);
               this.engine.wrapText(null, this.labels[labelIndex], this.fontSize);
            }
         } else if(idx == columns - 2) {
            this.prefixBuffer.delete(0, this.prefixBuffer.length());
            if(labelIndex != -1 && this.labels[labelIndex] != null) {
               this.prefixBuffer.append(this.labels[labelIndex]);
               this.engine.wrapText(null, this.labels[labelIndex], this.fontSize);
            }
         } else {
            if(idx == 0) {
               this.hasPrefix = labelIndex != -1;
            }

            if((idx > 0 || this.hasPrefix) && this.engine != null && labelIndex != -1 && this.labels[labelIndex] != null) {
               this.setCellText(idx, this.labels[labelIndex]);
               if(idx != 0 && this.cells[idx].width > maxWidth) {
                  maxWidth = this.cells[idx].width;
               }
            }
         }
      }

      // Selectable cells run from 1 to columns - 3, the last cell before the prefix and suffix
      // slots. A six-slot row offers cells 1 to 3.
      this.minIndex = 1;
      this.selected = this.minIndex;
      this.maxIndex = (byte)(columns - 3);
      this.innerWidth = maxWidth;
      this.usedSpace = 0;
      int overflow = 0;

      // Stacks cell lines into capacity. A cell's first line costs one line height and each
      // further line costs 3 more. Padding of 15 follows cell 0 and 3 follows the others. Example:
      // line height 10, capacity 40, one-line cells except a two-line cell 1: cell 1 uses 10 + 13
      // + 3 = 26, cell 2 reaches 39, and cell 3's line would need 49. So cell 3's lastLine is 0
      // (the first line that did not fit) and maxIndex becomes 2.
      for(int col = this.hasPrefix?0:1; col < columns - 2; ++col) {
         this.cells[col].firstLine = 0;
         this.cells[col].lastLine = (byte)(this.cells[col].lineCount - 1);

         for(int slot = 0; slot < this.cells[col].lineCount; ++slot) {
            int space;
            if(slot == 0) {
               space = BitmapFont.getLineHeight();
            } else {
               space = BitmapFont.getLineHeight() + 3;
            }

            if(this.usedSpace + space > this.capacity) {
               this.cells[col].lastLine = (byte)slot;
               overflow = 1;
               break;
            }

            this.usedSpace += space;
         }

         int padding;
         if(col == 0) {
            padding = 15;
         } else {
            padding = 3;
         }

         if(this.usedSpace + padding > this.capacity) {
            overflow = 1;
         } else {
            this.usedSpace += padding;
         }

         if(overflow != 0) {
            this.maxIndex = (byte)(col - 1);
            break;
         }
      }

      // A preferred index outside the fitted window is ignored, leaving selection at 1.
      if(preferred >= this.minIndex && preferred <= this.maxIndex) {
         this.selected = (byte)preferred;
      }

      if(this.engine != null) {
         this.engine.onMenuOpened(rowIndex);
      }

   }

   public final void handleKeys(int keys) {
      // Any bit of the first mask acts on the selected cell, the second goes back, the third
      // lowers the index by one and the fourth raises it.
      if((keys & 132112) != 0) {
         if(this.engine != null) {
            this.engine.handleAction(this.row, this.selected, keys);
         }
      } else if((keys & 786432) != 0) {
         if(this.engine != null) {
            this.engine.handleBack(this.row);
         }
      } else if((keys & 129) != 0) {
         this.selected = (byte)(this.selected - 1);
         // Below the window, the window scrolls back one if it can. Otherwise the selection wraps
         // to the last cell and the window keeps its size. Example: window 1..2 with columnCount 7
         // becomes window 3..4 with 4 selected.
         if(this.selected < this.minIndex) {
            if(this.minIndex > 1) {
               this.minIndex = (byte)(this.minIndex - 1);
               this.maxIndex = (byte)(this.maxIndex - 1);
            } else {
               this.selected = (byte)(this.columnCount - 3);
               this.minIndex = (byte)(this.selected - (this.maxIndex - this.minIndex));
               this.maxIndex = this.selected;
            }
         }
      } else if((keys & 8194) != 0) {
         this.selected = (byte)(this.selected + 1);
         // Above the window, the window scrolls forward one if it can. Otherwise the selection
         // wraps to 1 and the window keeps its size. Example: window 2..3 with columnCount 6
         // becomes window 1..2 with 1 selected.
         if(this.selected > this.maxIndex) {
            if(this.maxIndex < this.columnCount - 3) {
               this.minIndex = (byte)(this.minIndex + 1);
               this.maxIndex = (byte)(this.maxIndex + 1);
            } else {
               this.selected = 1;
               this.maxIndex = (byte)(this.maxIndex - this.minIndex + 1);
               this.minIndex = 1;
            }
         }
      }

   }
}
