/*
 * Singleton data access for UserMessage rows through the application's shared database, building
 * SQL where clauses from enum constant names, so the ioType and dataStatusType columns are
 * compared against texts such as OUT and SENT. List reads come back newest first by createdTime,
 * and single-row lookups take the first match or null. The table check runs only when getInstance
 * first creates the instance.
 */
package com.quaritix.dao;

import android.util.Log;

import com.quaritix.MainApp;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.entity.UserMessage;

import java.util.List;

public class UserMessageDao {

	private static UserMessageDao userMessageDao;

	public static UserMessageDao getInstance() {

		if (userMessageDao == null) {
			userMessageDao = new UserMessageDao();
			MainApp.getInstance().getDb().checkTableExist(UserMessage.class);
		}
		return userMessageDao;
	}

	/*
	 * 得到已发送的消息
	 */
	public List<UserMessage> getOutUserMessages() {
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class, "1=1 and ioType='" + IOType.OUT + "' order by createdTime desc ");
		return userMessages;
	}

	/*
	 * 得到收到的信息
	 */
	public List<UserMessage> getInUserMessages() {
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class, "1=1 and ioType='" + IOType.IN + "' order by createdTime desc ");
		return userMessages;
	}

	/*
	 * 存入数据库里数据
	 */
	public UserMessage saveUserMessage(UserMessage userMessage) {
		MainApp.getInstance().getDb().saveBindId(userMessage);
		return userMessage;

	}

	/*
	 * 删除某条信息
	 */
	public void deleteUserMessage(UserMessage userMessage) {
		MainApp.getInstance().getDb().delete(userMessage);
	}

	/*
	 * 全部删除
	 */
	public void deleteAll() {
		MainApp.getInstance().getDb().deleteAll(UserMessage.class);
	}

	/*
	 * 删除所有已收到的信息
	 */
	public void deleteAllInUserMessage() {
		// Removes only incoming rows, while deleteAll clears both directions.
		MainApp.getInstance().getDb().deleteByWhere(UserMessage.class, "1=1 and ioType='" + IOType.IN + "'");
	}

	/*
	 * 删除所有已发送的信息
	 */
	public void deleteAllOutUserMessage() {
		MainApp.getInstance().getDb().deleteByWhere(UserMessage.class, "1=1 and ioType='" + IOType.OUT + "'");
	}

	/*
	 * 根据最新的时间去查找发出的最新信息
	 */
	public UserMessage getUserMessageRecentSent() {
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class,

						" ioType='" + IOType.OUT + "' and dataStatusType='" + DataStatusType.SENT
								+ "'  order by createdTime desc ");
		if (userMessages != null && userMessages.size() != 0) {
			return userMessages.get(0);

		} else {
			return null;
		}
	}

	/*
	 * 根据MessageId去找这条信息
	 */
	public UserMessage getUserMessageByMsgId(int msgId) {
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class,
						"ioType='" + IOType.OUT + "' and dataStatusType='" + DataStatusType.SENT + "'" + " and msgId="
								+ msgId);
		Log.i("userMessages--->", userMessages.toString());
		if (userMessages != null && userMessages.size() != 0) {
			return userMessages.get(0);
		}
		return null;
	}

	/*
	 * 通过id去找信息
	 */
	public UserMessage getUserMessageById(long id) {
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class, " ioType='" + IOType.OUT + "'" + " and id=" + id);
		if (userMessages != null && userMessages.size() != 0) {
			return userMessages.get(0);
		}
		return null;
	}

	public void updateUserMessage(UserMessage userMessage) {
		MainApp.getInstance().getDb().update(userMessage);
	}

}
