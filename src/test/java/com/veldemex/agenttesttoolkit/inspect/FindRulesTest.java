/*
 * Checks three pieces of block search. FindArgs parses a find command's words, and BlockMatch
 * parses block state text and checks it against allowed and actual values. BlockScan walks the
 * chunks of a box through a Source, reports matches to a Visitor and stops at a limit. The scan
 * test uses an in-memory Source and Visitor to trace which chunks are skipped, searched or left
 * unread, and which sections are read.
 */
package com.veldemex.agenttesttoolkit.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FindRulesTest {

    private static String[] words(String line) {
        return line.split(" ");
    }

    @Test
    void argsTakeAnOptionalStateAndATrailingLimitOnly() {
        // The kind is matched regardless of case. With no state and no limit, the six coordinates
        // are kept as text, relative ones such as ~1 included, and limit falls back to
        // DEFAULT_LIMIT.
        FindArgs plain = FindArgs.parse(words("BLOCK stone 0 0 0 ~1 2 3"));
        assertNull(plain.state);
        assertEquals(FindArgs.DEFAULT_LIMIT, plain.limit);
        assertEquals(Arrays.asList("0", "0", "0", "~1", "2", "3"), Arrays.asList(plain.coordinates));

        FindArgs full = FindArgs.parse(words("block wheat age=7 0 0 0 1 1 1 limit 5"));
        assertEquals("age=7", full.state);
        assertEquals(5, full.limit);

        // A state needs an = and must come before the coordinates, and the limit must be a
        // positive number. The kind entity is refused.
        assertNull(FindArgs.parse(words("block wheat age 0 0 0 1 1 1")));
        assertNull(FindArgs.parse(words("block wheat 0 0 0 1 1 age=7")));
        assertNull(FindArgs.parse(words("block stone 0 0 0 1 1 1 limit 0")));
        assertNull(FindArgs.parse(words("block stone 0 0 0 1 1 1 limit many")));
        assertNull(FindArgs.parse(words("entity stone 0 0 0 1 1 1")));
    }

    @Test
    void stateTextIsRefusedUnlessEveryPairIsWellFormedAndPossible() {
        Map<String, String> wanted = BlockMatch.parseState("age=7,moist=1");
        // Keys keep their written order.
        assertEquals(Arrays.asList("age", "moist"), new ArrayList<>(wanted.keySet()));
        // Empty text, an empty key or value, a second =, a repeated key and a trailing comma are
        // all refused.
        for (String bad : new String[] {"", "age=", "=7", "a=b=c", "a=1,a=1", "a=1,"}) {
            assertNull(BlockMatch.parseState(bad), bad);
        }

        Map<String, List<String>> allowed = Collections.singletonMap("age", Arrays.asList("0", "7"));
        // Returns the first pair, as key=value, whose key is unknown or whose value is not
        // allowed. north=true is reported before age=9 because pairs are checked in written order.
        assertNull(BlockMatch.firstImpossible(allowed, BlockMatch.parseState("age=7")));
        assertEquals("age=8", BlockMatch.firstImpossible(allowed, BlockMatch.parseState("age=8")));
        assertEquals("north=true", BlockMatch.firstImpossible(allowed, BlockMatch.parseState("north=true,age=9")));

        // An empty wanted map matches any state, but every wanted key must be present, so age=7
        // alone fails against age and moist.
        assertTrue(BlockMatch.matches(Collections.<String, String>emptyMap(), Collections.singletonMap("age", "3")));
        assertFalse(BlockMatch.matches(wanted, Collections.singletonMap("age", "7")));
        assertTrue(BlockMatch.isStoredAt(0, new int[] {0, 1}));
        assertFalse(BlockMatch.isStoredAt(0, new int[] {0, 0}));
    }

    @Test
    void scanSkipsUnloadedChunksAndCountsWhatTheLimitLeftUnread() {
        final List<String> read = new ArrayList<>();
        final List<String> hits = new ArrayList<>();
        // Chunks 0 to 3 along x; chunk 1 is not loaded, and every section above the first is empty.
        BlockScan.Result result = BlockScan.scan(0, 0, 0, 63, 40, 1, false, 3,
                new BlockScan.Source<String>() {
                    @Override
                    public boolean isLoaded(int chunkX, int chunkZ) {
                        return chunkX != 1;
                    }

                    @Override
                    public boolean isSectionEmpty(int chunkX, int chunkZ, int sectionY) {
                        return sectionY > 0;
                    }

                    @Override
                    public String stateAt(int chunkX, int chunkZ, int x, int y, int z) {
                        read.add(x + "," + y + "," + z);
                        // Ore lies at y 5 wherever x is a multiple of 16, so chunk 0 yields
                        // (0,5,0) and (0,5,1), and chunk 1's column is never read.
                        return y == 5 && x % 16 == 0 ? "ore" : "stone";
                    }
                },
                new BlockScan.Visitor<String>() {
                    @Override
                    public boolean matches(String state) {
                        return "ore".equals(state);
                    }

                    @Override
                    public void found(int x, int y, int z, String state) {
                        hits.add(x + "," + y + "," + z);
                    }
                });

        // The third hit comes from chunk 2 and reaches the limit, so the scan is truncated and
        // chunk 3 is counted as not read.
        assertEquals(Arrays.asList("0,5,0", "0,5,1", "32,5,0"), hits);
        assertTrue(result.truncated);
        assertEquals(3, result.found);
        // Chunks 0 and 2 were searched and chunk 1 was skipped as unloaded. maxY echoes the
        // requested top of 40.
        assertEquals(2, result.chunksSearched);
        assertEquals(1, result.chunksSkipped);
        assertEquals(1, result.chunksNotRead);
        assertEquals(40, result.maxY);
        // Nothing above the first section was read.
        assertTrue(read.stream().allMatch(p -> Integer.parseInt(p.split(",")[1]) < 16), read.toString());
    }
}
