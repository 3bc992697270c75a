package com.belsanex.framework.cluster.session;

/**
 * A session shared by the nodes of a cluster, as ClusterSessionManager names it.
 */
public class ClusterSession {
}
