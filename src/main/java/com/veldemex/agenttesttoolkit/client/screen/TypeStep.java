package com.veldemex.agenttesttoolkit.client.screen;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Types text, or a named key a number of times, into the open screen. On the queue route one key (down and up) is
 * queued per client tick; on the direct route everything is typed at once. The outcome is reported once through
 * {@link Done}. The game-facing calls are injected so the logic can be tested off-client.
 */
public final class TypeStep {

  /** The failure reason when queueing a key fails after typing has begun. */
  public static final String REASON_QUEUE_FAILED = "queueFailed";

  /** How much of the focused field's text the report echoes. */
  public static final int MAX_FIELD_TEXT = 100;

  /** Receives the outcome of a step, once. */
  public interface Done {
    void finished(String result, String reason, Map<String, String> fields);
  }

  /** The game-facing capabilities, injected so the loop runs off-client. */
  public interface Game {
    /** The open screen right now; the step ends failed when it changes under the keys. */
    Object currentScreen();

    /** Whether a key event with {@code code} can be queued. */
    boolean reaches(int code);

    /** Queue one key event, a key-down when {@code keyDown} is true and a key-up otherwise; false when refused. */
    boolean queueKey(int code, char character, boolean keyDown);

    /** Why the last queued key was refused, or null. */
    String queueFailure();

    /** Type one character or key straight into the screen. */
    void typeDirect(char character, int code) throws Exception;

    /** The focused field's text, or null with no field focused. */
    String fieldText();
  }

  private final Game game;
  private final Object screen;
  private final String text;
  private final int keyCode;
  private final int units;
  private final Map<String, String> fields;
  private final Done done;
  /**
   * Keys sent so far; every report echoes it as typed, and the direct route starts counting from
   * it.
   */
  private int sent;
  /**
   * Set once every unit is queued; tickStart then does nothing, and tickEnd reports done at the
   * end of that same tick.
   */
  private boolean readDue;
  /**
   * Guards against a second report: tickStart and tickEnd return at once after the step has ended.
   */
  private boolean ended;

  private TypeStep(
      Game game,
      Object screen,
      String text,
      int keyCode,
      int units,
      Map<String, String> fields,
      Done done) {
    this.game = game;
    this.screen = screen;
    this.text = text;
    this.keyCode = keyCode;
    this.units = units;
    this.fields = fields;
    this.done = done;
  }

  /**
   * The route a type request takes.
   *
   * @param asked the caller's requested route (or null).
   * @param keyQueue true when key events can be queued.
   * @param focusLost true when the focus was lost.
   * @return the route taken plus the fallback reason, when the queue could not be used.
   */
  public static ClickRoute.Choice route(String asked, boolean keyQueue, boolean focusLost) {
    // An explicit direct request wins and carries no fallback reason; a lost focus is reported
    // ahead of a missing key queue when both hold.
    if ("direct".equals(asked)) return new ClickRoute.Choice("direct", null);
    if (focusLost) return new ClickRoute.Choice("direct", "focusLost");
    if (!keyQueue) return new ClickRoute.Choice("direct", "noKeyQueue");
    return new ClickRoute.Choice("queue", null);
  }

  /**
   * Start typing. On the queue route the step is returned and its keys are queued from the tick hooks; otherwise
   * everything is typed directly and {@code done} is called before this returns.
   *
   * @param game the injected capabilities.
   * @param screen the screen the dispatch expected.
   * @param text the text to type, or null for a key run.
   * @param keyName the run's key name.
   * @param times the run's repeat count.
   * @param route the route {@link #route} fixed.
   * @param done receives the outcome.
   * @return the step waiting on the next ticks, or null when it already finished directly.
   */
  public static TypeStep start(
      Game game, Object screen, String text, String keyName, int times, ClickRoute.Choice route, Done done) {
    Map<String, String> fields = new LinkedHashMap<>();
    int keyCode = 0;
    int units;
    // With text present the key name and count are ignored, and there is one unit per character.
    if (text != null) {
      fields.put("chars", String.valueOf(text.length()));
      units = text.length();
    } else {
      keyCode = TypeKeys.code(keyName);
      fields.put("key", keyName);
      fields.put("times", String.valueOf(times));
      units = times;
    }
    TypeStep step = new TypeStep(game, screen, text, keyCode, units, fields, done);
    if ("queue".equals(route.route)) {
      fields.put("route", "queue");
      // the first key is queued on the next tick; with nothing to type the read is due at once
      step.readDue = units <= 0;
      return step;
    }
    step.typeDirectly(route.fallback, null);
    return null;
  }

  public boolean isEnded() {
    return ended;
  }

  /**
   * Queue the next key, down and up, at the start of a tick. Once every key has been sent the read is due at the end of
   * the tick.
   */
  public void tickStart() {
    if (ended) return;
    if (readDue) return;
    if (game.currentScreen() != screen) {
      end("failed", ScreenTargets.REASON_SCREEN_CHANGED, null);
      return;
    }
    // A key run sends '\0' as its character and repeats the same scan code on every tick.
    char character = text != null ? text.charAt(sent) : '\0';
    int code = text != null ? TypeKeys.keyOf(character) : keyCode;
    if (!game.reaches(code)) {
      if (text == null) {
        notQueued(DETAIL_NO_SCAN_CODE + code);
        return;
      }
      // an unreachable character is still sent as text, without a key code
      code = 0;
    }
    // The key-down counts as sent once queued, so a key-up failure that follows can no longer fall
    // back to direct typing.
    if (!game.queueKey(code, character, true)) {
      notQueued(game.queueFailure());
      return;
    }
    sent++;
    // A character sent without a key code gets no key-up.
    if (code != 0 && !game.queueKey(code, '\0', false)) {
      String failure = game.queueFailure();
      end("failed", REASON_QUEUE_FAILED, failure == null ? "keyUpNotQueued" : "keyUpNotQueued," + failure);
      return;
    }
    if (sent >= units) readDue = true;
  }

  /**
   * The queue refused a key. When nothing was sent yet the step falls back to typing directly; otherwise it fails
   * with the typed prefix standing.
   *
   * @param detail the detail of the refusal.
   */
  private void notQueued(String detail) {
    // Falling back is possible only before any key went out, so nothing is typed twice; the
    // refusal detail rides along in the report.
    if (sent == 0) typeDirectly("noKeyQueue", detail);
    else end("failed", REASON_QUEUE_FAILED, detail);
  }

  /** Finish the step at the end of a tick once every key has been queued. */
  public void tickEnd() {
    if (ended || !readDue) return;
    end("done", null, null);
  }

  private void typeDirectly(String fallback, String detail) {
    fields.put("route", "direct");
    if (fallback != null) fields.put("fallback", fallback);
    // Stops at the first screen change or exception; keys typed before that stay typed and are
    // counted.
    while (sent < units) {
      if (game.currentScreen() != screen) {
        end("failed", ScreenTargets.REASON_SCREEN_CHANGED, detail);
        return;
      }
      try {
        if (text != null) {
          char character = text.charAt(sent);
          game.typeDirect(character, TypeKeys.keyOf(character));
        } else {
          game.typeDirect('\0', keyCode);
        }
      } catch (Exception failure) {
        end("failed", failure.getClass().getSimpleName(), detail);
        return;
      }
      sent++;
    }
    end("done", null, detail);
  }

  private void end(String result, String reason, String detail) {
    ended = true;
    // A copy, so the per-report typed, fieldText and detail entries never land in the step's own
    // fields.
    Map<String, String> out = new LinkedHashMap<>(fields);
    out.put("typed", String.valueOf(sent));
    String field = game.fieldText();
    // Only the first MAX_FIELD_TEXT characters are echoed: a 250-character field reports its first
    // 100.
    if (field != null) out.put("fieldText", field.length() <= MAX_FIELD_TEXT ? field : field.substring(0, MAX_FIELD_TEXT));
    if (detail != null) out.put("detail", detail);
    done.finished(result, reason, out);
  }

  /** Detail prefix when a named key's scan code cannot be queued; the code follows. */
  static final String DETAIL_NO_SCAN_CODE = "noScanCode:";

  /** Detail when a key-down was queued but its key-up was not. */
  static final String DETAIL_KEY_UP_NOT_QUEUED = "keyUpNotQueued";

}
