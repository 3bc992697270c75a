/*
 * Hands out MyBatis sessions either from one factory built from an XML config resource or, once a
 * cluster provider is set, from a factory chosen per thread within a named cluster. setCluster and
 * setPartition record that choice in a thread-local ActiveCluster. Every openSession and
 * getConfiguration call routes through getSessionFactory to read it, so a thread selects its
 * cluster and partition before opening sessions. Without a provider the cluster calls do nothing
 * and getPartitions reports 1.
 */
package com.belsanex.framework.mybatis;

import com.belsanex.AssertionFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.TransactionIsolationLevel;

public class MyBatisSqlSessionFactory implements ClusterSqlSessionFactory{
	private SqlSessionFactory factory;
	
	/**
	 * Holds the per-thread selection: the cluster in use and a partition that is either a factory
	 * position or one of the special values -1, -2 or -3 read by getSessionFactory.
	 */
	private class ActiveCluster {
		public SqlSessionFactoryCluster active;
		public int activePartition;
	}
	
	private ThreadLocal<ActiveCluster> currentCluster = new ThreadLocal<ActiveCluster>();

	private ISqlSessionFactoryClusterProvider sqlSessionFactoryClusterProvider;
	
	public MyBatisSqlSessionFactory() {
	}
	public void setClustersProvider(ISqlSessionFactoryClusterProvider provider) {
		this.sqlSessionFactoryClusterProvider = provider;
	}
	/**
	 * Wraps the list in a default provider. The code treats getCluster(null) on that provider as
	 * the default cluster.
	 */
	public void setClusters(List<SqlSessionFactoryCluster> clusters) {
		DefaultSqlSessionFactoryClusterProvider provider = new DefaultSqlSessionFactoryClusterProvider();
		provider.setClusters(clusters);
		this.sqlSessionFactoryClusterProvider = provider;
	}
	
	/**
	 * Builds the single factory from a classpath resource, using the config's default environment
	 * when env is null. An IOException becomes an AssertionFailedException.
	 */
	public MyBatisSqlSessionFactory(String resource, String env) {
		try {
			InputStream inputStream = Resources.getResourceAsStream(resource);
			if (env==null)
				factory = new SqlSessionFactoryBuilder().build(inputStream);
			else
				factory = new SqlSessionFactoryBuilder().build(inputStream, env);
		} catch (IOException e) {
			throw new AssertionFailedException("MyBatisSqlSessionFactory init failed", e);
		}
	}
	/**
	 * Same as above, but props are also passed to the builder.
	 */
	public MyBatisSqlSessionFactory(String resource, String env, Properties props) {
		try {
			InputStream inputStream = Resources.getResourceAsStream(resource);
			if (env==null)
				factory = new SqlSessionFactoryBuilder().build(inputStream, props);
			else
				factory = new SqlSessionFactoryBuilder().build(inputStream, env, props);
		} catch (IOException e) {
			throw new AssertionFailedException("MyBatisSqlSessionFactory init failed", e);
		}
	}
	/**
	 * A thread that never selected a cluster gets the default cluster's first factory. A partition
	 * of -1 also picks the first factory, -3 picks a random one and -2 is rejected. Any other
	 * value is reduced modulo the factory count, e.g. partition 5 with 3 factories uses index 2.
	 */
	private final SqlSessionFactory getSessionFactory(){
		if (sqlSessionFactoryClusterProvider==null) return factory;
		ActiveCluster ac = currentCluster.get();
		if (ac==null) return sqlSessionFactoryClusterProvider.getCluster(null).clusterFactories[0];
		if (ac.activePartition==-1) return ac.active.clusterFactories[0];
		else if (ac.activePartition==-3) return ac.active.clusterFactories[(int)(Math.random()*ac.active.clusterFactories.length)];
		else if (ac.activePartition==-2) throw new AssertionFailedException("partition ALL is sot supported now");
		else return ac.active.clusterFactories[ac.activePartition%ac.active.clusterFactories.length];
	}
	@Override
	public SqlSession openSession() {
		return getSessionFactory().openSession();
	}

	@Override
	public SqlSession openSession(boolean paramBoolean) {
		return getSessionFactory().openSession(paramBoolean);
	}

	@Override
	public SqlSession openSession(Connection paramConnection) {
		return getSessionFactory().openSession(paramConnection);
	}

	@Override
	public SqlSession openSession(TransactionIsolationLevel paramTransactionIsolationLevel) {
		return getSessionFactory().openSession(paramTransactionIsolationLevel);
	}

	@Override
	public SqlSession openSession(ExecutorType paramExecutorType) {
		return getSessionFactory().openSession(paramExecutorType);
	}

	@Override
	public SqlSession openSession(ExecutorType paramExecutorType, boolean paramBoolean) {
		return getSessionFactory().openSession(paramExecutorType, paramBoolean);
	}

	@Override
	public SqlSession openSession(ExecutorType paramExecutorType,
			TransactionIsolationLevel paramTransactionIsolationLevel) {
		return getSessionFactory().openSession(paramExecutorType, paramTransactionIsolationLevel);
	}

	@Override
	public SqlSession openSession(ExecutorType paramExecutorType, Connection paramConnection) {
		return getSessionFactory().openSession(paramExecutorType, paramConnection);
	}

	@Override
	public Configuration getConfiguration() {
		return getSessionFactory().getConfiguration();
	}
	@Override
	public void setCluster(String name) {
		// The thread's selection is created on first use. Switching to a different cluster resets
		// the partition to 0, while naming the cluster already active keeps the partition. A null
		// or empty name means the default cluster, and an unknown name throws.
		if (sqlSessionFactoryClusterProvider==null) return;
		ActiveCluster ac = currentCluster.get();
		if (ac==null) {
			ac = new ActiveCluster();
			ac.active = sqlSessionFactoryClusterProvider.getCluster(null);
			currentCluster.set(ac);
		}
		SqlSessionFactoryCluster cluster;
		SqlSessionFactoryCluster defaultCluster = sqlSessionFactoryClusterProvider.getCluster(null);
		if (name==null || name.isEmpty()) cluster = defaultCluster;
		else {
			cluster = sqlSessionFactoryClusterProvider.getCluster(name);
			if (cluster==null) throw new AssertionFailedException("cluster '"+name+"' not found");
		}
		if (ac.active!=cluster) {
			ac.active = cluster;
			ac.activePartition = 0;
		}
	}
	@Override
	public void setPartition(int partition) {
		// The partition is stored without checks and is only interpreted when a session is opened.
		if (sqlSessionFactoryClusterProvider==null) return;
		ActiveCluster ac = currentCluster.get();
		if (ac==null) {
			ac = new ActiveCluster();
			ac.active = sqlSessionFactoryClusterProvider.getCluster(null);
			currentCluster.set(ac);
		}
		ac.activePartition = partition;
	}
	
	@Override
	public int getPartitions() {
		// Reports the factory count of the thread's cluster, or of the default cluster when the
		// thread has selected none.
		if (sqlSessionFactoryClusterProvider==null) return 1;
		ActiveCluster ac = currentCluster.get();
		if (ac==null) return sqlSessionFactoryClusterProvider.getCluster(null).clusterFactories.length;
		return ac.active.clusterFactories.length;
	}
	
}
