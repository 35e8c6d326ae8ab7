/*
 * Checks UserMessageDao's queries over four stored messages: three outgoing with different
 * statuses and times, and one incoming that shares a msgId with an outgoing one. Enum fields and
 * numbers must come back intact, and ids must be assigned on save. The lookups by id and msgId see
 * only outgoing SENT messages. An update, single deletes and bulk deletes are checked in that
 * order, so each step depends on the state the one before left.
 */
package com.quaritix.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.entity.UserMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The DAO's where-clauses on the FinalDb replacement: enums by name, order, ids, updates, deletes. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageDaoTest {

	/**
	 * Returns the stored message from the DAO, which carries the id assigned on save.
	 */
	private static UserMessage save(IOType io, DataStatusType status, int msgId, String time, String content) {
		UserMessage m = new UserMessage();
		m.setIoType(io);
		m.setMsgType(MsgType.MSG_SAFE);
		m.setDataStatusType(status);
		m.setMsgId(msgId);
		m.setCreatedTime(time);
		m.setContent(content);
		m.setLatitude(39.9);
		m.setSpeed(1.5f);
		return UserMessageDao.getInstance().saveUserMessage(m);
	}

	@Test
	public void queries() {
		UserMessageDao dao = UserMessageDao.getInstance();
		UserMessage oldSent = save(IOType.OUT, DataStatusType.SENT, 1, "2024-05-01 10:00:00", "a");
		// The apostrophe checks that the content comes back whole through storage.
		UserMessage newSent = save(IOType.OUT, DataStatusType.SENT, 2, "2024-05-01 12:00:00", "it's");
		UserMessage done = save(IOType.OUT, DataStatusType.SUCCESS, 3, "2024-05-01 11:00:00", "c");
		UserMessage in = save(IOType.IN, DataStatusType.SUCCESS, 2, "2024-05-01 13:00:00", "d");
		assertNotEquals(0, oldSent.getId());
		assertNotEquals(oldSent.getId(), newSent.getId());

		List<UserMessage> out = dao.getOutUserMessages();
		assertEquals(3, out.size());
		// Outgoing messages come newest first by created time: 12:00, then 11:00, then 10:00.
		assertEquals("it's", out.get(0).getContent());
		assertEquals(done.getId(), out.get(1).getId());
		// The status enum survives the save and the reload.
		assertEquals(DataStatusType.SUCCESS, out.get(1).getDataStatusType());
		UserMessage read = dao.getInUserMessages().get(0);
		assertEquals(IOType.IN, read.getIoType());
		assertEquals(MsgType.MSG_SAFE, read.getMsgType());
		assertEquals(39.9, read.getLatitude(), 0);
		assertEquals(1.5f, read.getSpeed(), 0);

		assertEquals(newSent.getId(), dao.getUserMessageRecentSent().getId());
		// The incoming message also has msgId 2, but the lookup returns only the outgoing SENT
		// one.
		assertEquals(newSent.getId(), dao.getUserMessageByMsgId(2).getId()); // not the incoming msgId 2
		// msgId 3 belongs to a SUCCESS message, so it is not found.
		assertNull(dao.getUserMessageByMsgId(3)); // no longer SENT
		assertEquals(done.getId(), dao.getUserMessageById(done.getId()).getId());
		// The id lookup finds nothing for the incoming message, so it covers outgoing messages
		// only.
		assertNull(dao.getUserMessageById(in.getId()));

		newSent.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
		dao.updateUserMessage(newSent);
		// Once the newest SENT message times out, the most recent SENT one is the 10:00 message.
		assertEquals(oldSent.getId(), dao.getUserMessageRecentSent().getId());
		assertEquals(DataStatusType.FAIL_TIMEOUT, dao.getOutUserMessages().get(0).getDataStatusType());

		dao.deleteAllInUserMessage();
		assertEquals(0, dao.getInUserMessages().size());
		dao.deleteUserMessage(oldSent);
		// Three outgoing messages minus the deleted one leaves 2.
		assertEquals(2, dao.getOutUserMessages().size());
		dao.deleteAllOutUserMessage();
		assertEquals(0, dao.getOutUserMessages().size());
	}
}
