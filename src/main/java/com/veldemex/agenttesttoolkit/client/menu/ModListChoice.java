package com.veldemex.agenttesttoolkit.client.menu;

import java.util.List;
import java.util.Map;

/** Arithmetic for choosing a mod in the mod list: its row, the scroll that shows it, and a
 *  description of the list's filters. */
final class ModListChoice
{
    /**
     * Space taken from the view height when working out the furthest scroll.
     */
    static final int BORDER = 4;

    private ModListChoice() {}

    /** The row a mod stands on, out of ids in the order the list draws them; -1 if absent. */
    static int indexOf(List<String> shownIds, String modId)
    {
        for (int i = 0; i < shownIds.size(); i++)
        {
            // modId must not be null, since it is the receiver of equals. The first matching row
            // wins.
            if (modId.equals(shownIds.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** The scroll amount that centres a row in the view, held to the ends of the list. */
    static float scrollFor(int index, int slotHeight, int viewHeight, int contentHeight)
    {
        // With slotHeight 36, viewHeight 200 and contentHeight 600, row 10 wants 360 + 18 - 100 =
        // 278. That is within 600 - 196 = 404, so 278 is returned. Row 0 wants -82 and is held to
        // 0.
        float wanted = index * slotHeight + slotHeight / 2.0F - viewHeight / 2.0F;
        float most = contentHeight - (viewHeight - BORDER);
        // A list shorter than the view cannot scroll, so every row gives 0.
        if (most < 0.0F)
        {
            most = 0.0F;
        }
        return Math.max(0.0F, Math.min(most, wanted));
    }

    /** The search query and the options that are on, comma separated; "none" when there are none. */
    static String filters(String query, Map<String, Boolean> options)
    {
        StringBuilder out = new StringBuilder();
        if (query != null && !query.trim().isEmpty())
        {
            out.append("query:").append(query.trim());
        }
        // Options appear in the map's iteration order, after the trimmed query.
        for (Map.Entry<String, Boolean> option : options.entrySet())
        {
            if (Boolean.TRUE.equals(option.getValue()))
            {
                out.append(out.length() == 0 ? "" : ",").append(option.getKey());
            }
        }
        return out.length() == 0 ? "none" : out.toString();
    }
}
