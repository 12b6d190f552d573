/*
 * Checks LocalJoin's pure decisions taken from boolean and name inputs. These cover when a
 * single-player host's join opens the inbox, when a dedicated server grants op to a local player,
 * and when a dedicated join opens the inbox.
 */
package com.veldemex.agenttesttoolkit.inbox;

import static com.veldemex.agenttesttoolkit.inbox.LocalJoin.Decision.NONE;
import static com.veldemex.agenttesttoolkit.inbox.LocalJoin.Decision.NOT_HOST;
import static com.veldemex.agenttesttoolkit.inbox.LocalJoin.Decision.NOT_LOCAL;
import static com.veldemex.agenttesttoolkit.inbox.LocalJoin.Decision.NOT_OPERATOR;
import static com.veldemex.agenttesttoolkit.inbox.LocalJoin.Decision.OPEN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalJoinTest {

    @Test
    void singlePlayerOpensOnlyForTheExactOwnerOnTheLocalChannel() {
        // Each refusal flips one input from the opening case. The first flag off gives NONE, the
        // fourth off gives NOT_LOCAL, a name differing only in case gives NOT_HOST and the last
        // flag off gives NOT_OPERATOR.
        assertEquals(OPEN, LocalJoin.decideSinglePlayer(true, true, false, true, "Dev", "Dev", true));
        assertEquals(NONE, LocalJoin.decideSinglePlayer(false, true, false, true, "Dev", "Dev", true));
        assertEquals(NOT_LOCAL, LocalJoin.decideSinglePlayer(true, true, false, false, "Guest", "Dev", true));
        assertEquals(NOT_HOST, LocalJoin.decideSinglePlayer(true, true, false, true, "dev", "Dev", true));
        assertEquals(NOT_OPERATOR, LocalJoin.decideSinglePlayer(true, true, false, true, "Dev", "Dev", false));
    }

    @Test
    void dedicatedGrantAndOpening() {
        // From the GRANT case, the first flag off gives NONE. Setting the fifth and last flags
        // gives NONE, adding the sixth gives KEEP, and the last flag alone gives ONLINE_MODE.
        assertEquals(LocalJoin.Grant.GRANT, LocalJoin.decideGrant(true, true, true, true, false, false, false));
        assertEquals(LocalJoin.Grant.NONE, LocalJoin.decideGrant(false, true, true, true, false, false, false));
        assertEquals(LocalJoin.Grant.NONE, LocalJoin.decideGrant(true, true, true, true, true, false, true));
        assertEquals(LocalJoin.Grant.KEEP, LocalJoin.decideGrant(true, true, true, true, true, true, true));
        assertEquals(LocalJoin.Grant.ONLINE_MODE, LocalJoin.decideGrant(true, true, true, true, false, false, true));

        assertEquals(OPEN, LocalJoin.decideDedicated(true, true, false, true, true));
        assertEquals(NOT_LOCAL, LocalJoin.decideDedicated(true, true, false, false, true));
        assertEquals(NOT_OPERATOR, LocalJoin.decideDedicated(true, true, false, true, false));
        // The third flag set overrides an otherwise opening case and gives NONE.
        assertEquals(NONE, LocalJoin.decideDedicated(true, true, true, true, true));
    }
}
