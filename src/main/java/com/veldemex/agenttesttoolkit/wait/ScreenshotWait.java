package com.veldemex.agenttesttoolkit.wait;

import com.veldemex.agenttesttoolkit.bundle.BundleExecution;
import com.veldemex.agenttesttoolkit.bundle.WaitCondition;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.UUID;

/**
 * A wait on one screenshot request, satisfied when the client reports the
 * screenshot saved and failed when it reports it could not be saved.
 *
 * A player gone before the answer cancels the wait rather than failing it.
 */
public final class ScreenshotWait implements WaitCondition {

    /**
     * Kind reported by every screenshot wait.
     */
    public static final String KIND = "screenshot";

    /** The client could not save the screenshot it was asked for. */
    public static final String KEY_FAILED = "devtool.screenshot.failed";

    private final ClientReports.Picture picture;

    private ScreenshotWait(ClientReports.Picture picture) {
        this.picture = picture;
    }

    /**
     * Starts a wait on the latest screenshot request under {@code label} in
     * {@code execution}, or null when there is none.
     */
    public static ScreenshotWait forLatest(BundleExecution execution, String label) {
        ClientReports.Picture picture = ClientReports.latestPicture(execution, label);
        return picture == null ? null : new ScreenshotWait(picture);
    }

    /** The player the screenshot was requested from. */
    public UUID getPlayer() {
        return picture.getPlayer();
    }

    @Override
    public Poll poll(int elapsedTicks) {
        // saved is null until answered. An answer is checked before playerLeft, so one that
        // arrived wins.
        if (picture.saved != null) {
            return picture.saved
                    ? Poll.satisfied()
                    : Poll.failed(KEY_FAILED,
                            "label=" + picture.label
                            + " requestTick=" + picture.requestTick
                            + (picture.reason == null ? "" : " reason=" + picture.reason));
        }
        // The player whose reply was due left: the target for a picture of
        // another player, otherwise the sender.
        if (picture.playerLeft) {
            return Poll.cancelled(picture.ofAnother
                    ? "targetLost"
                    : "senderLost");
        }
        return Poll.pending();
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public String subject() {
        // No subject when the player's name is unknown.
        return picture.playerName == null ? null : "player=" + picture.playerName;
    }

    @Override
    public void describe(LogRecord record) {
        record.add("player", picture.playerName);
        record.add("label", picture.label);
        record.add("requestTick", picture.requestTick);
        if (picture.saved != null) {
            // File and frame tick are written for any answer, a failed save included.
            record.add("saved", picture.saved.booleanValue());
            // Where the screenshot was saved.
            record.add("file", picture.file);
            record.add("frameClientTick", picture.frameClientTick);
        }
    }
}
