/*
 * Immutable description of one storage by name, with flags for whether it can be reached and
 * whether it can be written to.
 */
package com.quabevel.pro.externalfs.core.model;

import java.beans.ConstructorProperties;

public class ExternalFileSystemStorage {

	private final String storageName;

	private final boolean accessible;

	private final boolean writable;

	/**
	 * Shorthand that marks the storage as accessible.
	 */
	public ExternalFileSystemStorage(final String storageName, final boolean writable) {
		this(storageName, true, writable);
	}

	/**
	 * The annotation names the parameters so bean-aware mappers can build instances through this
	 * constructor.
	 */
	@ConstructorProperties({"storageName", "accessible", "writable"})
	public ExternalFileSystemStorage(final String storageName, final boolean accessible, final boolean writable) {
		this.storageName = storageName;
		this.accessible = accessible;
		this.writable = writable;
	}

	public String getStorageName() {
		return storageName;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public boolean isWritable() {
		return writable;
	}
}
