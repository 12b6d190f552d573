/*
 * Checks ProviderMethods, which probes a handler class for optional isEventBlocked and getSlotType
 * methods and then calls them on instances. Full supplies both methods. Partial supplies a boxed
 * flag and a slot type that has no getRegistryName. The tests show how each shape is read and how
 * an exception thrown by the provider becomes a CommandException.
 */
package com.veldemex.agenttesttoolkit.integration.baubles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.agenttesttoolkit.integration.BaublesBridge;

import net.minecraft.command.CommandException;

import org.junit.jupiter.api.Test;

/** Reflective reads of the provider's optional methods. */
class ProviderMethodsTest {

    /** A slot type with a registry name. */
    public static final class Named {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        public String getRegistryName() {
            return name;
        }
    }

    /** A handler with both methods; slot 9 fails. */
    public static final class Full {
        public boolean isEventBlocked() {
            return true;
        }

        public Named getSlotType(int slot) {
            // Slot 9 throws so that the failure path can be reached; every slot other than 0, 1
            // and 9 has no type.
            if (slot == 9) {
                throw new IllegalStateException("broken");
            }
            return slot == 0 ? new Named("baubles:amulet") : slot == 1 ? new Named("other:ring") : null;
        }
    }

    /** A boxed flag, and a slot type without a registry name. */
    public static final class Partial {
        public Boolean isEventBlocked() {
            return Boolean.TRUE;
        }

        public Object getSlotType(int slot) {
            return "amulet";
        }
    }

    @Test
    void fullProviderNamesTypesAndReportsFlag() throws CommandException {
        ProviderMethods methods = ProviderMethods.probe(Full.class);
        assertTrue(methods.eventsBlocked(new Full()));
        // The baubles: namespace is dropped from the registry name while other namespaces are
        // kept, and a null slot type reads as null.
        assertEquals("amulet", methods.slotTypeName(new Full(), 0));
        assertEquals("other:ring", methods.slotTypeName(new Full(), 1));
        assertNull(methods.slotTypeName(new Full(), 2));
    }

    @Test
    void nonBooleanFlagAndUnnamedTypeAreAbsent() throws CommandException {
        // A method that returns Boolean rather than boolean is not taken as the flag, so
        // eventsBlocked falls back to false; a slot type without getRegistryName gives no name.
        ProviderMethods methods = ProviderMethods.probe(Partial.class);
        assertFalse(methods.hasEventFlag());
        assertFalse(methods.eventsBlocked(new Partial()));
        assertNull(methods.slotTypeName(new Partial(), 0));
    }

    @Test
    void failingProviderIsUnsupportedNamingItsException() {
        // The message is BaublesBridge.KEY_UNSUPPORTED, and its single argument names the method
        // and the simple class name of the exception that was thrown.
        CommandException e = assertThrows(CommandException.class,
                () -> ProviderMethods.probe(Full.class).slotTypeName(new Full(), 9));
        assertEquals(BaublesBridge.KEY_UNSUPPORTED, e.getMessage());
        assertArrayEquals(new Object[] {"getSlotType (IllegalStateException)"}, e.func_74844_a());
    }
}
