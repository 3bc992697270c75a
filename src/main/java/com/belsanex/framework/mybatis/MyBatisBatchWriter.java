/*
 * Writes slices of an object array to the database as MyBatis batches, addList inserting and
 * updateList updating. Each call runs in its own batch session, which is committed once after all
 * elements and rolled back on any exception. Each operation uses its configured statement id
 * (insertMapper or updateMapper) when present. Otherwise the mapper interface named through
 * setMapperClass handles each element, so one of the two must be set before writing.
 */
package com.belsanex.framework.mybatis;

import com.belsanex.util.IBatchWriter;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class MyBatisBatchWriter implements IBatchWriter{
	private Class<? extends BatchWriterMapper<?>> mapperClass;
	private String insertMapper;
	private String updateMapper;
	private SqlSessionFactory sqlSessionFactroy;
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactroy){
		this.sqlSessionFactroy = sqlSessionFactroy;
	}
	
	
	@SuppressWarnings("unchecked")
	public void setMapperClass(String className) throws Exception {
		mapperClass = (Class<? extends BatchWriterMapper<?>>) Class.forName(className);
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void addList(Object[] list, int from, int len) throws Exception {
		if (len<=0) return;
		// Auto-commit is off, so the whole batch forms one transaction. The commit sends the
		// queued statements, and the session is closed in finally whether or not it succeeded.
		SqlSession session = sqlSessionFactroy.openSession(ExecutorType.BATCH, false);
		try {
			if (insertMapper!=null) {
				int i=0;
				while (i<len){
					session.insert(insertMapper, list[from+i]);
					i++;
				}
			}else {
				BatchWriterMapper<?> mapper = session.getMapper(mapperClass);
				int i=0;
				while (i<len) {
					((BatchWriterMapper) mapper).insertBatchOne(list[from+i]);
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

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void updateList(Object[] list, int from, int len) throws Exception {
		// Same flow as addList, but each element is updated instead of inserted.
		if (len<=0) return;
		SqlSession session = sqlSessionFactroy.openSession(ExecutorType.BATCH, false);
		try {
			if (updateMapper!=null) {
				int i=0;
				while (i<len){
					session.update(updateMapper, list[from+i]);
					i++;
				}
			}else {
				BatchWriterMapper<?> mapper = session.getMapper(mapperClass);
				int i=0;
				while (i<len) {
					((BatchWriterMapper) mapper).updateBatchOne(list[from+i]);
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

	public String getUpdateMapper() {
		return updateMapper;
	}

	public void setUpdateMapper(String updateMapper) {
		this.updateMapper = updateMapper;
	}

	public String getInsertMapper() {
		return insertMapper;
	}

	public void setInsertMapper(String insertMapper) {
		this.insertMapper = insertMapper;
	}
	
}
