/*
 * Checked exception thrown by a commit; each activeCommit method retries once after catching it.
 */
package com.belsanex.util;

public class StorageSerializerOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorageSerializerOperationException() {
	}

}
