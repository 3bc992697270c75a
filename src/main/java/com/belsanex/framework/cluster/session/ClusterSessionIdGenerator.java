package com.belsanex.framework.cluster.session;

/**
 * Makes the ids of cluster sessions, as ClusterSessionManager names it.
 */
public class ClusterSessionIdGenerator {
}
