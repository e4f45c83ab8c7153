package com.quabevel.team.project.review.api;

import java.util.List;

/** One page of a longer list; totalCount counts the whole list. */
public record PagedCollection<T>(List<T> items, long totalCount, int page, int pageSize) {
}
