/*
 * Single-method interface that supplies a timestamp as a long.
 */
package com.belsanex.util;

public interface ITimestampProvider {
	long getTimestamp();
}
