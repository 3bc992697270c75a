/*
 * Writes a slice of an object array to the database as one MyBatis batch of updates, committed
 * once at the end and rolled back as a whole on failure. Each element goes through the statement
 * id set by setMapper or, when that is null, through updateBatchOne on the mapper interface loaded
 * by setMapperClass. setSqlSessionFactory must be called before any write.
 */
package com.belsanex.framework.mybatis;

import com.belsanex.AssertionFailedException;
import com.belsanex.util.IBatchWriter;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class MyBatisBatchUpdater implements IBatchWriter{
	private Class<? extends BatchUpdaterMapper<?>> mapperClass;
	private String mapper;
	private SqlSessionFactory sqlSessionFactroy;
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactroy){
		this.sqlSessionFactroy = sqlSessionFactroy;
	}
	
	
	@SuppressWarnings("unchecked")
	public void setMapperClass(String className) throws Exception {
		mapperClass = (Class<? extends BatchUpdaterMapper<?>>) Class.forName(className);
	}
	/**
	 * Only updates are supported here, so adding rows always throws.
	 */
	@Override
	public void addList(Object[] list, int from, int len) throws Exception {
		throw new AssertionFailedException();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void updateList(Object[] list, int from, int len) throws Exception {
		// A zero or negative length returns before any session is opened. Elements from index from
		// through from+len-1 are sent, e.g. from=10, len=3 sends list[10], list[11] and list[12].
		if (len<=0) return;
		SqlSession session = sqlSessionFactroy.openSession(ExecutorType.BATCH, false);
		try {
			if (mapper!=null) {
				int i=0;
				while (i<len){
					session.update(mapper, list[from+i]);
					i++;
				}
			}else {
				BatchUpdaterMapper<?> mapper = session.getMapper(mapperClass);
				int i=0;
				while (i<len) {
					((BatchUpdaterMapper) mapper).updateBatchOne(list[from+i]);
					i++;
				}
			}
			session.commit();
		} catch (Exception e) {
			e.printStackTrace();
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	public String getMapper() {
		return mapper;
	}

	public void setMapper(String mapper) {
		this.mapper = mapper;
	}
	
}
