package com.veldemex.agenttesttoolkit.state;

import java.util.UUID;

/**
 * The player bound as operator. Name and UUID are both kept: the
 * UUID is the identity check, the name is what drives {@code @p}
 * selectors.
 */
public final class OperatorBinding {

    private final UUID uuid;
    private final String name;

    public OperatorBinding(UUID uuid, String name) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name must not be null or empty");
        }
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() { return uuid; }

    public String getName() { return name; }

    /** The {@code @p} selector targeting this player's name. */
    public String getSelector() {
        // The name is inserted as is; for example, the name Steve gives @p[name=Steve].
        return "@p[name=" + name + "]";
    }

    /** True iff {@code candidate} is this exact player account. */
    public boolean isPlayer(UUID candidate) {
        // False for a null candidate, because uuid is never null.
        return uuid.equals(candidate);
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
