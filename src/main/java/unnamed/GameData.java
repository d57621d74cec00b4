package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// A static utility class for loading packed resources, drawing bitmap-font text, storing records and HTTP requests.
public final class GameData {

  private GameData() { // constructor not used
  }

  public static final void loadTables() {
    loadFonts();

    // Entries 0, 1 and 2 are taken by position, not by their packed IDs, as text for layers 0, 1
    // and 2.
    byte[][][] temp = readPackedFile("/pf7"); // load packed file 7 (text data)
    layerZero = splitLines(temp[0][1], (byte) 0); // split text data bytes into lines decoded for font layer 0
    layerOne = splitLines(temp[1][1], (byte) 1); // split text data bytes into lines decoded for font layer 1
    layerTwo = splitLines(temp[2][1], (byte) 2); // split text data bytes into lines decoded for font layer 2
  }

  // packed file loading
  public static final byte[][][] readPackedFile(String path) {
    // Layout: one count byte, then a 3-byte little-endian size and a 1-byte ID per entry, then all
    // data blocks in the same order. Example: size bytes 10 27 00 give 10000.
    byte[][][] data = null; // byte array byte[<files>][0:id,1:bytes][<data>]
    try {
      // An absolute path resolves from the root of the jar.
      InputStream s = " ".getClass().getResourceAsStream(path); // InputStream to read the packed file
      byte nFiles = (byte) (s.read() & 0xFF); // byte holding the number of objects packed in the file
      byte[] fileIDs = null; // byte array holding file IDs
      int[] fSizes = new int[nFiles]; // integer array holding file sizes
      data = new byte[nFiles][2][];
      for (int i = 0; i < nFiles; i++) { // for each packed file
        fileIDs = new byte[1];
        for (int j = 0; j < 3; j++) { // read the 3-byte little-endian file size
          fSizes[i] |= (s.read() & 0xFF) << (8 * j);
        }
        fileIDs[0] = (byte) (s.read() & 0xFF);
        data[i][0] = fileIDs;
      }
      fileIDs = null; // Object for file IDs not needed any more,so turned to garbage
      for (int i = 0; i < nFiles; i++) {
        data[i][1] = new byte[fSizes[i]]; // init byte[]s for each file data
        new DataInputStream(s).readFully(data[i][1]); // a single read may return fewer bytes
        // the below loop undoes the XOR applied to the file data
        for (int j = 0; j < data[i][1].length; j++) {
          data[i][1][j] ^= 89;
        }
      }
      s.close();
    } catch (Exception e) {
    }
    return data;
  }

  private static byte[][] decodeMap = null; // decodeMap[LAYER_[code]]

  private static byte[][][] glyphTable = null; // byte[layer][glyph][0:x;1:y;2:width<<4|height]

  private static byte[][] fontMetrics = null; // byte[layer][0:lineWidth;1:letterSpacing]

  private static byte[] spaceCode = null; // byte[layer] space ID according to the decode map

  private static byte[][] layerZero = null;

  private static byte[][] layerOne = null;

  private static byte[][] layerTwo = null; // byte[lines]

  private static Image[] images = null;

  private static final void loadFonts() {
    byte[][][] packedFile = readPackedFile("/pf1");
    // Entry 0 holds the glyph metadata and entries 1 to n hold the layer images, so images[i]
    // comes from packedFile[i + 1].
    images = new Image[packedFile.length - 1];
    byte[] tmpByte;
    int pointer = 0;
    try {
      for (int i = 0; i < images.length; i++) { // create font layer images
        images[i] = Image.createImage(packedFile[i + 1][1], 0, packedFile[i + 1][1].length);
      }
      tmpByte = packedFile[0][1];

      // Metadata: a layer count, then for each layer the line width, the spacing and a char count,
      // followed by 4 bytes per char: x, y, width/height and code.
      glyphTable = new byte[tmpByte[pointer++]][][]; // glyph table(rectangle where each letter is located on respective
      // layer)
      decodeMap = new byte[glyphTable.length][256];
      byte nChars, tmpChars[];
      fontMetrics = new byte[glyphTable.length][];
      spaceCode = new byte[glyphTable.length];

      for (int i = 0; i < glyphTable.length; i++) { // for each layer
        // Only indexes 0 and 1 are filled here.
        fontMetrics[i] = new byte[5]; // font metrics for the layer
        fontMetrics[i][0] = tmpByte[pointer++]; // read line width
        fontMetrics[i][1] = tmpByte[pointer++]; // read letterspacing

        // The count is a signed byte, so a layer holds at most 127 glyphs.
        nChars = tmpByte[pointer++];
        glyphTable[i] = new byte[nChars][3]; // character number in this layer

        tmpChars = new byte[nChars]; // character code

        for (int k = 0; k < nChars; k++) { // for each char
          glyphTable[i][k][0] = tmpByte[pointer++]; // x
          glyphTable[i][k][1] = tmpByte[pointer++]; // y
          glyphTable[i][k][2] = tmpByte[pointer++]; // wxh
          tmpChars[k] = tmpByte[pointer++];
        }

        // -1 marks codes without a glyph; drawGlyphs, measureText and wrapText skip them.
        for (int k = 0; k < decodeMap[i].length; k++) {
          decodeMap[i][k] = -1;
        }
        for (byte k = 0; k < nChars; k++) { // for each code
          decodeMap[i][tmpChars[k] & 0xFF] = k; // put the correct decoded character value in decodeLayer[i][character]
          if (tmpChars[k] == ' ') {
            // If a layer has no space glyph, its space code stays 0.
            spaceCode[i] = k; // save character ID for SPACE
          }
          // Codes 65 to 90 (A to Z) are also registered at code + 32, which replaces a lowercase
          // glyph listed before its capital.
          if ((tmpChars[k] & 0xFF) > 64 && (tmpChars[k] & 0xFF) < 91) {
            decodeMap[i][(tmpChars[k] & 0xFF) + 32] = k; // lowercase letters use the capital letter glyphs
          }
        }
      }

    } catch (Exception e) {
    }

    setDecodeMap(decodeMap);
  }

  private static final byte[][] splitLines(byte[] data, byte layer) {
    byte[][] lines = null;
    StringBuffer str = null;
    try {
      Vector buffer = new Vector();
      str = new StringBuffer();
      for (int i = 0; i < data.length; i++) {
        // Lines end at CR LF, and text after the last CR LF is not kept as a line.
        if ((data[i] & 0xFF) == 13 && (data[i + 1] & 0xFF) == 10) {
          buffer.addElement(str.toString());
          str.setLength(0);
          i++;
        } else {
          // Each byte becomes one char from 0 to 255, so the ISO-8859-1 encoding below gives back
          // the same bytes.
          str.append((char) (data[i] & 0xFF));
        }
      }
      lines = new byte[buffer.size()][];
      for (int i = 0; i < lines.length; i++) {
        lines[i] = decodeBytes(layer, ((String) buffer.elementAt(i)).getBytes("ISO-8859-1"));
      }
    } catch (Exception e) {
    }
    return lines;
  }

  private static void setDecodeMap(byte[][] decode) {
    decodeMap = decode;
  }

  public static final byte[] decodeBytes(byte layer, byte[] code) {
    if (code == null) {
      return null;
    }
    byte[] decoded = new byte[code.length];
    for (int i = 0; i < code.length; i++) {
      // A backslash stays as the line-break marker; every other byte becomes a glyph index or -1.
      decoded[i] = (code[i] == '\\') ? code[i] : decodeMap[layer][(code[i] & 0xFF)];
    }
    return decoded;
  }

  public static final int drawTextLayer(Graphics g, byte layer, int lineID, int x, int y, byte anchor) {
    if (layer == 0) {
      return drawTextRow(g, layer, 0, layerZero[lineID], x, y, anchor);
    }
    if (layer == 1) {
      return drawTextRow(g, layer, 0, layerOne[lineID], x, y, anchor);
    }
    return drawTextRow(g, layer, 0, layerTwo[lineID], x, y, anchor);
  }

  public static final int drawTextRow(Graphics g, byte layer, int i, byte[] text, int x, int y, byte anchor) {
    return drawGlyphs(g, layer, text, x, y, anchor, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public static final int drawTextClipped(Graphics g, byte layer, int lineID, int x, int y, byte anchor, int clip_x,
      int clip_y, int clip_w, int clip_h) {
    if (layer == 0) {
      return drawGlyphs(g, layer, layerZero[lineID], x, y, anchor, clip_x, clip_y, clip_w, clip_h);
    }
    if (layer == 1) {
      return drawGlyphs(g, layer, layerOne[lineID], x, y, anchor, clip_x, clip_y, clip_w, clip_h);
    }
    return drawGlyphs(g, layer, layerTwo[lineID], x, y, anchor, clip_x, clip_y, clip_w, clip_h);
  }

  public static final void placeTextLayer(int lineID, int maxWidth, int y, byte layer) {
    wrapLines(layer, lineID, maxWidth);
  }

  /**
   * Reset at the start of each httpPost and updated as the body arrives.
   */
  public static int responseLength = 0,bytesReceived = 0;
  
  public static final byte[] loadRecord(int index) {
    byte[] data = null;
    try {
      // Each slot has its own store, "s" plus the index, holding one record with ID 1.
      RecordStore db = RecordStore.openRecordStore("s" + index, false);
      try {
        data = db.getRecord(1);
      } catch (Exception e) {
      }
      db.closeRecordStore();
    } catch (Exception e) {
    }
    return data;
  }

  public static final void saveRecord(byte[] data, int index) {
    try {
      // Deleting the store first makes the new record get ID 1 again, which loadRecord reads.
      RecordStore.deleteRecordStore("s" + index);
    } catch (Exception e) {
    }
    try {
      RecordStore db = RecordStore.openRecordStore("s" + index, true);
      db.addRecord(data, 0, data.length);
      db.closeRecordStore();
    } catch (Exception e) {
    }
  }

  public static final int[] bytesToInts(byte[] data) {
    // Little-endian, with 1 to 3 trailing bytes dropped. Example: 01 00 00 00 gives 1.
    int[] ints = new int[data.length >> 2];
    for (int i = 0; i < (data.length >> 2); i++) {
      for (int j = 0; j < 4; j++) {
        ints[i] += (data[(i * 4) + j] & 0xFF) << (8 * j);
      }
    }
    return ints;
  }

  public static final byte[] intsToBytes(int[] ints) {
    byte[] data = new byte[ints.length * 4];
    for (int i = 0; i < ints.length; i++) {
      for (int j = 0; j < 4; j++) {
        data[(i * 4) + j] = (byte) ((ints[i] >> (8 * j)) & 0xFF);
      }
    }
    return data;
  }

  public static final int drawGlyphs(Graphics g, byte layer, byte[] text, int x, int y, int anchor, int clip_x,
      int clip_y, int clip_w, int clip_h) {
    int glyphX = 0, glyphY = 0, glyphWidth = 0, glyphHeight = 0, textW = 0, _clip_x = 0, _clip_y = 0, _clip_w = 0, _clip_h = 0;
    textW = measureText(text, layer);
    // Anchor 0 puts the left edge at x, 1 the center and 2 the right edge. Example: textW 50 and
    // x=100 centered start at x=75.
    if (anchor == 1) { // if abstract anchor center is used
      x -= textW >> 1;
    } else if (anchor == 2) { // moving the x to fit the text in the wrapping rectangle with the specified alignment
                              // (left,centered,etc.)
      x -= textW;
    }
    for (int i = 0; i < text.length; i++) { // for each char
      if (text[i] == -1) {
        continue;
      }
      glyphX = glyphTable[layer][text[i]][0] & 0xFF;
      glyphY = glyphTable[layer][text[i]][1] & 0xFF;
      // Width is the high nibble and height the low nibble, so a glyph is at most 15x15. Example:
      // 0x7A is 7 wide and 10 tall.
      glyphWidth = (glyphTable[layer][text[i]][2] & 0xF0) >> 4;
      glyphHeight = (glyphTable[layer][text[i]][2] & 0xF);
      // only draw glyphs that overlap the specified region
      if (x <= clip_w && x + glyphWidth >= clip_x && y <= clip_h && y + glyphHeight >= clip_y) {
        // clip the glyph rectangle to the specified region
        if (x < clip_x && x + glyphWidth < clip_w) {
          _clip_x = clip_x;
          _clip_w = glyphWidth - (clip_x - x);
        } else if (x > clip_x - 1 && x + glyphWidth > clip_w) {
          _clip_x = x;
          _clip_w = clip_w - x;
        } else {
          _clip_x = x;
          _clip_w = glyphWidth;
        }
        if (y < clip_y && y + glyphHeight < clip_h) {
          _clip_y = clip_y;
          _clip_h = glyphHeight - (clip_y - y);
        } else if (y > clip_y - 1 && y + glyphHeight > clip_h) {
          _clip_y = y;
          _clip_h = clip_h - y;
        } else {
          _clip_y = y;
          _clip_h = glyphHeight;
        }
        GameCanvas.setClipRect(g, _clip_x, _clip_y, _clip_w, _clip_h);
        // The whole font image is drawn shifted by the glyph origin, and the clip limits it to
        // this glyph.
        g.drawImage(images[layer], x - glyphX, y - glyphY, Graphics.TOP | Graphics.LEFT); // draw the character glyph
      }
      // Spacing is added after the last glyph too, matching measureText.
      x += glyphWidth + fontMetrics[layer][1]; // increment x so that the next character doesn't overlap
    }
    // The clip is left at the full screen, not at the caller's clip.
    GameCanvas.resetClip(g);
    return textW;
  }

  public static final int measureText(byte[] text, byte layer) { // returns the number of pixels a line of text
                                                                 // occupies on the specified layer
    int textLength = 0;
    for (int i = 0; i < text.length; i++) {
      try {
        if (text[i] == -1) {
          continue; // skip characters without a glyph
        }
        // Example: three glyphs 6 wide with spacing 1 measure 21. An index past the glyph table,
        // such as a kept backslash, throws and is skipped by the catch.
        textLength += ((glyphTable[layer][text[i]][2] & 0xF0) >> 4) + fontMetrics[layer][1];
      } catch (Exception e) {
      }
    }
    return textLength;
  }

  public static final int getLineWidth(byte layer) { // gets the line width of the text on the specified layer
    if (layer < fontMetrics.length) {
      return fontMetrics[layer][0];
    }
    return 0;
  }

  public static final byte[][] wrapLines(byte layer, int lineID, int maxWidth) {
    if (layer == 0) {
      return wrapText(layer, layerZero[lineID], maxWidth);
    }
    if (layer == 1) {
      return wrapText(layer, layerOne[lineID], maxWidth);
    }
    return wrapText(layer, layerTwo[lineID], maxWidth);
  }

  public static final byte[][] wrapText(byte layer, byte[] text, int maxWidth) // wraps text on the lines based on if they
                                                                               // exceed the maxWidth
  {
    int lastSpace = 0;
    int len = 0, line = 0;
    byte[][] lines = null;
    int nLines = 0;
    try {
      // The first pass counts lines to size the array; the second pass fills it.
      for (int k = 0; k < 2; k++) {
        len = 0;
        line = 0;
        for (int i = 0, prev = 0; i < text.length; i++) {
          if (text[i] != -1 && text[i] != '\\') {
            len += ((glyphTable[layer][text[i]][2] & 0xF0) >> 4) + fontMetrics[layer][1];
          }
          // A line ends when the width passes maxWidth, at a backslash or at the last byte.
          if (len > maxWidth || text[i] == '\\' || i == text.length - 1) {
            nLines++;
            boolean skipSpace = true; // the line break character is not part of the next line
            if (text[i] == '\\') {
              lastSpace = i;
            } else {
              if (i == (text.length - 1)) {
                lastSpace = i + 1;
              } else {
                int j;
                // Scans back for a space after prev; if none is found, the word is cut just before
                // the overflowing char.
                for (j = lastSpace = i - 1; j > prev && text[j] != spaceCode[layer]; j--) {
                }
                if (j != prev) {
                  lastSpace = j;
                }
                if (text[j] != spaceCode[layer]) { // if this is a really long word
                  skipSpace = false;
                }
              }
            }
            if (k == 1) { // in the second run store the decoded lines
              lines[line] = new byte[lastSpace - prev];
              for (int j = prev; j < lastSpace; j++) {
                if (text[j] == -1 || text[j] == '\\') {
                  continue;
                }
                lines[line][j - prev] = text[j];
              }
            }
            len = 0;
            line++;
            // The next line starts after the space or, for a cut word, at the cut.
            i = prev = (skipSpace ? lastSpace + 1 : lastSpace);
          }
        }
        if (k == 0) {
          lines = new byte[nLines][];
        }
        nLines = 0;
      }
    } catch (Exception e) {
    }
    return lines;
  }

  private static byte[] readByteChunk(InputStream in) throws Exception {
    int bytesAvailable = 0;
    // Reads at most 2048 bytes; when available() reports 0, 2048 is used.
    if ((bytesAvailable = in.available()) > 2048 || bytesAvailable < 1) {
      bytesAvailable = 2048;
    }
    byte[] buffer = new byte[bytesAvailable];
    byte[] output = null;
    int bytesRead = 0;
    try {
      bytesRead = in.read(buffer);
      if (bytesRead < 0) {
        throw new Exception("readByteChunk(): no bytes read");
      }
      if (bytesRead == bytesAvailable) {
        output = buffer;
      } else {
        output = new byte[bytesRead];
        for (int j = 0; j < bytesRead; j++) {
          output[j] = buffer[j];
        }
      }
    } catch (Exception e) {
      throw new Exception("readByteChunk(): " + e);
    }
    return output;
  }

  private static byte readByte(InputStream in) throws Exception {
    int _byte = 0;
    try {
      _byte = in.read();
      if (_byte < 0) {
        throw new Exception("readByte(): No byte read");
      }
    } catch (Exception e) {
      throw new Exception("readByte(): Error during byte reading");
    }
    return (byte) _byte;
  }

  private static void resetHttpCounters() {
    responseLength = 0;
    bytesReceived = 0;
  }
  
  // Sends an HTTP request of POST type to the specified URL
  public static final byte[] httpPost(String path, byte[] data) {
    HttpConnection conn = null;
    InputStream is = null;
    OutputStream os = null;
    resetHttpCounters();
    byte[] output = null;
    try {
      conn = (HttpConnection) Connector.open(path);
      System.out.println("Connecting to: " + path);
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("Content-Length", String.valueOf(data.length));
      System.out.println("Request Data Length: " + data.length);
      System.out.println("Request Data: " + new String(data));
      os = conn.openOutputStream();
      os.write(data);
      os.flush();
      System.out.println("Sent request. Waiting for response.");

      is = conn.openInputStream();
      System.out.println("Stream open");
      // The first 4 body bytes are a little-endian length prefix, not the HTTP header. Example: 00
      // 01 00 00 gives 256.
      responseLength = ((readByte(is) & 0xFF)) // response length in bytes
          + ((readByte(is) & 0xFF) << 8) + ((readByte(is) & 0xFF) << 16) + ((readByte(is) & 0xFF) << 24);
      System.out.println("Response Length: " + responseLength);
      // A length of 0 or less returns null.
      if (responseLength > 0) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (bytesReceived < responseLength) {
          byte[] temp = readByteChunk(is);

          // Bytes past responseLength are dropped; if the stream ends early, the read throws and
          // null is returned.
          int count = Math.min(temp.length, responseLength - bytesReceived);
          received.write(temp, 0, count);
          bytesReceived += count;
        }
        output = received.toByteArray();
      }
    } catch (Exception e) {
      System.out.println("httpRequest(): " + e);
    }
    // Close errors are ignored, so output is returned as it stands.
    try {
      if (is != null) {
        is.close();
      }
      if (os != null) {
        os.close();
      }
      if (conn != null) {
        conn.close();
      }
    } catch (Exception close_e) {
    }
    return output;
  }

}
