package com.quabevel.core.assistantai.infrastructure.rendering;

import java.util.List;

/**
 * A data block body — header, rows, footer — without its fence.
 */
public record DataBlock(DataRow.DataHeader header, Iterable<List<String>> rows, DataRow.DataFooter footer) {}
