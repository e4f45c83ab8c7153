/*
 * Writes a ProviderResultSet with ArrowResultWriter.write and checks how each column's Arrow type
 * follows from its values, where the limit flag is stored, and how values are converted. The
 * second test drives IntValueTransformer and DecimalValueTransformer directly on Arrow vectors. It
 * shows that a value a column cannot hold is stored as null instead of raising an error.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.DecimalValueTransformer;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.IntPrecision;
import com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.IntValueTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.junit.jupiter.api.Test;

/** Result sets written as Arrow streams and read back with Arrow's own reader. */
class ArrowResultWriterTest {

    @Test
    void columnsGetTheTypeOfTheirValuesAndAMixedOrEmptyColumnIsText() throws Exception {
        // Seven columns of two rows each: longs, unsigned numbers up to 2^64 - 1, decimals,
        // booleans, an int mixed with a string, only nulls, and a number one past the unsigned
        // range. The final true is the limit flag.
        final var resultSet = new ProviderResultSet(
                List.of(column("id"), column("unsigned"), column("amount"), column("flag"), column("mixed"), column("none"), column("huge")),
                List.of(Arrays.<Object>asList(1L, new BigInteger("18446744073709551615"), new BigDecimal("12.5"), true, 1, null,
                                new BigInteger("18446744073709551616")),
                        Arrays.<Object>asList(2L, BigInteger.ONE, new BigDecimal("-0.125"), false, "x", null, BigInteger.ONE)),
                true);
        final var out = new ByteArrayOutputStream();

        ArrowResultWriter.write(resultSet, out);

        try (var allocator = new RootAllocator();
             var reader = new ArrowStreamReader(new ByteArrayInputStream(out.toByteArray()), allocator)) {
            final var root = reader.getVectorSchemaRoot();
            // amount becomes Decimal(5, 3): the largest scale is 3, from -0.125, and 12.5 needs 2
            // digits before the point, so precision is 2 + 3 = 5. Mixed, all-null and oversized
            // columns fall back to Utf8.
            assertEquals(List.of(new ArrowType.Int(64, true), new ArrowType.Int(64, false), new ArrowType.Decimal(5, 3, 128),
                            ArrowType.Bool.INSTANCE, ArrowType.Utf8.INSTANCE, ArrowType.Utf8.INSTANCE, ArrowType.Utf8.INSTANCE),
                    root.getSchema().getFields().stream().map(field -> field.getType()).toList());
            // The third constructor argument, true, is written into the schema's custom metadata
            // as limitReached.
            assertEquals("true", root.getSchema().getCustomMetadata().get("limitReached"));
            // Both rows arrive in one batch, and no second batch follows.
            assertEquals(true, reader.loadNextBatch());
            assertEquals(2, root.getRowCount());
            // Values are stored at the column's scale of 3, so 12.5 reads back as 12.500.
            assertEquals(new BigDecimal("12.500"), root.getVector("amount").getObject(0));
            // getObjectNoOverflow reads the unsigned 64-bit value as a BigInteger, so the maximum
            // value prints in full.
            assertEquals("18446744073709551615", ((org.apache.arrow.vector.UInt8Vector) root.getVector("unsigned"))
                    .getObjectNoOverflow(0).toString());
            // The string in the mixed column is kept as text.
            assertEquals("x", root.getVector("mixed").getObject(1).toString());
            // An all-null column still exists, as text, and holds nulls.
            assertNull(root.getVector("none").getObject(0));
            // an unsigned number past 64 bits does not fit the unsigned column and is kept as text
            assertEquals("18446744073709551616", root.getVector("huge").getObject(0).toString());
            assertEquals(false, reader.loadNextBatch());
        }
    }

    @Test
    void valuesTheColumnCannotHoldBecomeNull() {
        try (var allocator = new RootAllocator();
             var bytes = new TinyIntVector("b", allocator);
             var decimals = new DecimalVector("d", allocator, 4, 2)) {
            // SIGNED_BYTE holds -128 to 127: 127 is kept, 128 overflows, and 1.5 is not a whole
            // number, so both of those become null.
            final var byteColumn = new IntValueTransformer(IntPrecision.SIGNED_BYTE);
            byteColumn.setArrowVector(bytes);
            byteColumn.setValue(0, 127);
            byteColumn.setValue(1, 128);
            byteColumn.setValue(2, new BigDecimal("1.5"));
            // Precision 4 with scale 2 leaves two digits before the point. 12.345 is rounded to
            // 12.35, 123.4 needs three digits and becomes null, and NaN has no decimal value and
            // becomes null.
            final var decimalColumn = new DecimalValueTransformer(4, 2);
            decimalColumn.setArrowVector(decimals);
            decimalColumn.setValue(0, new BigDecimal("12.345"));
            decimalColumn.setValue(1, new BigDecimal("123.4"));
            decimalColumn.setValue(2, Double.NaN);

            // Setting the value counts makes all three slots readable, including the null ones.
            bytes.setValueCount(3);
            decimals.setValueCount(3);
            assertEquals((byte) 127, bytes.getObject(0));
            assertNull(bytes.getObject(1));
            assertNull(bytes.getObject(2));
            assertEquals(new BigDecimal("12.35"), decimals.getObject(0));
            assertNull(decimals.getObject(1));
            assertNull(decimals.getObject(2));
        }
    }

    /**
     * Every column gets the same type name, so the Arrow types checked above come from the values
     * alone.
     */
    private static ProviderColumn column(final String name) {
        return new ProviderColumn(name, "TYPE");
    }
}
