/*
 * Stores a user's homework, its answer and its per-topic results in three local SQLite tables,
 * joined by a generated localHomeWorkId, with every write stamped with the current user id read
 * from PrefereStore. saveHomeworkInfo creates or refreshes the homework row by homeworkId and
 * user, writes the local id back into the entity, and then upserts the linked answer.
 * updateHomeworkCompleteInfo later refreshes class statistics, the answer and the topic rows for a
 * homework that already exists. The readers rebuild entities, view models or id lists, and the
 * commit methods rewrite state and answer columns. Public methods open and close the database
 * themselves, while private helpers run on the handle their caller passes in.
 */
package com.midero.uclass.homework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.midero.uclass.db.PrefereStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HomeworkDb extends SQLiteOpenHelper {
	/**
	 * Kept so each query can build a PrefereStore and read the current user id at call time rather
	 * than once.
	 */
	private Context								mContext;
	public static String						DATABASE_NAME			= "UclassHomework.db";
	/**
	 * Passed to SQLiteOpenHelper, which compares it with the version stored in the database file
	 * to decide whether onCreate or onUpgrade runs.
	 */
	public static int							DATABASE_VERSION		= 2;

	public static String						TABLE_HOMEWORK			= "homework";
	public static String						TABLE_HOMEWORK_ANSWER	= "homework_answer";
	public static String						TABLE_HOMEWORK_TOPIC	= "homework_topic";

	public HomeworkDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Runs only when the database file is first created. The three tables share the text column
	 * localHomeWorkId as their link, with no foreign key, and each primary key is a 32-character
	 * UUID the code generates itself. New homework rows start at state 4 and new answer rows at
	 * commitState 0 unless a write says otherwise.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// homework
		String sql = "CREATE TABLE homework (localHomeWorkId VARCHAR(255) PRIMARY KEY, homeworkId TEXT, subjectId TEXT, subjectName TEXT, homeworkTitle TEXT, "
				+ "content TEXT, topicsCount INTEGER, createTime TEXT, publishTime TEXT, deadLine TEXT,"
				+ " state INTEGER default 4, " + "teacherId TEXT, teacherName TEXT, "
				+ "classId TEXT, className TEXT, classMemberCount INTEGER, classCorrectRate TEXT, "
				+ "unfinishedMemCount INTEGER, unfinishedName TEXT, finishedMemCount INTEGER, finishedName TEXT, "
				+ "a_count INTEGER, b_count INTEGER, c_count INTEGER, d_count INTEGER, entityPath TEXT, jsonPath TEXT, userID TEXT)";
		db.execSQL(sql);
		// homework_answer
		sql = "CREATE TABLE homework_answer (answerId VARCHAR(255) PRIMARY KEY, completeId TEXT, localHomeWorkId TEXT, "
				+ "distributeId TEXT, studentId TEXT, studentName TEXT, usedTime TEXT, "
				+ "answerContent TEXT, completeState INTEGER, errorCount INTEGER, correctCount INTEGER, "
				+ "correctRate INTEGER , objErrorCount INTEGER, subjErrorCount INTEGER, "
				+ "startLevel INTEGER, userId TEXT, topicIds TEXT, topicResult TEXT, commitState INTEGER default 0)";
		// The code treats this as one answer row per homework, since lookups and updates select by
		// localHomeWorkId alone.
		db.execSQL(sql);
		// homework_topic
		sql = "CREATE TABLE homework_topic (localTopicId VARCHAR(255) PRIMARY KEY, localHomeWorkId TEXT, topicId TEXT, "
				+ "topicTitle TEXT, correctCount INTEGER, answerCount INTEGER, correctRate INTEGER TEXT,userId TEXT)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


	/**
	 * A homework is new when no row matches its homeworkId for the current user; it then gets a
	 * fresh local id and is inserted, otherwise the existing row is overwritten. Either way
	 * hmEntity.localHomeworkId is set on return. An answer is saved only when it has a non-empty
	 * distributeId, and it is written on the same handle before the database is closed.
	 */
	public void saveHomeworkInfo(HomeworkEntity hmEntity) {
		SQLiteDatabase db = this.getReadableDatabase();
		HomeworkEntity oldHomework = getOldHomeworkEntity(hmEntity, db);
		HomeworkAnswerEntity answerEntity = hmEntity.homeAnswer;
		boolean hasAnswer = false;
		if (answerEntity != null && !TextUtils.isEmpty(answerEntity.distributeId)) {
			hasAnswer = true;
		}

		ContentValues values = new ContentValues();
		values.put("homeworkId", hmEntity.homeworkId);
		values.put("subjectId", hmEntity.subjectId);
		values.put("subjectName", hmEntity.subjectName);
		values.put("homeworkTitle", hmEntity.homeworkTitle);
		values.put("content", hmEntity.content);
		values.put("topicsCount", hmEntity.topicCount);
		values.put("createTime", hmEntity.createdTime);
		values.put("publishTime", hmEntity.publishTime);
		values.put("deadLine", hmEntity.deadLine);
		values.put("teacherId", hmEntity.teacherId);
		values.put("teacherName", hmEntity.teacherName);
		values.put("classId", hmEntity.classId);
		values.put("className", hmEntity.className);
		values.put("classMemberCount", hmEntity.classMemberCount);
		values.put("classCorrectRate", hmEntity.classCorrectRate);
		values.put("unfinishedMemCount", hmEntity.unfinishedNumber);
		values.put("unfinishedName", hmEntity.unfinishedName);
		values.put("finishedMemCount", hmEntity.finishedNumber);
		values.put("finishedName", hmEntity.finishedName);
		values.put("a_count", hmEntity.excellentNumber);
		values.put("b_count", hmEntity.goodNumber);
		values.put("c_count", hmEntity.midNumber);
		values.put("d_count", hmEntity.worstNumber);
		values.put("entityPath", hmEntity.localHomeworkFilePath);
		values.put("userId", new PrefereStore(mContext).getUserId());
		values.put("jsonPath", hmEntity.jsonPath);
		// On insert no state is put, so the column default 4 applies even if the answer already
		// carries a completeId.
		if (oldHomework == null) {
			hmEntity.localHomeworkId = UUID.randomUUID().toString().replace("-", "");
			values.put("localHomeWorkId", hmEntity.localHomeworkId);
			db.insert(TABLE_HOMEWORK, null, values);
		} else {
			// State moves from 4 to 5 only here, and only for an answer with both distributeId and
			// completeId. Old state 4 with completeId "x" becomes 5, while old state 5, or any
			// answer without completeId, leaves state untouched because it is not in values.
			if (oldHomework.homeworkState == 4 && hasAnswer && !TextUtils.isEmpty(hmEntity.homeAnswer.completeId)) {
				values.put("state", 5);
			}
			// Written back to the caller's entity so that the answer below, and later calls that
			// take this entity, link to the same local id.
			hmEntity.localHomeworkId = oldHomework.localHomeworkId;
			values.put("localHomeWorkId", oldHomework.localHomeworkId);
			db.update(TABLE_HOMEWORK, values, "localHomeWorkId = ?", new String[] { oldHomework.localHomeworkId });
		}

		if (hasAnswer) {
			// The answer row is keyed by this local id, so it must be copied before
			// saveAnswerResult looks up an existing answer.
			hmEntity.homeAnswer.localHomeworkId = hmEntity.localHomeworkId;
			saveAnswerResult(hmEntity.homeAnswer, db);
		}
		db.close();
	}

	/**
	 * Matches on homeworkId and the current user, and fills only the local id, both file paths and
	 * state. If several rows match, the loop keeps the last one. Returns null when nothing
	 * matches.
	 */
	private HomeworkEntity getOldHomeworkEntity(HomeworkEntity hmEntity, SQLiteDatabase db) {
		String querySql = "SELECT * FROM homework WHERE homeworkId = ?and userId = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { hmEntity.homeworkId, new PrefereStore(mContext).getUserId() });
		HomeworkEntity oldHomework = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				oldHomework = new HomeworkEntity();
				oldHomework.localHomeworkId = cursor.getString(cursor.getColumnIndex("localHomeWorkId"));
				oldHomework.jsonPath = cursor.getString(cursor.getColumnIndex("jsonPath"));
				oldHomework.localHomeworkFilePath = cursor.getString(cursor.getColumnIndex("entityPath"));
				oldHomework.homeworkState = cursor.getInt(cursor.getColumnIndex("state"));
			}
			cursor.close();
		}
		return oldHomework;

	}

	/**
	 * Opens its own handle and closes it, so callers must not keep a database obtained from this
	 * helper.
	 */
	public HomeworkEntity getOldHomeworkEntity(HomeworkEntity hmEntity) {
		SQLiteDatabase db = getWritableDatabase();
		HomeworkEntity oldHm = getOldHomeworkEntity(hmEntity, db);
		db.close();
		return oldHm;
	}

	/**
	 * Upserts the answer by localHomeworkId, which must already be set. A null entity is ignored.
	 * The caller owns db and closes it.
	 */
	public void saveAnswerResult(HomeworkAnswerEntity answerEntity, SQLiteDatabase db) {
		if (answerEntity != null) {
			HomeworkAnswerEntity oldAnswer = getAnswerByLocalHomeworkId(answerEntity.localHomeworkId, db);

			ContentValues values = new ContentValues();
			values.put("localHomeWorkId", answerEntity.localHomeworkId);
			values.put("distributeId", answerEntity.distributeId);
			values.put("studentId", answerEntity.studentsId);
			values.put("studentName", answerEntity.studentsName);
			values.put("usedTime", answerEntity.usedTime);

			// An empty answerContent is left out, so an update keeps whatever content was stored
			// earlier instead of clearing it.
			if (!TextUtils.isEmpty(answerEntity.answerContent)) {
				values.put("answerContent", answerEntity.answerContent);
			}
			values.put("completeState", answerEntity.completeState);
			values.put("userId", new PrefereStore(mContext).getUserId());
			// Scores are written only once a completeId exists, and commitState then becomes 1. An
			// answer inserted without one keeps commitState 0 and is later listed by
			// getAllUnCommitHomeworkAnswer.
			if (!TextUtils.isEmpty(answerEntity.completeId)) {
				values.put("completeId", answerEntity.completeId);
				values.put("errorCount", answerEntity.errorCount);
				values.put("correctCount", answerEntity.correctCount);
				values.put("correctRate", answerEntity.correctRate);
				values.put("objErrorCount", answerEntity.objectiveErrorCount);
				values.put("subjErrorCount", answerEntity.subjectiveErrorCount);
				values.put("startLevel", answerEntity.starLevel);
				values.put("commitState", 1);
			}

			// The update selects by localHomeWorkId, so it rewrites every answer row of that
			// homework.
			if (oldAnswer != null) {
				db.update(TABLE_HOMEWORK_ANSWER, values, "localHomeWorkId = ?", new String[] { oldAnswer.localHomeworkId });
			} else {
				values.put("answerId", UUID.randomUUID().toString().replace("-", ""));
				db.insert(TABLE_HOMEWORK_ANSWER, null, values);
			}
		}
	}

	/**
	 * Refreshes counts, dates and class statistics for a homework already stored for the current
	 * user, matched by homeworkId. Title, subject, teacher and file paths are not in values, so
	 * they keep their stored values. When no row matches, nothing is written. The answer is only
	 * updated and never inserted, and topics are upserted.
	 */
	public void updateHomeworkCompleteInfo(HomeworkEntity hmEntity) {
		if (hmEntity != null) {
			ContentValues values = new ContentValues();
			values.put("homeworkId", hmEntity.homeworkId);
			values.put("topicsCount", hmEntity.topicCount);
			values.put("createTime", hmEntity.createdTime);
			values.put("publishTime", hmEntity.publishTime);
			values.put("deadLine", hmEntity.deadLine);
			values.put("classMemberCount", hmEntity.classMemberCount);
			values.put("classCorrectRate", hmEntity.classCorrectRate);
			values.put("unfinishedMemCount", hmEntity.unfinishedNumber);
			values.put("unfinishedName", hmEntity.unfinishedName);
			values.put("finishedMemCount", hmEntity.finishedNumber);
			values.put("finishedName", hmEntity.finishedName);
			values.put("a_count", hmEntity.excellentNumber);
			values.put("b_count", hmEntity.goodNumber);
			values.put("c_count", hmEntity.midNumber);
			values.put("d_count", hmEntity.worstNumber);
			// Unlike saveHomeworkInfo, state is set to 5 whenever the answer has a completeId,
			// whatever the stored state was.
			if (hmEntity.homeAnswer != null && !TextUtils.isEmpty(hmEntity.homeAnswer.completeId)) {
				values.put("state", 5);
			}
			SQLiteDatabase db = this.getWritableDatabase();
			HomeworkEntity oldHm = getOldHomeworkEntity(hmEntity, db);
			if (oldHm != null && oldHm.localHomeworkId != null) {
				// Copied back so updateAnswerValues and saveTopics link their rows to the stored
				// homework.
				hmEntity.localHomeworkId = oldHm.localHomeworkId;
				db.update(TABLE_HOMEWORK, values, "localHomeWorkId = ?", new String[] { hmEntity.localHomeworkId });
				updateAnswerValues(hmEntity, db);
				if (!TextUtils.isEmpty(hmEntity.localHomeworkId)) {
					saveTopics(hmEntity, db);
				}
				db.close();
			}
		}
	}

	/**
	 * Each topic is matched on local homework id, topicId and current user. A match is updated in
	 * place, and any other topic gets a new row with a generated localTopicId, so calling this
	 * twice with the same list does not duplicate rows.
	 */
	private void saveTopics(HomeworkEntity hmEntity, SQLiteDatabase db) {
		if (hmEntity.topicList != null) {
			for (HomeworkTopicEntity topic : hmEntity.topicList) {
				ContentValues values = new ContentValues();
				values.put("localHomeWorkId", hmEntity.localHomeworkId);
				values.put("topicId", topic.topicId);
				values.put("topicTitle", topic.topicTitle);
				values.put("correctCount", topic.correctCount);
				values.put("answerCount", topic.answerCount);
				values.put("correctRate", topic.correctRate);
				values.put("userId", new PrefereStore(mContext).getUserId());
				HomeworkTopicEntity oldTopic = getOldTopic(hmEntity, db, topic.topicId);
				if (oldTopic == null) {
					values.put("localTopicId", UUID.randomUUID().toString().replace("-", ""));
					db.insert(TABLE_HOMEWORK_TOPIC, null, values);
				} else {
					db.update(TABLE_HOMEWORK_TOPIC, values, "localTopicId = ?", new String[] { oldTopic.localTopicId });
				}
			}
		}

	}

	/**
	 * Returns only localTopicId, from the last matching row, or null when none matches.
	 */
	private HomeworkTopicEntity getOldTopic(HomeworkEntity hmEntity, SQLiteDatabase db, String topicId) {
		String querySql = "SELECT * FROM homework_topic WHERE localHomeWorkId = ? and topicId = ? and userId = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { hmEntity.localHomeworkId, topicId, new PrefereStore(mContext).getUserId() });
		HomeworkTopicEntity oldTopic = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				oldTopic = new HomeworkTopicEntity();
				oldTopic.localTopicId = cursor.getString(cursor.getColumnIndex("localTopicId"));
			}
			cursor.close();
		}
		return oldTopic;

	}

	/**
	 * Does nothing unless the answer has a non-empty completeId. Otherwise it overwrites the
	 * answer row of this homework, and if no row exists the update affects zero rows, because no
	 * insert follows.
	 */
	private void updateAnswerValues(HomeworkEntity hmEntity, SQLiteDatabase db) {
		if (hmEntity.homeAnswer == null || TextUtils.isEmpty(hmEntity.homeAnswer.completeId)) {

		} else {
			HomeworkAnswerEntity answer = hmEntity.homeAnswer;

			ContentValues values = new ContentValues();
			values.put("studentId", answer.studentsId);
			values.put("studentName", answer.studentsName);
			values.put("usedTime", answer.usedTime);
			values.put("completeState", answer.completeState);
			values.put("userId", answer.studentsId);
			if (!TextUtils.isEmpty(answer.completeId)) {
				values.put("completeId", answer.completeId);
				values.put("errorCount", answer.errorCount);
				values.put("correctCount", answer.correctCount);
				values.put("correctRate", answer.correctRate);
				values.put("objErrorCount", answer.objectiveErrorCount);
				values.put("subjErrorCount", answer.subjectiveErrorCount);
				values.put("answerContent", answer.answerContent);
				values.put("startLevel", answer.starLevel);
				values.put("commitState", 1);
			}
			db.update(TABLE_HOMEWORK_ANSWER, values, "localHomeWorkId = ?", new String[] { hmEntity.localHomeworkId });
		}
	}

	/**
	 * The state is passed as the string "4". SQLite converts it to a number for comparison with
	 * the INTEGER column, so the query only finds homework still at the default state for the
	 * current user.
	 */
	public List<String> getNewHomeworkList() {
		String querySql = "SELECT * FROM homework WHERE state = ? and userId = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		List<String> idList = new ArrayList<String>();
		Cursor cursor = db.rawQuery(querySql, new String[] { "4", new PrefereStore(mContext).getUserId() });
		Log.i("homework", new PrefereStore(mContext).getUserId() + "------" + cursor.toString());
		if (cursor != null) {
			Log.i("homework", cursor.getCount() + "");
			while (cursor.moveToNext()) {
				String localHomeWorkId = cursor.getString(cursor.getColumnIndex("localHomeWorkId"));
				idList.add(localHomeWorkId);
				Log.i("homework", localHomeWorkId);
			}
			cursor.close();
		}
		db.close();
		return idList;
	}

	/**
	 * Collects each subject id once, in the order first met. List.contains costs a linear scan per
	 * row, which is fine for small result sets.
	 */
	public List<String> getAllUnopenedHomeworkSubjectId() {
		String querySql = "SELECT * FROM homework WHERE state = ? and userId = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		List<String> subjectList = new ArrayList<String>();
		Cursor cursor = db.rawQuery(querySql, new String[] { "4", new PrefereStore(mContext).getUserId() });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
				if (!subjectList.contains(subjectId)) {
					subjectList.add(subjectId);
				}
			}
			cursor.close();
		}
		db.close();
		return subjectList;
	}

	/**
	 * Returns every homework of the subject for the current user, whatever its state. The
	 * completion flag shown in the list is derived from state rather than filtered by it.
	 */
	public List<HomeworkViewModel> getAllUnOpenedHomeworkBySubjectId(String subjectId) {
		String querySql = "SELECT * FROM homework WHERE subjectId = ? and userId = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(querySql, new String[] { subjectId, new PrefereStore(mContext).getUserId() });
		List<HomeworkViewModel> list = new ArrayList<HomeworkViewModel>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HomeworkViewModel hmViewModel = new HomeworkViewModel();
				hmViewModel.localHomeworkId = cursor.getString(cursor.getColumnIndex("localHomeWorkId"));
				hmViewModel.publishTime = cursor.getString(cursor.getColumnIndex("publishTime"));
				hmViewModel.title = cursor.getString(cursor.getColumnIndex("homeworkTitle"));
				hmViewModel.subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
				hmViewModel.subjectName = cursor.getString(cursor.getColumnIndex("subjectName"));
				int status = cursor.getInt(cursor.getColumnIndex("state"));

				// Runs a second query on the same open handle while the outer cursor is still
				// being read, so db must stay open until the loop ends.
				HomeworkAnswerEntity answer = getAnswerByLocalHomeworkId(hmViewModel.localHomeworkId, db);
				// State 5 becomes completeState 1 and every other state becomes 0; for example,
				// the default 4 shows as 0.
				if (status == 5) {
					hmViewModel.completeState = 1;
				} else {
					hmViewModel.completeState = 0;
				}
				if (answer != null) {
					hmViewModel.errorCount = answer.errorCount;
				}
				list.add(hmViewModel);
			}
			cursor.close();
		}
		db.close();
		return list;
	}

	/**
	 * Selects by local id only, with no user filter, and if several rows match the last one read
	 * wins. Returns null when there is no answer. The caller owns db.
	 */
	public HomeworkAnswerEntity getAnswerByLocalHomeworkId(String localHomeworkId, SQLiteDatabase db) {
		String querySql = "SELECT * FROM homework_answer WHERE localHomeWorkId = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { localHomeworkId });
		HomeworkAnswerEntity answer = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				answer = new HomeworkAnswerEntity();
				answer.localHomeworkId = cursor.getString(cursor.getColumnIndex("localHomeWorkId"));
				answer.completeId = cursor.getString(cursor.getColumnIndex("completeId"));
				answer.errorCount = cursor.getInt(cursor.getColumnIndex("errorCount"));
				answer.correctCount = cursor.getInt(cursor.getColumnIndex("correctCount"));
				answer.starLevel = cursor.getInt(cursor.getColumnIndex("startLevel"));
				answer.correctRate = cursor.getInt(cursor.getColumnIndex("correctRate"));
				answer.answerContent = cursor.getString(cursor.getColumnIndex("answerContent"));
				answer.distributeId = cursor.getString(cursor.getColumnIndex("distributeId"));
				answer.studentsId = cursor.getString(cursor.getColumnIndex("studentId"));
				answer.studentsName = cursor.getString(cursor.getColumnIndex("studentName"));
				answer.usedTime = cursor.getString(cursor.getColumnIndex("usedTime"));
				answer.topicIds = cursor.getString(cursor.getColumnIndex("topicIds"));
				answer.topicResult = cursor.getString(cursor.getColumnIndex("topicResult"));
				answer.commitState = cursor.getInt(cursor.getColumnIndex("commitState"));
			}
			cursor.close();
		}
		return answer;
	}

	/**
	 * An empty id yields null, but an id with no matching row yields an empty HomeworkEntity
	 * rather than null, so callers should check a field such as localHomeworkId. The answer and
	 * topics are loaded on the same handle before it is closed.
	 */
	public HomeworkEntity getHomeworkEntity(String localHomeworkId) {
		HomeworkEntity hmEn = new HomeworkEntity();
		if (TextUtils.isEmpty(localHomeworkId)) {
			hmEn = null;
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			String querySql = "SELECT * FROM homework WHERE localHomeWorkId = ?";
			Cursor cursor = db.rawQuery(querySql, new String[] { localHomeworkId });

			if (cursor != null) {
				while (cursor.moveToNext()) {
					hmEn.localHomeworkId = cursor.getString(cursor.getColumnIndex("localHomeWorkId"));
					hmEn.homeworkId = cursor.getString(cursor.getColumnIndex("homeworkId"));
					hmEn.teacherId = cursor.getString(cursor.getColumnIndex("teacherId"));
					hmEn.teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
					hmEn.homeworkTitle = cursor.getString(cursor.getColumnIndex("homeworkTitle"));
					hmEn.content = cursor.getString(cursor.getColumnIndex("content"));
					hmEn.subjectId = cursor.getString(cursor.getColumnIndex("subjectId"));
					hmEn.subjectName = cursor.getString(cursor.getColumnIndex("subjectName"));
					hmEn.deadLine = cursor.getString(cursor.getColumnIndex("deadLine"));
					hmEn.publishTime = cursor.getString(cursor.getColumnIndex("publishTime"));
					hmEn.classId = cursor.getString(cursor.getColumnIndex("classId"));
					hmEn.className = cursor.getString(cursor.getColumnIndex("className"));
					hmEn.classCorrectRate = cursor.getString(cursor.getColumnIndex("classCorrectRate"));
					hmEn.jsonPath = cursor.getString(cursor.getColumnIndex("jsonPath"));
					hmEn.localHomeworkFilePath = cursor.getString(cursor.getColumnIndex("entityPath"));
					hmEn.homeworkState = cursor.getInt(cursor.getColumnIndex("state"));

					hmEn.homeAnswer = getAnswerByLocalHomeworkId(localHomeworkId, db);
					hmEn.topicList = getHomeworkTopicList(localHomeworkId, db);
				}
				cursor.close();
			}
			db.close();
		}

		return hmEn;
	}

	/**
	 * Fills only topicId and correctRate. Titles and counts stay unset, and correctRate is read as
	 * a string.
	 */
	private List<HomeworkTopicEntity> getHomeworkTopicList(String localHomeworkId, SQLiteDatabase db) {
		String querySql = "SELECT * FROM homework_topic WHERE localHomeWorkId = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { localHomeworkId });
		List<HomeworkTopicEntity> topicList = new ArrayList<HomeworkTopicEntity>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HomeworkTopicEntity topic = new HomeworkTopicEntity();
				topic.topicId = cursor.getString(cursor.getColumnIndex("topicId"));
				topic.correctRate = cursor.getString(cursor.getColumnIndex("correctRate"));
				topicList.add(topic);
			}
			cursor.close();
		}
		return topicList;
	}

	/**
	 * Writes state first and then the answer columns, with no surrounding transaction, so
	 * hmEntity.homeAnswer must be non-null. If it is null, the state update is already stored when
	 * the dereference throws, and the database stays open. Every answer column here is
	 * overwritten, including with null values.
	 */
	public void saveHomeworkCommitResult(HomeworkEntity hmEntity) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues hmEnValue = new ContentValues();
		hmEnValue.put("state", hmEntity.homeworkState);
		db.update(TABLE_HOMEWORK, hmEnValue, "localHomeWorkId = ?", new String[] { hmEntity.localHomeworkId });

		ContentValues answerValue = new ContentValues();
		answerValue.put("topicIds", hmEntity.homeAnswer.topicIds);
		answerValue.put("topicResult", hmEntity.homeAnswer.topicResult);
		answerValue.put("commitState", hmEntity.homeAnswer.commitState);
		answerValue.put("errorCount", hmEntity.homeAnswer.errorCount);
		answerValue.put("answerContent", hmEntity.homeAnswer.answerContent);
		answerValue.put("correctCount", hmEntity.homeAnswer.correctCount);
		answerValue.put("correctRate", hmEntity.homeAnswer.correctRate);
		answerValue.put("startLevel", hmEntity.homeAnswer.starLevel);
		answerValue.put("objErrorCount", hmEntity.homeAnswer.objectiveErrorCount);
		answerValue.put("subjErrorCount", hmEntity.homeAnswer.subjectiveErrorCount);
		answerValue.put("completeId", hmEntity.homeAnswer.completeId);
		db.update(TABLE_HOMEWORK_ANSWER, answerValue, "localHomeWorkId = ?", new String[] { hmEntity.localHomeworkId });

		db.close();
	}

	/**
	 * Rewrites only commitState and completeId of the homework's answer row, so a caller can mark
	 * an answer as sent without touching its scores. Requires a non-null homeAnswer.
	 */
	public void updateHomeworkAnswer(HomeworkEntity hmEntity) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues answerValue = new ContentValues();
		answerValue.put("commitState", hmEntity.homeAnswer.commitState);
		answerValue.put("completeId", hmEntity.homeAnswer.completeId);
		db.update(TABLE_HOMEWORK_ANSWER, answerValue, "localHomeWorkId = ?", new String[] { hmEntity.localHomeworkId });

		db.close();
	}

	/**
	 * Lists local homework ids whose answer for the current user still has commitState 0. These
	 * are answers saved or inserted without a completeId, or reset to 0 through the commit
	 * methods.
	 */
	public List<String> getAllUnCommitHomeworkAnswer() {
		List<String> localIdList = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		String querySql = "SELECT * FROM homework_answer WHERE userId = ? and commitState = ?";
		Cursor cursor = db.rawQuery(querySql, new String[] { new PrefereStore(mContext).getUserId(), "0" });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String localHomeworkId = cursor.getString(cursor.getColumnIndex("localHomeWorkId"));
				localIdList.add(localHomeworkId);
			}
			cursor.close();
		}
		db.close();
		return localIdList;
	}
}
