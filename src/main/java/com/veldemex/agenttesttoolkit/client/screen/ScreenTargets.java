package com.veldemex.agenttesttoolkit.client.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a pick against the buttons and container slots of the open screen, kept free of Minecraft classes so the
 * matching rules can be tested off-client. The runner gathers the screen's buttons and slots into plain {@link Button}
 * and {@link SlotView} rows; this class picks among them and names the reason when nothing is found.
 */
public final class ScreenTargets {

  /**
   * Holds only static matching rules and is never instantiated.
   */
  private ScreenTargets() {}

  /** No screen is open at all. */
  public static final String REASON_NO_SCREEN = "noScreen";
  /** A screen is open but is not the one the dispatch expected. */
  public static final String REASON_SCREEN_CHANGED = "screenChanged";
  /** No such container slot on the open screen, or the slot is disabled. */
  public static final String REASON_NO_SLOT = "noSlot";
  /** No button matches the pick. */
  public static final String REASON_NO_BUTTON = "noButton";
  /** A button matches but reads disabled. */
  public static final String REASON_BUTTON_DISABLED = "buttonDisabled";
  /** More than one button matches — guessing would press the wrong one. */
  public static final String REASON_AMBIGUOUS_BUTTON = "ambiguousButton";
  /** No corner of the screen is free of a button or a slot. */
  public static final String REASON_NO_FREE_POINT = "noFreePoint";

  /** Every container slot is a 16px square. */
  static final int SLOT_SIZE = 16;

  /** One clickable button, gathered from the live screen. */
  public static final class Button {
    public final int id;
    /** Never null; empty when the button has no label. */
    public final String label;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final boolean enabled;
    public final boolean visible;

    public Button(int id, String label, int x, int y, int width, int height, boolean enabled, boolean visible) {
      this.id = id;
      // A null label becomes empty. button() matches by label only when the wanted label is
      // non-empty, so an unlabelled button can be picked by id alone.
      this.label = label == null ? "" : label;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.enabled = enabled;
      this.visible = visible;
    }

    /** Default press point: the middle of the rectangle. */
    public int centreX() {
      // Integer division rounds down: x 10 with width 21 gives 20.
      return x + width / 2;
    }

    public int centreY() {
      return y + height / 2;
    }
  }

  /** One container slot, gathered from the live container. */
  public static final class SlotView {
    /** The slot number the agent names. */
    public final int number;
    /** The slot's index in the container. */
    public final int index;
    public final int x;
    public final int y;
    /** Id of the resident item, or {@code "empty"} for an empty slot. */
    public final String item;
    public final int count;
    public final boolean enabled;

    public SlotView(int number, int index, int x, int y, String item, int count, boolean enabled) {
      this.number = number;
      this.index = index;
      this.x = x;
      this.y = y;
      this.item = item;
      this.count = count;
      this.enabled = enabled;
    }

    /** Default press point: the middle of the slot's 16px square. */
    public int centreX() {
      // Always eight pixels in from the slot's top-left corner, so a slot at x 30 is pressed at
      // 38.
      return x + SLOT_SIZE / 2;
    }

    public int centreY() {
      return y + SLOT_SIZE / 2;
    }

    public boolean isEmpty() {
      // Either test alone makes the slot empty, so a zero count reads as empty whatever the item
      // id says.
      return count <= 0 || "empty".equals(item);
    }
  }

  /** The outcome of matching one pick: the found element, or the named reason there is none. */
  public static final class Pick<T> {
    public final T found;
    public final String refusal;

    /**
     * refused always leaves found null and of leaves refusal null, so a non-null refusal is the
     * sign that nothing was found.
     */
    private Pick(T found, String refusal) {
      this.found = found;
      this.refusal = refusal;
    }

    static <T> Pick<T> of(T found) {
      return new Pick<>(found, null);
    }

    static <T> Pick<T> refused(String reason) {
      return new Pick<>(null, reason);
    }
  }

  /**
   * Whether a screen is open and reads as {@code expect}.
   *
   * @param hierarchy the class names of the open screen; null or empty when no screen is open.
   * @param expect    the screen class the dispatch expected, or empty to accept any screen.
   * @return {@value #REASON_NO_SCREEN} when {@code hierarchy} is empty; otherwise {@code null} when {@code expect} is
   *         empty or present in {@code hierarchy}, else {@value #REASON_SCREEN_CHANGED}.
   */
  public static String screenRefusal(List<String> hierarchy, String expect) {
    // Checked before expect, so with no screen open the answer is noScreen even when any screen
    // would have been accepted.
    if (hierarchy == null || hierarchy.isEmpty()) return REASON_NO_SCREEN;
    if (expect == null || expect.isEmpty()) return null;
    return hierarchy.contains(expect) ? null : REASON_SCREEN_CHANGED;
  }

  /**
   * Find the single visible button answering {@code label}, or {@code id} when no label is given. Invisible buttons are
   * never candidates.
   *
   * @param buttons every button the live screen reports, hidden ones included.
   * @param id      the wanted id, used when {@code label} is empty.
   * @param label   the wanted label, or empty to match by id.
   */
  public static Pick<Button> button(List<Button> buttons, int id, String label) {
    // A non-empty label decides and the id is then ignored; only a null or empty label falls back
    // to the id.
    boolean byLabel = label != null && !label.isEmpty();
    List<Button> matching = new ArrayList<>();
    for (Button button : buttons) {
      if (!button.visible) continue;
      boolean hit = byLabel ? label.equals(button.label) : button.id == id;
      if (hit) matching.add(button);
    }
    if (matching.isEmpty()) return Pick.refused(REASON_NO_BUTTON);
    // Ambiguity is judged before the enabled state, so two matches where only one is enabled still
    // refuse as ambiguous.
    if (matching.size() > 1) return Pick.refused(REASON_AMBIGUOUS_BUTTON);
    Button one = matching.get(0);
    return one.enabled ? Pick.of(one) : Pick.refused(REASON_BUTTON_DISABLED);
  }

  /**
   * A screen corner that neither a visible button nor a slot covers. The corners are tried in the order top-left,
   * top-right, bottom-left, bottom-right and the first free one is returned.
   *
   * @param width   the screen width, pixels.
   * @param height  the screen height, pixels.
   * @param buttons the buttons; only the visible ones block.
   * @param slots   the container slots.
   * @return the free corner as {@code {x, y}}, or {@code null} when the screen has no area or none of the four is free.
   */
  public static int[] freeCorner(int width, int height, List<Button> buttons, List<SlotView> slots) {
    if (width <= 0 || height <= 0) return null;
    // The far corners use width - 1 and height - 1 because inside() leaves the right and bottom
    // edges out; a 320 by 240 screen is tried at (0, 0), (319, 0), (0, 239) and (319, 239).
    int[][] corners = new int[][] {
        {0, 0}, {width - 1, 0}, {0, height - 1}, {width - 1, height - 1}
    };
    for (int[] corner : corners) if (!covered(corner[0], corner[1], buttons, slots))
      return corner;
    return null;
  }

  private static boolean covered(int x, int y, List<Button> buttons, List<SlotView> slots) {
    for (Button button : buttons)
      if (button.visible && inside(x, y, button.x, button.y, button.width, button.height))
        return true;
    // Slots also block a one-pixel border: a slot at x 30 covers x 29 through 46.
    for (SlotView slot : slots)
      // the slot's 16px square widened by one pixel on every side
      if (inside(x, y, slot.x - 1, slot.y - 1, SLOT_SIZE + 2, SLOT_SIZE + 2))
        return true;
    return false;
  }

  private static boolean inside(int px, int py, int x, int y, int width, int height) {
    // Half-open rectangle: a button at x 0 with width 20 covers x 0 to 19, not 20.
    return px >= x && py >= y && px < x + width && py < y + height;
  }

  /**
   * Find the slot numbered {@code number}.
   *
   * @param slots the container's slots.
   * @return the matching enabled slot, or a {@value #REASON_NO_SLOT} refusal.
   */
  public static Pick<SlotView> slot(List<SlotView> slots, int number) {
    // The first slot with that number decides; if it is disabled the answer is noSlot even when a
    // later slot shares the number.
    for (SlotView slot : slots) if (slot.number == number)
      return slot.enabled ? Pick.of(slot) : Pick.refused(REASON_NO_SLOT);
    return Pick.refused(REASON_NO_SLOT);
  }
}
