package com.quabevel.comment.api.representation;

import java.util.List;

/** One page of a longer list; page is zero-based and totalCount counts the whole list. */
public record PagedCollection<T>(List<T> items, long totalCount, int page, int pageSize) {
}
