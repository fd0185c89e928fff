// Stand-in for Brigadier's StringReader.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
  private final String string;
  private int cursor;

  public StringReader(String string) {
    this.string = string;
  }

  public boolean canRead() {
    return cursor < string.length();
  }

  public char peek() {
    return string.charAt(cursor);
  }

  public int getCursor() {
    return cursor;
  }

  public void setCursor(int cursor) {
    this.cursor = cursor;
  }

  /**
   * Also moves the cursor to the end, which Brigadier's does not.
   */
  public String getRemaining() {
    String remaining = string.substring(cursor);
    cursor = string.length();
    return remaining;
  }

  /** Reads up to the next space. */
  public String readUnquotedString() {
    int start = cursor;
    // Brigadier's also stops at other characters outside its unquoted set.
    while (canRead() && peek() != ' ') {
      cursor++;
    }
    return string.substring(start, cursor);
  }

  /** Reads a word, or a phrase in double quotes. */
  public String readString() {
    int end = string.indexOf('"', cursor + 1);
    if (!canRead() || peek() != '"' || end < 0) {
      return readUnquotedString();
    }
    String phrase = string.substring(cursor + 1, end);
    cursor = end + 1;
    return phrase;
  }

  public int readInt() throws CommandSyntaxException {
    try {
      return Integer.parseInt(readUnquotedString());
    } catch (NumberFormatException e) {
      throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
    }
  }
}
