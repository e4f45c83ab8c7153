package com.quabevel.core.lineage.core;

import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.core.lineage.api.LineageException;
import com.quabevel.core.lineage.api.LineageTrace;
import com.quabevel.core.lineage.api.UnifiedLineageRepresentation;
import com.quabevel.core.lineage.api.UnifiedLineageRequest;
import com.quabevel.pro.common.jdbi.SqlStatementCounter;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles one lineage from the domains that hold a piece of it.
 *
 * <p>This runs no queries itself; it asks each domain, keyed by its name, and composes the
 * answers. Each request is traced, counting the SQL statements of the current thread, and the
 * trace is logged with the result's size.
 */
public class LineageComposer {

  private static final Logger log = LoggerFactory.getLogger(LineageComposer.class);

  private final Map<String, LineageDomain> domainsByName;

  @Inject
  public LineageComposer(Set<LineageDomain> domains) {
    // Domains with the same name keep the first one met, and the map keeps the set's iteration
    // order, which is the order frontiers are asked in.
    domainsByName = domains.stream()
        .collect(Collectors.toMap(LineageDomain::domain, domain -> domain, (a, b) -> a, LinkedHashMap::new));
  }

  public UnifiedLineageRepresentation compose(UnifiedLineageRequest request) throws LineageException {
    // The trace closes even when composing throws; the log line is written only on success.
    try (var trace = LineageTrace.open(SqlStatementCounter::ofCurrentThread)) {
      var composition = new LineageComposition(domainsByName, request, trace);
      var result = composition.compose();
      // The trace shows which phase the time went to.
      log.info("Lineage [{}] in {} round(s), {} region(s), {} node(s), {} edge(s): {}",
          composition.shape(), composition.rounds(), result.regions().size(),
          result.nodes().size(), result.edges().size(), trace);
      return result;
    }
  }
}
