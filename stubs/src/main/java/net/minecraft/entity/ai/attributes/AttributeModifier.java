// Stand-in for Minecraft 1.12.2's AttributeModifier: only the members this mod calls.
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final int operation;

    /** operation: 0 adds to the base, 1 adds a multiple of the sum, 2 multiplies the result by 1 + amount. */
    public AttributeModifier(UUID id, String name, double amount, int operation) {
        // An empty name is accepted here; the game's constructor rejects it.
        if (operation < 0 || operation > 2) {
            throw new IllegalArgumentException("Invalid operation " + operation);
        }
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** getID */
    public UUID func_111167_a() {
        return id;
    }

    /** getName */
    public String func_111166_b() {
        return name;
    }

    /** getOperation */
    public int func_111169_c() {
        return operation;
    }

    /** getAmount */
    public double func_111164_d() {
        return amount;
    }
}
