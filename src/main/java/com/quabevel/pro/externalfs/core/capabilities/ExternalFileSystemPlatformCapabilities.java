/*
 * Describes what an external file system platform supports, as a mutable Lombok data bean with
 * getters, setters, equality and both a six-field and an empty constructor, so it can be built in
 * code or filled by a JSON mapper.
 */
package com.quabevel.pro.externalfs.core.capabilities;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemValidationPattern;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ExternalFileSystemPlatformCapabilities {
	private ExternalFileSystemBrowsingCapabilities browsingCapabilities;

	/**
	 * Jackson leaves this field out of serialized JSON while it is null.
	 */
	@JsonInclude(NON_NULL)
	private String items;
	private Set<String> possibleProperties;

	private String objectNameValidationPattern;
	private List<ExternalFileSystemValidationPattern> folderNameValidationPattern;

	private boolean supportsStorageHierarchy;

	/**
	 * Five-argument form for callers that don't set the hierarchy flag; it passes false for
	 * supportsStorageHierarchy.
	 */
	public ExternalFileSystemPlatformCapabilities(ExternalFileSystemBrowsingCapabilities browsingCapabilities, String items,
	        Set<String> possibleProperties, String objectNameValidationPattern,
	        List<ExternalFileSystemValidationPattern> folderNameValidationPattern) {
		this(browsingCapabilities, items, possibleProperties, objectNameValidationPattern, folderNameValidationPattern, false);
	}
}
