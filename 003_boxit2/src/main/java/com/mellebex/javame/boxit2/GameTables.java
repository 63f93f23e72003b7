package com.mellebex.javame.boxit2;

/**
 * Interface fields are static final, but the arrays they hold stay writable at run time.
 */
interface GameTables {
   byte[] frameCounts = new byte[]{(byte)4, (byte)8, (byte)8, (byte)8, (byte)8, (byte)8, (byte)8, (byte)8, (byte)8};
   long[] frameCodes = {120728846363L, 120728853531L, 120728860699L, 120728867867L, 120728875035L, 120728882203L, 120728889371L, 120728896539L, 120730681371L, 120730688539L, 120730695707L, 120730702875L, 120730710043L, 120730717211L, 120730724379L, 120730731547L, 120732516379L, 120732523547L, 120732530715L, 120732537883L, 120732545051L, 120732552219L, 120732559387L, 120732566555L, 120734351387L, 120734358555L, 120734365723L, 120734372891L, 120734380059L, 120734387227L, 120734394395L, 120728846364L, 120728853532L, 120728860700L, 120728867868L, 73467428888L, 129402673944L, 129201355800L, 578495184896L, 172687884318L, 172553680158L, 172486582814L, 43201331231L, 43201986591L};
   int[][] singleIds = new int[][]{new int[]{31}, new int[]{32}, new int[]{33}, new int[]{34}, new int[]{12757030}, new int[]{15466535}, new int[]{15466536}, new int[]{15466537}, new int[]{61738}, new int[]{16183595}};
   /**
    * Rows are read by AnimationPlayer in the packed form: rows 0 and 2 play the same three frames
    * in opposite order at 150 each, and row 1 is a single frame of 500.
    */
   int[][] frameData = new int[][]{new int[]{38400, 38401, 38402}, new int[]{128003}, new int[]{38402, 38401, 38400}};
   /**
    * Several rows end in -1, and the rows differ in length, so readers must use each row's own
    * length.
    */
   byte[][] sequences = new byte[][]{new byte[]{(byte)23, (byte)24, (byte)25, (byte)26, (byte)27, (byte)28, (byte)29, (byte)51, (byte)49}, new byte[]{(byte)94, (byte)85, (byte)86}, new byte[]{(byte)54, (byte)56, (byte)52, (byte)53}, new byte[]{(byte)57, (byte)52, -1}, new byte[]{(byte)93, (byte)30, (byte)31, (byte)32, (byte)33, (byte)51, -1}, new byte[]{(byte)46,
         (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48,
         (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48,
         (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48,
         (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48,
         (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48, (byte)48,
         (byte)51, (byte)50}, new byte[]{(byte)27, (byte)55, (byte)34, (byte)118, (byte)51, (byte)50}, new byte[]{(byte)109, (byte)85, (byte)86}, new byte[]{(byte)112, (byte)85, (byte)86}, new byte[]{(byte)95, (byte)85, (byte)86, (byte)51, (byte)50}, new byte[]{(byte)95, (byte)85, (byte)86}, new byte[]{(byte)118, (byte)119, (byte)52, -1}};
   /**
    * Lists 0 to 11 except 4 and 8; 4 is held alone in singleIndex.
    */
   byte[] indexList = new byte[]{(byte)0, (byte)1, (byte)2, (byte)3, (byte)5, (byte)6, (byte)7, (byte)9, (byte)10, (byte)11};
   byte[] singleIndex = new byte[]{(byte)4};
   byte[][] softKeyLeft = new byte[][]{{(byte)-1, (byte)108, (byte)-1, (byte)-1}};
   byte[][] softKeyRight = new byte[][]{{(byte)-1, (byte)107, (byte)-1, (byte)-1}};
   /**
    * Every row here and in the tables around it has four entries, with -1 marking an empty slot.
    */
   byte[][] menuTable = new byte[][]{{(byte)58, (byte)59, (byte)-1, (byte)50}, {(byte)26, (byte)102, (byte)52, (byte)-1}, {(byte)61, (byte)62, (byte)-1, (byte)50}, {(byte)-1, (byte)113, (byte)52, (byte)-1}, {(byte)-1, (byte)111, (byte)52, (byte)-1}, {(byte)-1, (byte)114, (byte)52, (byte)-1}};
   byte[][] altMenuTable = new byte[][]{{(byte)58, (byte)60, (byte)52, (byte)-1}, {(byte)27, (byte)102, (byte)52, (byte)-1}, {(byte)92, (byte)103, (byte)-1, (byte)-1}, {(byte)105, (byte)106, (byte)-1, (byte)-1}};
   /**
    * Nine rows of two to four characters each; code that cycles through letters must wrap at each
    * row's own length.
    */
   char[][] keypadLetters = new char[][]{{'@', ','}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
}
