package com.belsanex.framework.cluster.node;

public class ClusterNodeInfo {
}
