package com.veldemex.agenttesttoolkit.client.screen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The key names a type request may use, and the table from typed characters to the scan codes of the keys that
 * produce them.
 */
public final class TypeKeys {

  private TypeKeys() {}

  /** Key names and their scan codes. */
  private static final Map<String, Integer> CODES = codes();

  private static Map<String, Integer> codes() {
    Map<String, Integer> codes = new LinkedHashMap<>();
    codes.put("backspace", 14);
    codes.put("delete", 211);
    codes.put("enter", 28);
    codes.put("escape", 1);
    codes.put("tab", 15);
    codes.put("left", 203);
    codes.put("right", 205);
    codes.put("up", 200);
    codes.put("down", 208);
    codes.put("home", 199);
    codes.put("end", 207);
    // Unmodifiable, so callers cannot change the set names() returns; the linked map keeps the
    // listing order for iteration.
    return Collections.unmodifiableMap(codes);
  }

  /** Typed character to the scan code of the key that yields it; 0 where none is mapped. */
  private static final int[] CHARACTER_KEYS = characterKeys();

  private static int[] characterKeys() {
    // Only characters below 128 are covered; keyOf answers 0 for anything at or above that instead
    // of indexing past the end.
    int[] keys = new int[128];
    // letter rows: each row's scan codes are consecutive from its first key
    String[] rows = new String[] {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    int[] firstCodes = new int[] {16, 30, 44};
    for (int row = 0; row < rows.length; row++) for (int i = 0; i < rows[row].length(); i++) {
      char letter = rows[row].charAt(i);
      // Upper and lower case share one scan code because the table names the key, not the shift
      // state: 'w' is 16 + 1 = 17 and so is 'W'.
      keys[letter] = firstCodes[row] + i;
      keys[Character.toUpperCase(letter)] = firstCodes[row] + i;
    }
    // a digit's shifted glyph lives on the same key
    String digits = "1234567890";
    String shifted = "!@#$%^&*()";
    for (int i = 0; i < digits.length(); i++) {
      // Digit codes start at 2, so '1' maps to 2 and '0', tenth in the string, to 11, as does ')'.
      keys[digits.charAt(i)] = 2 + i;
      keys[shifted.charAt(i)] = 2 + i;
    }
    put(keys, "-_", 12);
    put(keys, "=+", 13);
    put(keys, "[{", 26);
    put(keys, "]}", 27);
    put(keys, ";:", 39);
    put(keys, "'\"", 40);
    put(keys, "`~", 41);
    put(keys, "\\|", 43);
    put(keys, ",<", 51);
    put(keys, ".>", 52);
    put(keys, "/?", 53);
    keys[' '] = 57;
    return keys;
  }

  private static void put(int[] keys, String characters, int code) {
    for (int i = 0; i < characters.length(); i++) {
      keys[characters.charAt(i)] = code;
    }
  }

  /**
   * The scan code a key name stands for, or 0 for an unknown name.
   *
   * @param name the key name.
   * @return the scan code, or 0.
   */
  public static int code(String name) {
    // A null name is answered with 0 rather than looked up.
    Integer code = name == null ? null : CODES.get(name);
    return code == null ? 0 : code;
  }

  /** Every key name {@link #code} translates. */
  public static Set<String> names() {
    return CODES.keySet();
  }

  /**
   * The scan code of the key that types {@code character}, or 0 for one the table does not map.
   *
   * @param character the character to type.
   * @return the scan code, or 0.
   */
  public static int keyOf(char character) {
    return character < CHARACTER_KEYS.length ? CHARACTER_KEYS[character] : 0;
  }
}
