package com.quabevel.core.assistantai.infrastructure.rendering;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A complete data table as a {@link DataRow} stream: exactly one header, the rows, exactly one
 * footer, in order.
 */
public final class DataTable implements Iterable<DataRow> {

    private final List<DataRow> events;

    private DataTable(DataRow.DataHeader header, Iterable<List<String>> rows, DataRow.DataFooter footer) {
        var events = new ArrayList<DataRow>();
        events.add(header);
        // The rows are read once here, so a single-pass Iterable works, and later changes to the
        // source are not seen.
        rows.forEach(row -> events.add(new DataRow.Data(row)));
        events.add(footer);
        // List.copyOf stores an unmodifiable list and throws on a null element, so a null header
        // or footer fails here.
        this.events = List.copyOf(events);
    }

    /**
     * A table from its header, rows and footer.
     */
    public static DataTable of(DataRow.DataHeader header, Iterable<List<String>> rows, DataRow.DataFooter footer) {
        return new DataTable(header, rows, footer);
    }

    @Override
    public Iterator<DataRow> iterator() {
        return events.iterator();
    }
}
