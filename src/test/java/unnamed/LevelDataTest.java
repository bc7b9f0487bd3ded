package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Test;

/** Reads /data.bin in the order of GameScreen load event 17 and checks what the code relies on. */
public class LevelDataTest {

  @Test
  public void campaignRowsMeanWhatTheCodeReads() throws Exception {
    // Every value in the file is a 4-byte big-endian int, as readInt reads it, so the reads must
    // follow the file's order exactly.
    DataInputStream in = new DataInputStream(LevelDataTest.class.getResourceAsStream("/data.bin"));
    int[] header = new int[16];
    for (int h = 0; h < 16; h++) {
      header[h] = in.readInt();
    }
    int total = 0;
    // One size per chapter follows the header.
    for (int c = 0; c < header[11]; c++) {
      total += in.readInt();
    }
    assertEquals("3 chapters (texts 120+c / 123+c, 3 power slots)", 3, header[11]);
    assertEquals("chapter sizes add up to the level count", header[1], total);
    byte[] level = new byte[header[1] * 8];
    for (int l = 0; l < header[1]; l++) {
      // A level row has header[0] ints. Only the first 8 are kept, so the level data for level l
      // sits at l * 8 + v.
      for (int v = 0; v < header[0]; v++) {
        int value = in.readInt();
        if (v < 8) {
          level[l * 8 + v] = (byte) value;
        }
      }
    }
    short[][] boss = new short[header[4]][header[3]];
    for (int b = 0; b < header[4]; b++) {
      for (int v = 0; v < header[3]; v++) {
        boss[b][v] = (short) in.readInt();
      }
    }
    // Layouts are indexed below as layout * 64 + y * 8 + x. For example, layout 2 at x 3, y 5 is
    // tile 171.
    short[] tiles = new short[header[8] * header[6] * header[7]];
    for (int t = 0; t < tiles.length; t++) {
      tiles[t] = (short) in.readInt();
    }
    for (int s = 0; s < header[13]; s++) {
      for (int n = in.readInt(); n > 0; n--) {
        assertTrue("end sequences list board cells", in.readInt() < 64);
      }
    }
    assertEquals("one point value per award", 17, in.readInt());
    for (int b = 0; b < 17; b++) {
      in.readInt();
    }
    // Cells with i % 12 in 2..9 and i / 12 in 3..10 form an 8 x 8 block of a 12-wide grid. For
    // example, i = 38 is its first cell.
    for (int n = in.readInt(), i = 0; i < n; i++) {
      int shape = in.readInt();
      // drawTiles indexes the 4 wall frames with the shape of every board cell
      if (i % 12 >= 2 && i % 12 <= 9 && i / 12 >= 3 && i / 12 <= 10) {
        assertTrue(shape >= 0 && shape <= 3);
      }
    }
    for (int n = in.readInt(); n > 0; n--) {
      in.readInt();
    }
    int[][] tutorial = new int[in.readInt()][4];
    for (int t = 0; t < tutorial.length; t++) {
      for (int v = 0; v < 4; v++) {
        tutorial[t][v] = in.readInt();
      }
    }
    // read() gives -1 only at the end of the stream, so any trailing byte means the reading order
    // above has drifted.
    assertEquals("nothing after the tutorial cells", -1, in.read());

    // level 0: the tutorial duel (phase 8 turn texts need a boss), capture rule, player first
    assertTrue(level[1] > 0);
    assertEquals(1, boss[level[1] - 1][4] & 0x4007);
    assertTrue("capture goal", level[7] > 0);
    assertEquals(0, level[6]);
    // levels 1 and 12: normal levels (dialogs 93/94 only show on normal levels) with a clock
    assertEquals(0, level[1 * 8 + 1]);
    assertEquals(0, level[12 * 8 + 1]);
    assertTrue(level[1 * 8 + 2] > 0 && level[12 * 8 + 2] > 0);
    // level 12's caption cell (tutorialCells[2]) is a wall of its layout
    int layout = level[12 * 8 + 0];
    // >> binds tighter than &, so this takes bits 3 and 4 of the tile.
    assertEquals(3, tiles[layout * 64 + tutorial[2][1] * 8 + tutorial[2][0]] >> 3 & 3);
    // the last level is a territory boss that moves first
    int last = header[1] - 1;
    assertEquals(4, boss[level[last * 8 + 1] - 1][4] & 0x4007);
    assertTrue(level[last * 8 + 6] > 0);
    // boss frame offset (byte 4 - 1) and boss type (byte 5) name the same boss image
    for (int l = 0; l < header[1]; l++) {
      if (level[l * 8 + 1] > 0) {
        // Byte 1 is a 1-based boss index, 0 meaning a normal level, as boss[level[1] - 1] shows.
        assertEquals(level[l * 8 + 5] + 1, level[l * 8 + 4]);
      } else {
        assertTrue("normal levels need a time limit", level[l * 8 + 2] > 0);
      }
    }
  }
}
