package com.quabevel.core.assistantai.agentv2.core.skill;

import com.quabevel.core.assistantai.agentv2.api.Executable;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;

import java.util.List;

/** A loaded skill: the step activates its executables and hands its text to the model. */
public record SkillToolResult(String skillName, List<Executable> executables, String text) implements ToolResult {
}
