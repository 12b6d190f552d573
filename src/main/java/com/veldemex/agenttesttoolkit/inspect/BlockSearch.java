/*
 * Finds every position in a volume of loaded chunks that holds a given block, optionally in
 * requested property values, and reports each one as a BLOCK_FOUND record handed to a Sink. It
 * also splits a block's properties into those some state stores in the metadata and those no state
 * stores. The search drives BlockScan.scan with a Source that reads only chunks LoadedChunks
 * returns, and a Visitor that does the matching. A state matches when its block is the one asked
 * for and, for each requested pair, BlockMatch.matches agrees and the property is stored at that
 * very state.
 */
package com.veldemex.agenttesttoolkit.inspect;

import com.veldemex.agenttesttoolkit.logging.EventType;
import com.veldemex.agenttesttoolkit.logging.LogRecord;
import com.veldemex.agenttesttoolkit.wait.LoadedChunks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/**
 * Finds a block, optionally in a given state, across a region of loaded chunks.
 */
public final class BlockSearch {

    private BlockSearch() {
    }

    /** Receives one match as a record. */
    public interface Sink {
        void found(LogRecord record);
    }

    /**
     * Each property that some state of the block stores in the metadata, with every value it can
     * take.
     */
    public static Map<String, List<String>> storedProperties(final Block block) {
        final Map<String, List<String>> stored = new LinkedHashMap<String, List<String>>();
        // A property is kept when any one state stores it, and then every value it can take is
        // listed, even if other states compute it.
        for (final IProperty<?> property : block.func_176194_O().func_177623_d()) {
            if (isStoredSomewhere(block, property)) {
                stored.put(property.func_177701_a(), valueNames(property));
            }
        }
        return stored;
    }

    /** The properties that no state of the block stores in the metadata. */
    public static List<String> computedProperties(final Block block) {
        final List<String> computed = new ArrayList<String>();
        for (final IProperty<?> property : block.func_176194_O().func_177623_d()) {
            if (!isStoredSomewhere(block, property)) {
                computed.add(property.func_177701_a());
            }
        }
        return computed;
    }

    /**
     * Stops at the first state that stores the property, and returns false only after every valid
     * state has been checked.
     */
    private static boolean isStoredSomewhere(final Block block, final IProperty<?> property) {
        for (final IBlockState state : block.func_176194_O().func_177619_a()) {
            if (isStoredAt(state, property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the metadata that setting the property to each of its values would give from this
     * state, then compares those with this state's own metadata. Example: values giving metas {4,
     * 5} from a state with meta 4 differ at 5, so the property is stored; if they all give 4, it
     * is computed here.
     */
    static <T extends Comparable<T>> boolean isStoredAt(final IBlockState state, final IProperty<T> property) {
        final Block block = state.func_177230_c();

        final Collection<T> values = property.func_177700_c();
        final int[] metas = new int[values.size()];
        int i = 0;
        for (final T value : values) {
            metas[i++] = block.func_176201_c(state.func_177226_a(property, value));
        }
        return BlockMatch.isStoredAt(block.func_176201_c(state), metas);
    }

    private static <T extends Comparable<T>> List<String> valueNames(final IProperty<T> property) {
        final List<String> names = new ArrayList<String>();
        for (final T value : property.func_177700_c()) {
            names.add(property.func_177702_a(value));
        }
        return names;
    }

    /** The state's property values, named, in the order the state reports them. */
    static Map<String, String> propertyValues(final IBlockState state) {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        // The raw cast lets the wildcard-typed value go to the property's own value-naming method.
        for (final Map.Entry<IProperty<?>, Comparable<?>> entry : state.func_177228_b().entrySet()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            final IProperty property = (IProperty) entry.getKey();
            values.put(property.func_177701_a(), property.func_177702_a(entry.getValue()));
        }
        return values;
    }

    /** Searches the volume and hands each match to the sink. */
    @SuppressWarnings({"checkstyle:ParameterNumber", "checkstyle:LocalFinalVariableName"})
    public static BlockScan.Result search(final WorldServer world, final Block block,
                                          final Map<String, String> wanted, final int x1, final int y1,
                                          final int z1, final int x2, final int y2, final int z2,
                                          final int limit, final Sink sink) {
        // The id and dimension are worked out once before the scan and reused for every record; a
        // null id leaves the block field null.
        final ResourceLocation id = Block.field_149771_c.func_177774_c(block);
        final int dimension = world.field_73011_w.getDimension();

        // The searchesAir flag is true only when the block is Blocks.field_150350_a, so empty
        // sections are read for that block alone.
        return BlockScan.scan(x1, y1, z1, x2, y2, z2, block == Blocks.field_150350_a, limit,
                new BlockScan.Source<IBlockState>() {
                    @Override
                    public boolean isLoaded(final int chunkX, final int chunkZ) {
                        return LoadedChunks.get(world.func_72863_F(), chunkX, chunkZ) != null;
                    }

                    @Override
                    public boolean isSectionEmpty(final int chunkX, final int chunkZ, final int sectionY) {
                        // The chunk is not null here because the scan asks about sections only in
                        // chunks for which isLoaded already returned true.
                        final Chunk chunk = LoadedChunks.get(world.func_72863_F(), chunkX, chunkZ);
                        // A missing or empty section holds nothing but air.
                        final ExtendedBlockStorage section = chunk.func_76587_i()[sectionY];
                        return section == Chunk.field_186036_a || section.func_76663_a();
                    }

                    @Override
                    public IBlockState stateAt(final int chunkX, final int chunkZ, final int x, final int y, final int z) {
                        // Read from the already loaded chunk, so nothing new is loaded.
                        return LoadedChunks.get(world.func_72863_F(), chunkX, chunkZ).func_186032_a(x, y, z);
                    }
                },
                new BlockScan.Visitor<IBlockState>() {
                    @Override
                    public boolean matches(final IBlockState state) {
                        // The block identity check comes first, so property maps are built only
                        // for states of the requested block.
                        if (state.func_177230_c() != block) {
                            return false;
                        }
                        // An empty request matches every state of the block, with no check of
                        // stored properties.
                        if (wanted.isEmpty()) {
                            return true;
                        }
                        if (!BlockMatch.matches(wanted, propertyValues(state))) {
                            return false;
                        }
                        // Every requested property must be stored in the metadata at this state.
                        for (final String name : wanted.keySet()) {
                            // A name the block does not have gives null, and the state is then
                            // refused.
                            final IProperty<?> property = block.func_176194_O().func_185920_a(name);
                            // A state whose reported value matches only because the property is
                            // computed there is refused, because that value does not come from the
                            // metadata at this state.
                            if (property == null || !isStoredAt(state, property)) {
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public void found(final int x, final int y, final int z, final IBlockState state) {
                        final LogRecord record = LogRecord.of(EventType.BLOCK_FOUND)
                                .add("block", id == null ? null : id.toString())
                                .add("dimension", dimension);
                        record.addBlockPos("pos", x, y, z);
                        record.add("blockState", state.toString());
                        // Each record goes to the sink as soon as it is found, so the sink sees
                        // matches in scan order. The scan stops calling found once the limit is
                        // reached.
                        sink.found(record);
                    }
                });
    }
}
