package com.quabevel.core.assistantai.agentv2.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for an agent instance: identity, role description, instructions,
 * model, step budget, and the permission ruleset applied to its tool calls.
 */
public record AgentConfig(
    String agentId,
    String description,
    List<String> systemPromptBlocks,
    String modelSpec,
    int maxSteps,
    List<PermissionRule> permissionRules,
    boolean supportSystemExtensions,
    List<PermissionRule> permissionCeiling) {
  public static final String MAIN_AGENT = "main";

  /** maxSteps for {@link #defaultMainAgent} configs built with the default budget. */
  public static final int DEFAULT_MAX_STEPS = 50;

  /**
   * Nulls are normalized here: the description becomes "" and each list becomes empty. Non-null
   * lists are copied into immutable lists, so later changes to the caller's lists do not reach the
   * config. agentId, modelSpec and maxSteps are stored unchecked.
   */
  public AgentConfig {
    description = description == null ? "" : description;
    systemPromptBlocks = systemPromptBlocks == null ? List.of() : List.copyOf(systemPromptBlocks);
    permissionRules = permissionRules == null ? List.of() : List.copyOf(permissionRules);
    // A null ceiling means no ceiling.
    permissionCeiling = permissionCeiling == null ? List.of() : List.copyOf(permissionCeiling);
  }

  /** Constructor without a permission ceiling; the ceiling is empty. */
  public AgentConfig(
      String agentId,
      String description,
      List<String> systemPromptBlocks,
      String modelSpec,
      int maxSteps,
      List<PermissionRule> permissionRules,
      boolean supportSystemExtensions) {
    this(agentId, description, systemPromptBlocks, modelSpec, maxSteps, permissionRules, supportSystemExtensions,
         List.of());
  }

  /** Constructor with an empty description and system extensions enabled. */
  public AgentConfig(String agentId, List<String> systemPromptBlocks, String modelSpec, int maxSteps,
                     List<PermissionRule> permissionRules) {
    this(agentId, "", systemPromptBlocks, modelSpec, maxSteps, permissionRules, true);
  }

  /** Constructor with an empty description. */
  public AgentConfig(String agentId, List<String> systemPromptBlocks, String modelSpec, int maxSteps,
                     List<PermissionRule> permissionRules, boolean supportSystemExtensions) {
    this(agentId, "", systemPromptBlocks, modelSpec, maxSteps, permissionRules, supportSystemExtensions);
  }

  /** Constructor for a single prompt block and an empty description. */
  public AgentConfig(String agentId, String systemPromptBlocks, String modelSpec, int maxSteps,
                     List<PermissionRule> permissionRules, boolean supportSystemExtensions) {
    // List.of wraps the single block. It throws NullPointerException on a null block, unlike the
    // list constructors, which treat a null list as empty.
    this(agentId, "", List.of(systemPromptBlocks), modelSpec, maxSteps, permissionRules, supportSystemExtensions);
  }

  /** The default main agent for a provider and model, combined as {@code provider:model}. */
  public static AgentConfig defaultMainAgent(String provider, String model) {
    // For example, provider "p" and model "m" give the model spec "p:m".
    return defaultMainAgent("%s:%s".formatted(provider, model));
  }

  /** The default main agent with the default step budget. */
  public static AgentConfig defaultMainAgent(String modelSpec) {
    return defaultMainAgent(modelSpec, DEFAULT_MAX_STEPS);
  }

  /** The default main agent with an explicit step budget. */
  public static AgentConfig defaultMainAgent(String modelSpec, int maxSteps) {
    // No prompt blocks, no rules and an empty ceiling, so allowsTool is true for every tool.
    // System extensions are enabled through the five-argument constructor.
    return new AgentConfig(MAIN_AGENT, List.of(), modelSpec, maxSteps, List.of());
  }

  /** An explicitly configured subagent, with system extensions enabled. */
  public static AgentConfig subagent(String agentId, String description, List<String> systemPromptBlocks,
                                     String modelSpec, int maxSteps, List<PermissionRule> permissionRules) {
    return new AgentConfig(agentId, description, systemPromptBlocks, modelSpec, maxSteps, permissionRules, true);
  }

  /**
   * Whether both this agent's ruleset and its permission ceiling permit a tool, evaluated without arguments: a rule
   * applies to this query only when it has no parameter patterns, and when no rule applies the tool is allowed.
   */
  public boolean allowsTool(String toolName) {
    // The probe has no arguments, so rules with parameter patterns never take part in this check.
    var probe = new PermissionRequest(toolName, List.of());
    // Both lists must allow the tool. An ALLOW in the ruleset cannot override a DENY in the
    // ceiling, and an empty ceiling allows everything.
    return allowsTool(permissionRules, probe) && allowsTool(permissionCeiling, probe);
  }

  // The first matching parameterless rule decides; no matching rule allows.
  private static boolean allowsTool(List<PermissionRule> rules, PermissionRequest probe) {
    // Rule order matters. With [DENY x, ALLOW x] the tool x is denied; with [ALLOW x, DENY x] it
    // is allowed.
    return rules.stream()
        .filter(rule -> rule.parameters().isEmpty())
        .filter(rule -> rule.matches(probe))
        .findFirst()
        .map(rule -> rule.type() != PermissionRule.PermissionType.DENY)
        .orElse(true);
  }

  /**
   * The with* methods keep every other field, including the ceiling. Passing null here yields an
   * empty block list.
   */
  public AgentConfig withSystemPromptBlocks(List<String> blocks) {
    return new AgentConfig(agentId, description, blocks, modelSpec, maxSteps, permissionRules,
                           supportSystemExtensions, permissionCeiling);
  }

  public AgentConfig withModelSpec(String spec) {
    return new AgentConfig(agentId, description, systemPromptBlocks, spec, maxSteps, permissionRules,
                           supportSystemExtensions, permissionCeiling);
  }

  /** Extend the ruleset: the given rules are added after the existing ones. */
  public AgentConfig extendPermissionRules(List<PermissionRule> rules) {
    // The existing rules stay ahead, so they still win when the first matching rule decides.
    var allRules = new ArrayList<>(permissionRules);
    allRules.addAll(rules);
    return new AgentConfig(agentId, description, systemPromptBlocks, modelSpec, maxSteps, allRules,
                           supportSystemExtensions, permissionCeiling);
  }

  /** Extend the ruleset with higher-precedence rules: added first, so they match before the config's own rules. */
  public AgentConfig prependPermissionRules(List<PermissionRule> rules) {
    var allRules = new ArrayList<>(rules);
    allRules.addAll(permissionRules);
    return new AgentConfig(agentId, description, systemPromptBlocks, modelSpec, maxSteps, allRules,
                           supportSystemExtensions, permissionCeiling);
  }

  /** Replace the permission ceiling, which {@link #allowsTool} checks in addition to the ruleset. */
  public AgentConfig withPermissionCeiling(List<PermissionRule> rules) {
    // A null or empty list removes the ceiling.
    return new AgentConfig(agentId, description, systemPromptBlocks, modelSpec, maxSteps, permissionRules,
                           supportSystemExtensions, rules);
  }
}
