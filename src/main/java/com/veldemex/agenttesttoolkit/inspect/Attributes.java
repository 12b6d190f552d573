package com.veldemex.agenttesttoolkit.inspect;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;

/**
 * What {@code /devtool attribute} and {@code /devtool modifier} report: which attributes an
 * entity has, their base and effective values, and their modifiers.
 *
 * <p>The value reported is the attribute instance's {@code func_111126_e()}, its effective value
 * after all modifiers.
 */
public final class Attributes {

    /**
     * Indexed by the modifier's operation number: 0 add, 1 multiplyBase, 2 multiplyTotal. Any
     * other number is printed as digits by operationName.
     */
    private static final String[] OPERATION_NAMES = {"add", "multiplyBase", "multiplyTotal"};

    private Attributes() {
    }

    /** One modifier on one attribute. */
    public static final class Modifier {
        private final String uuid;
        private final String name;
        private final int operation;
        private final double amount;

        public Modifier(final String uuid, final String name, final int operation, final double amount) {
            this.uuid = uuid;
            this.name = name;
            this.operation = operation;
            this.amount = amount;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public int getOperation() {
            return operation;
        }

        public double getAmount() {
            return amount;
        }
    }

    /** One attribute: its base, its effective value and its modifiers. */
    public static final class Attribute {
        private final String name;
        private final double base;
        private final double value;
        private final List<Modifier> modifiers;

        public Attribute(final String name, final double base, final double value,
                         final List<Modifier> modifiers) {
            this.name = name;
            this.base = base;
            this.value = value;
            // The list is copied and then wrapped, so later changes to the caller's list do not
            // reach this attribute, and getModifiers cannot be changed.
            this.modifiers = Collections.unmodifiableList(new ArrayList<>(modifiers));
        }

        public String getName() {
            return name;
        }

        public double getBase() {
            return base;
        }

        public double getValue() {
            return value;
        }

        public List<Modifier> getModifiers() {
            return modifiers;
        }
    }

    /** Every attribute the entity has, sorted by name. */
    public static List<Attribute> read(final EntityLivingBase entity) {
        final List<Attribute> attributes = new ArrayList<>();
        for (final IAttributeInstance instance : entity.func_110140_aT().func_111146_a()) {
            attributes.add(observe(instance));
        }

        // Sorting makes repeated reads of the same entity produce records in the same order.
        // compareTo is case-sensitive, so uppercase names sort before lowercase ones.
        Collections.sort(attributes, new Comparator<Attribute>() {
            @Override
            public int compare(final Attribute a, final Attribute b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return attributes;
    }

    /** One attribute by name, or {@code null} when the entity does not have it. */
    public static Attribute read(final EntityLivingBase entity, final String name) {
        final IAttributeInstance instance = entity.func_110140_aT().func_111152_a(name);
        return instance == null ? null : observe(instance);
    }

    /** Copies an attribute instance, with its modifiers sorted by UUID. */
    private static Attribute observe(final IAttributeInstance instance) {
        final List<Modifier> modifiers = new ArrayList<>();
        for (final AttributeModifier modifier : instance.func_111122_c()) {
            // The UUID is kept as text so the modifier assertion can compare it against a
            // UUID-shaped argument, ignoring case.
            modifiers.add(new Modifier(modifier.func_111167_a().toString(), modifier.func_111166_b(),
                    modifier.func_111169_c(), modifier.func_111164_d()));
        }

        // Sorting by UUID text gives modifiers a stable order across reads, which the records
        // below inherit.
        Collections.sort(modifiers, new Comparator<Modifier>() {
            @Override
            public int compare(final Modifier a, final Modifier b) {
                return a.getUuid().compareTo(b.getUuid());
            }
        });

        return new Attribute(instance.func_111123_a().func_111108_a(), instance.func_111125_b(),
                instance.func_111126_e(), modifiers);
    }

    /** The records for a read, one per attribute and a modifier record per modifier beneath it. */
    public static List<LogRecord> records(final String target, final String uuid, final List<Attribute> attributes) {
        final List<LogRecord> records = new ArrayList<>();
        for (final Attribute attribute : attributes) {
            // Each attribute record comes before its own modifier records. Its "modifiers" count
            // says how many of those follow.
            records.add(LogRecord.of(EventType.ATTRIBUTE)
                    .add("target", target)
                    .add("targetUuid", uuid)
                    .add("name", attribute.getName())
                    .addDecimal("base", attribute.getBase())
                    .addDecimal("value", attribute.getValue())
                    .add("modifiers", attribute.getModifiers().size()));

            for (final Modifier modifier : attribute.getModifiers()) {
                records.add(LogRecord.of(EventType.ATTRIBUTE_MODIFIER)
                        .add("target", target)
                        .add("targetUuid", uuid)
                        .add("attribute", attribute.getName())
                        .add("uuid", modifier.getUuid())
                        .add("name", modifier.getName())
                        .add("operation", modifier.getOperation())
                        .add("operationName", operationName(modifier.getOperation()))
                        .addDecimal("amount", modifier.getAmount()));
            }
        }
        return records;
    }

    /** The operation as text, or its number when it has no name. */
    public static String operationName(final int operation) {
        // Out-of-range operations are printed as their number instead of indexing past the table,
        // e.g. 5 becomes "5" and -1 becomes "-1".
        if (operation >= 0 && operation < OPERATION_NAMES.length) {
            return OPERATION_NAMES[operation];
        }
        return Integer.toString(operation);
    }

    /** Whether a string has the shape of a UUID, so a name and a UUID can share the argument. */
    public static boolean looksLikeUuid(final String text) {
        // Lowercasing first lets uppercase hex pass. Only the 8-4-4-4-12 shape is checked, not the
        // version or variant digits.
        return text != null
                && text.toLowerCase(Locale.ROOT)
                .matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }
}
