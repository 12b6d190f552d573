package com.veldemex.agenttesttoolkit.command;

import com.veldemex.agenttesttoolkit.bundle.PlaceholderSource;
import com.veldemex.agenttesttoolkit.bundle.Placeholders;
import com.veldemex.agenttesttoolkit.state.OperatorBinding;
import com.veldemex.agenttesttoolkit.state.ToolkitState;

/**
 * The production {@link PlaceholderSource}: reads the session's operator and
 * fixtures from {@link ToolkitState}, returning {@code null} for anything an
 * inactive or unbound session cannot supply.
 */
public final class StatePlaceholderSource implements PlaceholderSource {

    /** The hint given while no session is active. */
    public static final String SESSION_START = "devtool session start <name>";

    @Override
    public String operatorName() {
        OperatorBinding binding = ToolkitState.getOperator();
        return binding == null ? null : binding.getName();
    }

    @Override
    public String operatorUuid() {
        OperatorBinding binding = ToolkitState.getOperator();
        // The UUID of a bound operator is expected to be present.
        return binding == null ? null : binding.getUuid().toString();
    }

    @Override
    public String operatorSelector() {
        OperatorBinding binding = ToolkitState.getOperator();
        return binding == null ? null : binding.getSelector();
    }

    @Override
    public String fixtureUuid(String handle) {
        // A cleared handle still resolves to its last-known UUID.
        String claimed = ToolkitState.getFixtureUuid(handle);
        // A live claim takes precedence over the cleared one.
        return claimed != null ? claimed : ToolkitState.getClearedFixtureUuid(handle);
    }

    @Override
    public String unboundHint(String name) {
        // No active session beats "no operator": only a session can bind one.
        if (!ToolkitState.hasActiveSession()) {
            return SESSION_START;
        }
        // A null name skips the operator check and goes straight to the fixture lookup.
        if (name != null && name.startsWith("operator.")) {
            return "devtool session operator <player>";
        }
        String handle = Placeholders.fixtureHandle(name);
        // No hint when the name is neither an operator nor a fixture placeholder.
        return handle == null ? null : "devtool fixture claim " + handle + " <selector|uuid|entityId>";
    }
}
