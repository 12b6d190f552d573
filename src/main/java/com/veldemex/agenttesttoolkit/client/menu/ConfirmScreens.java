package com.veldemex.agenttesttoolkit.client.menu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Names of the dialog screens the menu channel recognizes, and how it treats them. */
final class ConfirmScreens
{
    /** Vanilla's yes / no confirmation. */
    static final String YES_NO = "net.minecraft.client.gui.GuiYesNo";
    /** Forge's notification screen. */
    static final String NOTIFICATION = "net.minecraftforge.fml.client.GuiNotification";
    /** Forge's confirmation screen. */
    static final String CONFIRMATION = "net.minecraftforge.fml.client.GuiConfirmation";
    /** Forge's backup failed screen. */
    static final String BACKUP_FAILED = "net.minecraftforge.fml.client.GuiBackupFailed";
    /** Forge's confirmation before loading an old save. */
    static final String OLD_SAVE = "net.minecraftforge.fml.client.GuiOldSaveLoadConfirm";

    /** Confirmation screens, which a close step refuses to close. */
    static final List<String> CONFIRMATIONS = Collections.unmodifiableList(Arrays.asList(
        YES_NO, NOTIFICATION, BACKUP_FAILED));

    /** What a refused close reports as its reason. */
    static final String REASON_CONFIRM_SCREEN = "confirmScreen";
    static final String REASON_SCREEN_MISMATCH = "screenMismatch";
    static final String REASON_NOT_PAUSED = "notPaused";
    static final String REASON_ROUTE_UNAVAILABLE = "routeUnavailable";

    private ConfirmScreens() {}

    /** Whether any of a screen's class names is a confirmation screen. */
    static boolean isConfirmation(List<String> hierarchy)
    {
        for (String name : CONFIRMATIONS)
        {
            if (hierarchy.contains(name))
            {
                return true;
            }
        }
        return false;
    }

    /** Whether the screen is a question: an old save prompt or a startup question. */
    static boolean isQuestion(List<String> hierarchy)
    {
        return isOldSave(hierarchy) || isStartupQuestion(hierarchy);
    }

    /** Whether the screen is a Forge notification. */
    static boolean isStartupQuestion(List<String> hierarchy)
    {
        return hierarchy.contains(NOTIFICATION);
    }

    /** Whether the screen is Forge's old save prompt. */
    static boolean isOldSave(List<String> hierarchy)
    {
        return hierarchy.contains(OLD_SAVE);
    }

    /**
     * Whether a close command should be refused.
     *
     * @param paused    whether the game is paused
     * @param hierarchy the class names of the screen now open
     * @param named     the screen the step asked to close, to match against what is open
     * @return the reason to refuse, or null to close
     */
    static String closeRefusal(boolean paused, List<String> hierarchy, String named)
    {
        // An empty hierarchy means no screen is open, and it reports notPaused just as an unpaused
        // game does. This check runs before the confirmation check.
        if (!paused || hierarchy.isEmpty())
        {
            return REASON_NOT_PAUSED;
        }
        // A confirmation screen is refused even when the step names it exactly.
        if (isConfirmation(hierarchy))
        {
            return REASON_CONFIRM_SCREEN;
        }
        // The name may match any class in the hierarchy, so naming a superclass of the open screen
        // also closes it.
        return hierarchy.contains(named) ? null : REASON_SCREEN_MISMATCH;
    }

    /** The kinds of question a dialog can be. */
    static final String KIND_OLD_SAVE = "oldSave";
    static final String KIND_MISSING_REGISTRIES = "missingRegistries";
    static final String KIND_MISSING_ENTRIES = "missingEntries";
    static final String KIND_BACKUP_LEVEL_DAT = "backupLevelDat";
    static final String KIND_NOTICE = "notice";
    static final String KIND_OTHER = "other";

    /** What kind of question a dialog is, from its screen class and by matching words in its text.
     *  Anything that is not an old save prompt or a Forge confirmation reads as a notice. */
    static String questionKind(List<String> hierarchy, String text)
    {
        // The old save prompt is known by its class alone. Text is read only for Forge's
        // confirmation screen; every other screen is a notice.
        if (isOldSave(hierarchy))
        {
            return KIND_OLD_SAVE;
        }
        if (!hierarchy.contains(CONFIRMATION))
        {
            return KIND_NOTICE;
        }
        // Null text reads as empty and so gives KIND_OTHER.
        String t = text == null ? "" : text;
        // Matching is case sensitive. The phrases are tried in this order, so text holding more
        // than one gets the first kind.
        if (t.contains("missing/unknown registrie"))
        {
            return KIND_MISSING_REGISTRIES;
        }
        if (t.contains("missing registry entries"))
        {
            return KIND_MISSING_ENTRIES;
        }
        if (t.contains("backup level.dat"))
        {
            return KIND_BACKUP_LEVEL_DAT;
        }
        return KIND_OTHER;
    }

    /**
     * Flattens a screen's text to one line fit for a result file: control characters become
     * spaces, non-empty lines are joined with " / ", and the result is cut to 256 characters.
     */
    static String oneLine(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Splitting on "\n" leaves a "\r" at the end of each part, and isISOControl turns it and
        // any tab into a space before the trim. For example "A\r\n\n  B\t" gives "A / B".
        for (String part : text.split("\n"))
        {
            StringBuilder printable = new StringBuilder();
            for (int i = 0; i < part.length(); i++)
            {
                char c = part.charAt(i);
                printable.append(Character.isISOControl(c) ? ' ' : c);
            }
            String trimmed = printable.toString().trim();
            if (!trimmed.isEmpty())
            {
                out.append(out.length() == 0 ? "" : " / ").append(trimmed);
            }
        }
        String line = out.toString();
        // The cut counts chars, so it can end in the middle of a word.
        return line.length() <= 256 ? line : line.substring(0, 256);
    }
}
