/*
 * Receives batches of added or updated objects along with two counts. Implementations may throw
 * any exception.
 */
package com.belsanex.util;

public interface IBatchWriter {
	void addList(Object[] addedObjects, int addCount, int totalCount) throws Exception;

	void updateList(Object[] updatedObjects, int updateCount, int totalCount) throws Exception;
}
