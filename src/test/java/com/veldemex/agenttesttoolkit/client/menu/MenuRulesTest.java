/*
 * Unit tests for the pure rules behind client menu steps, called directly with plain values and no
 * running game. The rules covered are how a request line becomes one step or a refusal, how a step
 * plus five state flags picks a channel answer, how world-creation words become options, which
 * addresses count as local, how world names map to save folders, how question screens are
 * answered, when a close is refused, and where the mod list scrolls. QuestionAnswers is the one
 * stateful helper. Its cases run in sequence, because arming and answering carry over from one
 * call to the next.
 */
package com.veldemex.agenttesttoolkit.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules the client request channel's steps rest on. */
class MenuRulesTest {

    /**
     * Ends each class-name chain the tests build, with the most specific class first. The helpers
     * match a requested name against any entry of that chain.
     */
    private static final String SCREEN = "net.minecraft.client.gui.GuiScreen";

    /**
     * Checks both that the request was not accepted and the exact refusal reason. The content
     * doubles as the failure message, so a failing case names its own input.
     */
    private static void assertRefused(String reason, String content) {
        MenuRequest request = MenuRequest.parse("id", content);
        assertFalse(request.isAccepted(), content);
        assertEquals(reason, request.getRefusal(), content);
    }

    @Test
    void parseRefusesWhatIsNotOneValidStep() {
        // The malformed cases are null, whitespace only, a tab inside the line, and a second blank
        // line. A 515-character line is also malformed, because it is past the length the parser
        // takes.
        assertRefused(MenuRequest.REASON_MALFORMED, null);
        assertRefused(MenuRequest.REASON_MALFORMED, "   \n");
        assertRefused(MenuRequest.REASON_MALFORMED, "screen\tnow");
        assertRefused(MenuRequest.REASON_MALFORMED, "screen\n\n");
        assertRefused(MenuRequest.REASON_MALFORMED, "open " + String.join("", Collections.nCopies(510, "a")));
        // An unknown verb is refused with its own reason and leaves getStep null, so a caller
        // cannot read a step from it.
        assertRefused(MenuRequest.REASON_VERB_NOT_ALLOWED, "teleport 1 2 3");
        assertNull(MenuRequest.parse("id", "teleport").getStep());
        // QUIT is refused for bad arguments rather than as an unknown verb. That shows verbs are
        // matched regardless of case, and that quit takes no words after it.
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "QUIT now");
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "open My World onQuestion=maybe");
        // A create name containing a dot is refused.
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "create bad.name");
        // A flat= preset given without type=flat is reported through getDetail as
        // flatWithoutTypeFlat.
        assertEquals("flatWithoutTypeFlat", MenuRequest.parse("id", "create A flat=3;a:b;1;").getDetail());
        // Options such as hide may appear only once and only on verbs that take them. wait= is
        // likewise not accepted on type.
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "screenshot shot hide=chat hide=chat");
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "mods agenttesttoolkit hide=chat");
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "type hello wait=5");
        // connect takes a single argument, and close needs something shaped like a class name.
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "connect a b");
        assertRefused(MenuRequest.REASON_BAD_ARGUMENTS, "close not-a.Class");
        // The accepted form shows the normalising: a leading BOM and a trailing CRLF are dropped,
        // and the verb is lower-cased. The run of spaces in "My   World" collapses to one, and
        // onQuestion is taken out of the argument list.
        MenuRequest open = MenuRequest.parse("id", "\uFEFFOPEN My   World onQuestion=confirm\r\n");
        assertTrue(open.isAccepted());
        assertEquals("open", open.getStep());
        assertEquals(Collections.singletonList("My World"), open.getArgs());
        assertEquals("confirm", open.getOnQuestion());
    }

    @Test
    void channelAnswerPutsBusyFirstAndTellsMenuWorldAndPausedApart() {
        // The five flags are positional. In these cases the first or second flag alone forces BUSY
        // whatever the step. The third separates AT_MENU from the world answers, and the fourth
        // turns a world quit into BUSY. The fifth makes hover PAUSED_SCREEN but leaves mods
        // IN_WORLD.
        assertSame(ChannelAnswer.Answer.BUSY, ChannelAnswer.of("screen", true, false, false, false, false));
        assertSame(ChannelAnswer.Answer.BUSY, ChannelAnswer.of("screen", false, true, true, false, true));
        assertSame(ChannelAnswer.Answer.AT_MENU, ChannelAnswer.of("quit", false, false, false, false, false));
        assertSame(ChannelAnswer.Answer.CLOSE, ChannelAnswer.of("close", false, false, true, false, true));
        assertSame(ChannelAnswer.Answer.QUIT_WORLD, ChannelAnswer.of("quit", false, false, true, false, true));
        assertSame(ChannelAnswer.Answer.BUSY, ChannelAnswer.of("quit", false, false, true, true, false));
        assertSame(ChannelAnswer.Answer.PAUSED_SCREEN, ChannelAnswer.of("hover", false, false, true, false, true));
        assertSame(ChannelAnswer.Answer.IN_WORLD, ChannelAnswer.of("hover", false, false, true, false, false));
        assertSame(ChannelAnswer.Answer.IN_WORLD, ChannelAnswer.of("mods", false, false, true, false, true));
        assertFalse(ChannelAnswer.pausedSinglePlayer(true, false, true));
    }

    @Test
    void worldOptionsGiveTheDefaultsAndTheFlatGeneratorAndRefuseTheFirstBadWord() {
        // No words gives the defaults: creative mode, cheats and structures on, no bonus chest, no
        // flat preset and no seed.
        WorldOptions plain = WorldOptions.parse(Collections.<String>emptyList());
        assertTrue(plain.isValid());
        assertEquals("creative", plain.getMode());
        assertTrue(plain.isCheats() && plain.isStructures() && !plain.isBonusChest());
        assertNull(plain.getFlat());
        assertNull(plain.seed());
        assertEquals("3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village",
                WorldOptions.parse(Arrays.asList("type=flat")).getFlat());
        // structures=FALSE is read as a boolean regardless of case and strips the default feature
        // list, leaving the trailing semicolon.
        assertEquals("3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;",
                WorldOptions.parse(Arrays.asList("structures=FALSE", "type=flat")).getFlat());
        // With structures=false, the custom feature list "village,lake" keeps only lake. Only the
        // structure feature is removed, not every feature.
        assertEquals("3;a:b;1;lake", WorldOptions.parse(Arrays.asList("flat=3;a:b;1;village,lake", "type=flat",
                "structures=false")).getFlat());
        assertEquals(Long.valueOf(42L), WorldOptions.parse(Arrays.asList("seed=42")).seed());
        // A seed of 0 yields no seed. A word that is not a number is turned into a seed by
        // String.hashCode, so "abc" gives "abc".hashCode().
        assertNull(WorldOptions.parse(Arrays.asList("seed=0")).seed());
        assertEquals(Long.valueOf("abc".hashCode()), WorldOptions.parse(Arrays.asList("seed=abc")).seed());
        // Each pair is a bad word and the refusal it must produce, in the form kind or kind:value.
        // Layer counts of 0 and 257, biome 256 and an unknown feature are all refused.
        String[][] refusals = {{"seed", "notNameValue:seed"}, {"color=red", "unknownOption:color"},
            {"type=huge", "unknownType:huge"}, {"mode=god", "unknownMode:god"}, {"cheats=yes", "notBoolean:cheats"},
            {"flat=3;;1;", "flatNoLayers"}, {"flat=2;a:b;1;", "flatShape"}, {"flat=3;0*a:b;1;", "flatLayer:0*a:b"},
            {"flat=3;257*a:b;1;", "flatTooHigh"}, {"flat=3;a:b;256;", "flatBiome:256"},
            {"flat=3;a:b;1;castle", "flatFeature:castle"}};
        for (String[] refusal : refusals) {
            // The bad word comes before type=flat so that its refusal is the first one met, which
            // is the one parse reports.
            List<String> words = new ArrayList<String>(Arrays.asList(refusal[0], "type=flat"));
            assertEquals(refusal[1], WorldOptions.parse(words).getRefusal(), refusal[0]);
        }
        // Giving the same option twice is refused with its name, even when both values would be
        // valid.
        assertEquals("repeatedOption:mode", WorldOptions.parse(Arrays.asList("mode=survival", "mode=creative"))
                .getRefusal());
        WorldOptions flat = WorldOptions.parse(Arrays.asList("type=flat", "flat=3;a:b,2*c:d;7;"));
        // checkRegistry takes a block-id test and a biome-id test and returns the first unknown
        // entry. Here c:d fails because only a:b is known, biome 7 fails when only ids below 7
        // pass, and null means everything checked out.
        assertEquals("unknownBlock:c:d", flat.checkRegistry(id -> id.equals("a:b"), biome -> true));
        assertEquals("unknownBiome:7", flat.checkRegistry(id -> true, biome -> biome < 7));
        assertNull(flat.checkRegistry(id -> true, biome -> true));
    }

    @Test
    void onlyLoopbackPrivateLinkAndUniqueLocalAddressesAreLocal() throws Exception {
        // The accepted addresses are IPv4 loopback, the three private ranges and link-local, plus
        // IPv6 loopback, link-local, and fd00::1 and fc01::1 from fc00::/7.
        for (String local : new String[] {"127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1",
            "::1", "fe80::1", "fd00::1", "fc01::1"}) {
            assertTrue(LocalAddresses.allLocal(Arrays.asList(InetAddress.getByName(local))), local);
        }
        for (String far : new String[] {"8.8.8.8", "100.64.0.1", "100.127.255.255", "0.0.0.0", "224.0.0.1",
            "fd7a:115c:a1e0::1", "2001:db8::1", "ff02::1"}) {
            assertFalse(LocalAddresses.allLocal(Arrays.asList(InetAddress.getByName(far))), far);
        }
        // Every resolved address must be local, so a single public one refuses the whole list.
        // Empty and null lists are refused too.
        assertFalse(LocalAddresses.allLocal(Arrays.asList(InetAddress.getByName("127.0.0.1"),
                InetAddress.getByName("8.8.8.8"))));
        assertFalse(LocalAddresses.allLocal(Collections.<InetAddress>emptyList()));
        assertFalse(LocalAddresses.allLocal(null));
    }

    @Test
    void saveFoldersWrapReservedDeviceNames() {
        // Only a whole reserved Windows device name is wrapped in underscores. The match ignores
        // case and keeps the original case, as "con" and "LPT9" show, while CONSOLE is left alone.
        assertEquals("World", SaveFolders.folderFor("World"));
        assertEquals("_con_", SaveFolders.folderFor("con"));
        assertEquals("_LPT9_", SaveFolders.folderFor("LPT9"));
        assertEquals("CONSOLE", SaveFolders.folderFor("CONSOLE"));
    }

    @Test
    void questionAnswersReportOnceOrAnswerAsAskedAndOnlyACancelEnds() {
        List<String> oldSave = Arrays.asList(ConfirmScreens.OLD_SAVE, SCREEN);
        List<String> confirmation = Arrays.asList(ConfirmScreens.CONFIRMATION, ConfirmScreens.NOTIFICATION, SCREEN);
        List<String> notice = Arrays.asList(ConfirmScreens.NOTIFICATION, SCREEN);
        QuestionAnswers answers = new QuestionAnswers();
        // Unarmed, a question screen produces no decision. Once armed, a screen that is not a
        // question also produces none and leaves the arming in place.
        assertNull(answers.opened(oldSave, "text", true));
        answers.arm("report");
        assertNull(answers.opened(Arrays.asList(SCREEN), "text", true));
        // An armed report is used once: it returns REPORT with the kind taken from the chain, and
        // then disarms.
        QuestionAnswers.Decision reported = answers.opened(oldSave, "text", true);
        assertSame(QuestionAnswers.Act.REPORT, reported.act);
        assertEquals("oldSave", reported.kind);
        assertFalse(answers.isArmed());
        answers.arm("confirm");
        // An armed confirm answers on the next tick. answering(yes) is false, and the next
        // question opened is only reported.
        QuestionAnswers.Decision yes = answers.opened(oldSave, "text", true);
        assertSame(QuestionAnswers.Act.ANSWER_NEXT_TICK, yes.act);
        assertEquals("confirm", yes.answer);
        assertFalse(answers.answering(yes));
        assertSame(QuestionAnswers.Act.REPORT, answers.opened(confirmation, null, false).act);
        answers.arm("cancel");
        // The kind missingEntries comes from this text. The cancel answer stays armed while a
        // notification in between gets ACKNOWLEDGED, and only answering(no) returns true and
        // disarms.
        QuestionAnswers.Decision no = answers.opened(confirmation, "missing registry entries", true);
        assertSame(QuestionAnswers.Act.STAND_IN, no.act);
        assertEquals("missingEntries", no.kind);
        assertEquals("cancel", no.answer);
        QuestionAnswers.Decision acknowledged = answers.opened(notice, "hello", true);
        assertEquals(QuestionAnswers.ACKNOWLEDGED, acknowledged.answer);
        assertFalse(answers.answering(acknowledged));
        assertTrue(answers.answering(no));
        assertFalse(answers.isArmed());
    }

    @Test
    void closeRefusesUnpausedConfirmationsAndOtherScreens() {
        List<String> yesNo = Arrays.asList("my.Dialog", ConfirmScreens.YES_NO, SCREEN);
        List<String> pause = Arrays.asList("net.minecraft.client.gui.GuiIngameMenu", SCREEN);
        // A false first argument is refused as notPaused before the chain is looked at, and an
        // empty chain is refused the same way. A chain containing YES_NO is confirmScreen. A name
        // absent from the chain is screenMismatch, while SCREEN matches the last entry and passes.
        assertEquals("notPaused", ConfirmScreens.closeRefusal(false, pause, pause.get(0)));
        assertEquals("notPaused", ConfirmScreens.closeRefusal(true, Collections.<String>emptyList(), "a.B"));
        assertEquals("confirmScreen", ConfirmScreens.closeRefusal(true, yesNo, "my.Dialog"));
        assertEquals("screenMismatch", ConfirmScreens.closeRefusal(true, pause, "net.minecraft.client.gui.GuiChat"));
        assertNull(ConfirmScreens.closeRefusal(true, pause, SCREEN));
    }

    @Test
    void modListChoiceFindsTheRowCentresItWithinTheListAndNamesTheFilters() {
        // indexOf returns the first match, so the duplicate "b" gives 1, and -1 when the name is
        // absent.
        assertEquals(1, ModListChoice.indexOf(Arrays.asList("a", "b", "b"), "b"));
        assertEquals(-1, ModListChoice.indexOf(Arrays.asList("a"), "z"));
        // The row centre minus half the view: 10*36 + 18 - 100 = 278. Index 0 would give -82 and
        // is clamped to 0. Index 16 would give 494 and is held to 404 for these sizes. A list of
        // 150, shorter than the 200 view, always gives 0.
        assertEquals(278.0F, ModListChoice.scrollFor(10, 36, 200, 600));
        assertEquals(0.0F, ModListChoice.scrollFor(0, 36, 200, 600));
        assertEquals(404.0F, ModListChoice.scrollFor(16, 36, 200, 600));
        assertEquals(0.0F, ModListChoice.scrollFor(3, 36, 200, 150));
        Map<String, Boolean> options = new LinkedHashMap<String, Boolean>();
        options.put("hideLibraries", Boolean.TRUE);
        options.put("configsOnly", Boolean.FALSE);
        options.put("favouritesOnly", Boolean.TRUE);
        // The query is trimmed and prefixed with "query:". The names of the true options follow in
        // map order, and a blank query with no true options gives "none".
        assertEquals("query:jei,hideLibraries,favouritesOnly", ModListChoice.filters("  jei ", options));
        assertEquals("none", ModListChoice.filters(" ", Collections.<String, Boolean>emptyMap()));
    }
}
