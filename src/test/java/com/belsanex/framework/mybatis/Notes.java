package com.belsanex.framework.mybatis;

import com.belsanex.framework.tx.annotation.Tx;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * A DAO on the proxy session: inside @Tx every call runs on the transaction's session, which the
 * manager closes.
 */
public class Notes {
	private SqlSession session;

	public void setSession(SqlSession session) {
		this.session = session;
	}

	@Tx(readOnly = true)
	public List<Integer> ids() {
		return session.getMapper(NoteMapper.class).ids();
	}

	@Tx
	public void add(int id, String text, boolean fail) {
		session.getMapper(NoteMapper.class).insertBatchOne(new Note(id, text));
		if (fail)
			throw new IllegalStateException("fail");
	}

	@Tx(cluster = "notes", partition = 1)
	public void addToSecond(int id, String text) {
		session.getMapper(NoteMapper.class).insertBatchOne(new Note(id, text));
	}

	@Tx(cluster = "notes", partition = 1)
	public List<Integer> idsOfSecond() {
		return ids();
	}
}
