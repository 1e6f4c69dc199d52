/*
 * Stores Task objects as rows of the task table and reads them back, converting with
 * getContentValues on the way in and Task.fromCursor on the way out. Most reads and writes go
 * through the inherited query, insert, update and delete methods against
 * DataProvider.TASKS_CONTENT_URI. deleteAll instead opens the database directly under
 * DataProvider.DBLock. The list queries mix SQL selections with Java checks to sort items into
 * today, future and past views. Dates are stored as text in the fixed-width pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z', so the text comparisons in the selections follow time order when
 * stored values share that pattern.
 */
package com.lanvaza.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanvaza.client.model.Task;
import com.lanvaza.data.util.Column;
import com.lanvaza.data.util.SQLiteTable;
import com.lanvaza.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskDataHelper extends BaseDataHelper {

    public TaskDataHelper(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return DataProvider.TASKS_CONTENT_URI;
    }

    /**
     * Flattens a task into column values: null boxed fields become SQL NULL, and flags go in as
     * booleans that fromCursor reads back as numbers above zero. As a side effect, a non-empty
     * recurrence list overwrites task.rrule.
     */
    private ContentValues getContentValues(Task task) {
        ContentValues value = new ContentValues();
        value.put(TaskDBInfo.ID, task._id);
        value.put(TaskDBInfo.START_ON_TODAY, task.startOnToday);
        value.put(TaskDBInfo.UPDATED, task.updated);
        value.put(TaskDBInfo.CREATED, task.created);
        value.put(TaskDBInfo.ISDELETED, task.isDeleted);
        value.put(TaskDBInfo.ISDONE, task.isDone);
        value.put(TaskDBInfo.SOURCE, task.source);
        value.put(TaskDBInfo.PRIORITY, task.priority);
        value.put(TaskDBInfo.DUEDATE, task.dueDate);
        value.put(TaskDBInfo.CONTENT, task.content);
        // A null project or tasklist object stores NULL instead of failing.
        value.put(TaskDBInfo.PROJECT, (task.project != null) ? task.project.name : null);
        value.put(TaskDBInfo.TASKLIST, (task.tasklist != null) ? task.tasklist.title : null);

        value.put(TaskDBInfo.TYPE, task.type);
        value.put(TaskDBInfo.STARTDATE, task.startDate);
        value.put(TaskDBInfo.ENDDATE, task.endDate);
        value.put(TaskDBInfo.LOCATION, task.location);
        value.put(TaskDBInfo.READDATE, task.readDate);
        value.put(TaskDBInfo.ISREAD, task.isRead);

        value.put(TaskDBInfo.URL, task.url);
        value.put(TaskDBInfo.TITLE, task.title);
        value.put(TaskDBInfo.DOMAIN, task.domain);
        value.put(TaskDBInfo.ACCOMPLISHED, task.accomplished);
        value.put(TaskDBInfo.IMAGE, task.image);
        value.put(TaskDBInfo.ARCHIVEDAT, task.archivedAt);
        value.put(TaskDBInfo.SYNC_STATUS, task.syncStatus);
        value.put(TaskDBInfo.STATUS, task.status);
        value.put(TaskDBInfo.REMINDER_TYPE, task.reminderType);

        // Only the first recurrence rule is kept; with an empty or null list no RRULE key is put,
        // so that column is not part of this write.
        if (task.recurrence != null && !task.recurrence.isEmpty()) {
            task.rrule = task.recurrence.get(0);
            value.put(TaskDBInfo.RRULE, task.rrule);
        }

        return value;
    }

    /**
     * Returns null when no row has this id, otherwise the first match, which is the only one since
     * the id column is UNIQUE. The cursor is closed before returning.
     */
    public Task query(String id){
		Task task = null;
		Cursor cursor = query(null, TaskDBInfo.ID+ "= ?", new String[]{id}, null);
		if (cursor.moveToFirst()) {
			task = Task.fromCursor(cursor);
		}
        cursor.close();
		return task;
    }

    public void insert(Task task) {
		ContentValues value = getContentValues(task);
		insert(value);
    }

    /**
     * Converts every task first and hands the whole batch over in one call; an empty list gives a
     * zero-length array.
     */
    public void bulkInsert(List<Task> taskList) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (Task task : taskList) {
            ContentValues value = getContentValues(task);
            values.add(value);
        }
        ContentValues[] valueArray = new ContentValues[values.size()];
        bulkInsert(values.toArray(valueArray));
    }

	/**
	 * Matches by id; String.valueOf turns a null _id into the text "null", so such a task only
	 * updates a row stored under that literal id.
	 */
	public void update(Task task) {
		ContentValues value = getContentValues(task);
		update(value, TaskDBInfo.ID+ "= ?", new String[]{String.valueOf(task._id)});
    }

    /**
     * Returns the row count reported by the inherited delete for rows with this id.
     */
    public int delete(Task task) {
        getContentValues(task);
        return delete(null, TaskDBInfo.ID+ "= ?", new String[]{task._id});
    }

    /**
     * Works on the database itself instead of the content URI, holding DataProvider.DBLock so it
     * cannot interleave with other code locking the same object. The empty where clause applies
     * the delete to the whole table.
     */
    public int deleteAll() {
        synchronized (DataProvider.DBLock) {
            DataProvider.DBHelper dbHelper = DataProvider.getDBHelper();
            SQLiteDatabase db   = dbHelper.getWritableDatabase();
            return db.delete(TaskDBInfo.TABLE_NAME, "", new String[] {});
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAll() {
        return query(null, null, null, null);
    }

	/**
	 * Walks all rows, oldest created first, keeps matches in that order and applies a different
	 * rule per type. Example: an unfinished task due yesterday is kept, so overdue tasks stay in
	 * today's list. Any exception ends the walk and returns the tasks gathered so far. The finally
	 * block closes the cursor in every case.
	 */
	public List<Task> queryToday(){
		List<Task> todayTaskList = new ArrayList<Task>();
		Cursor c = null;
		try {
		c= query(null, null, null, TaskDBInfo.CREATED + " ASC");
		while(c.moveToNext()){
            Task task = Task.fromCursor(c);
            if (task.syncStatus == Task.STATUS_DELETED)
                continue;
            Date dueDate = DateUtil.parseISO8601(task.dueDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (Task.TYPE_TASK == task.type) {
                // A task qualifies if it has a due date on or before today or is flagged
                // startOnToday, and then only while isDone is false.
                if ((task.dueDate != null && DateUtil.isTodayOrBefore(dueDate)) || (task.startOnToday)){
                    if (!task.isDone) {
                        todayTaskList.add(task);
                    }
                }
            } else if (task.type == Task.TYPE_EVENT) {
                Date endTime = DateUtil.parseISO8601(task.endDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // An event must start today, not be archived and still be running; an end time
                // that is null after parsing or already past excludes it.
                if (DateUtil.isToday(task.startDate) && !"archived".equals(task.status) && endTime != null && endTime.after(new Date())) {
                    todayTaskList.add(task);
                }
            } else if(task.type == Task.TYPE_ARTICLE) {
                Date readDate = DateUtil.parseISO8601(task.readDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // An unread article is kept when it has no read date or one before the bound from
                // DateUtil.getDateEnd for now, leaving later read dates to queryFuture.
                if ((readDate == null || readDate.before(DateUtil.getDateEnd(new Date()))) && !task.isRead) {
                    todayTaskList.add(task);
                }
            }
		}
		return todayTaskList;
		}catch(Exception e){
			return todayTaskList;
		}finally {
            if (c != null) {
                c.close();
            }
        }
	}
	
	/**
	 * Rows are picked in SQL, then task rows flagged startOnToday and rows marked STATUS_DELETED
	 * are dropped; the former are dropped because queryToday already shows them. Example: an
	 * unfinished task with no due date matches the last clause and lands here unless startOnToday
	 * is true.
	 */
	public List<Task> queryFuture(){
		List<Task> futureTaskList = new ArrayList<Task>();


        String todayStr = DateUtil.formatISO8601(DateUtil.getDateEnd(new Date()) , "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The cutoff is the getDateEnd bound in the stored pattern, bound to the first three
        // placeholders. The last clause compares typeof with "null", SQLite's type name for a NULL
        // value, so undated, unfinished tasks count as future.
        String selection = TaskDBInfo.DUEDATE + "> ? OR "
                + TaskDBInfo.STARTDATE + "> ? OR "
                + "(" + TaskDBInfo.READDATE + "> ? AND " + TaskDBInfo.ISREAD + "=0)" + " OR "
                + "(typeof(" + TaskDBInfo.DUEDATE + ") = ?" + " AND " +
                TaskDBInfo.TYPE + "=" + Task.TYPE_TASK + " AND " + TaskDBInfo.ISDONE + "=0)";
		Cursor c= query(null, selection, new String[]{todayStr, todayStr, todayStr, "null"}, TaskDBInfo.CREATED + " ASC");
		while(c.moveToNext()){
			Task task = Task.fromCursor(c);
            boolean skip = false;
            if (Task.TYPE_TASK == task.type) {
                if (task.startOnToday) {
                    skip = true;
                }
            }
            if (task.syncStatus == Task.STATUS_DELETED) {
                skip = true;
            }
            if (!skip) {
                futureTaskList.add(task);
            }
		}
        c.close();
		return futureTaskList;
	}
	
	/**
	 * Takes anything that started before todayStr (start of today), is done, is read, is archived,
	 * or ended before nowStr (the current time). A done task matches here even if its dates lie
	 * ahead.
	 */
	public List<Task> queryPast(){
		List<Task> taskList = new ArrayList<Task>();

        String todayStr = DateUtil.formatISO8601(DateUtil.getDateStart(new Date()) , "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String nowStr = DateUtil.formatISO8601(new Date() , "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		StringBuilder selectionStr = new StringBuilder();
        selectionStr.append(TaskDBInfo.STARTDATE)
                .append("< ? OR ")
                .append(TaskDBInfo.ISDONE).append("=1").append(" OR ")
                .append(TaskDBInfo.ISREAD).append("=1").append(" OR ")
                .append(TaskDBInfo.STATUS).append("=?").append(" OR ")
                .append(TaskDBInfo.ENDDATE).append("< ?");

		Cursor c= query(null, selectionStr.toString(), new String[]{todayStr, "archived", nowStr}, null);
		while(c.moveToNext()){
			Task task = Task.fromCursor(c);
			// A read article still stays out of this list until archivedAt is set; rows marked
			// STATUS_DELETED are dropped for every type.
			if(task.type == Task.TYPE_ARTICLE){
				if(task.archivedAt == null) continue;
			}
            if (task.syncStatus == Task.STATUS_DELETED)
                continue;
			taskList.add(task);
		}
        c.close();
		return taskList;
	}
	
	/**
	 * Selects events whose reminder code is above REMINDER_NONE, then keeps those whose start is
	 * not before now plus the lead time, so the reminder moment is still ahead. Example: a
	 * 15-minute reminder checked at 10:00 gives an alert bound of 10:15; an event starting 10:30
	 * is kept and one starting 10:10 is not.
	 */
	public List<Task> queryEventReminders(){
        List<Task> tasks = new ArrayList<Task>();
        Cursor c = query(null, TaskDBInfo.TYPE + "=" + Task.TYPE_EVENT
                + " AND " + TaskDBInfo.REMINDER_TYPE + ">0",
                null, null);
        while(c.moveToNext()){
            Task task = Task.fromCursor(c);
            Date eventStartDate = DateUtil.parseISO8601(task.startDate,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            long aheadTime = task.getAheadTime();
            long currentTime = System.currentTimeMillis();
            Date alertDate = new Date(aheadTime + currentTime);
            if (!eventStartDate.before(alertDate)) {
                tasks.add(task);
            }
		}
        c.close();
        return tasks;
	}

    public List<Task> queryOfflineChange() {
        List<Task> tasks = new ArrayList<Task>();
        // A sync status above STATUS_SYNCED covers modified, created and deleted rows, so this
        // list also returns rows marked deleted.
        Cursor cursor = query(null, TaskDBInfo.SYNC_STATUS + ">" + Task.STATUS_SYNCED, null, null);

        while (cursor.moveToNext()) {
            Task task = Task.fromCursor(cursor);
            tasks.add(task);
        }
        cursor.close();
        return tasks;
    }

    /**
     * Column names shared by getContentValues, Task.fromCursor and the selections; the private
     * constructor prevents instances.
     */
    public static class TaskDBInfo implements BaseColumns{
    	public static final String TABLE_NAME = "task";

        /**
         * Holds Task._id and is separate from the _id column name that BaseColumns defines.
         */
        public static final String ID = "id";
        public static final String CREATED = "created";
        public static final String UPDATED = "updated";
        public static final String ISDELETED = "isdeleted";
        public static final String ISDONE = "isdone";
        public static final String SOURCE = "source";
        public static final String PRIORITY = "priority";
        public static final String DUEDATE = "duedate";
        public static final String CONTENT = "content";
        public static final String PROJECT = "project";
        public static final String TASKLIST = "tasklist";

        public static final String TYPE = "type";
        public static final String STARTDATE = "startdate";
        public static final String ENDDATE= "enddate";
        public static final String LOCATION = "location";

        public static final String RRULE = "rrule";

        public static final String TITLE = "title";

        public static final String START_ON_TODAY = "start_on_today";

        public static final String URL = "url";
        public static final String IMAGE = "image";
        public static final String DESCRIPTION = "description";
        public static final String DOMAIN = "domain";
        public static final String ACCOMPLISHED = "accomplished";
        public static final String ARCHIVEDAT = "archivedat";

        public static final String SYNC_STATUS = "sync_status";
        public static final String STATUS = "status";

        // reminder type: 0:none, 1:immediate, 2:5min, 3:15min, 4:30min, 5:1h, 6:1d, 7:1w
        public static final String REMINDER_TYPE = "reminder_type";

        // 阅读时间
        public static final String READDATE = "read_date";
        // 是否阅读
        public static final String ISREAD = "isread";

        /**
         * Schema for the table. A new persisted field needs a column here, a key in
         * getContentValues and a read in Task.fromCursor. The id column is UNIQUE, and flags and
         * dates use the BOOLEAN and TIMESTAMP types.
         */
        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, Column.Constraint.UNIQUE, Column.DataType.TEXT)
                .addColumn(SYNC_STATUS, Column.DataType.INTEGER)
                .addColumn(TYPE, Column.DataType.INTEGER)
                .addColumn(START_ON_TODAY, Column.DataType.BOOLEAN)
                .addColumn(UPDATED, Column.DataType.TIMESTAMP)
                .addColumn(CREATED, Column.DataType.TIMESTAMP)
                .addColumn(ISDELETED, Column.DataType.BOOLEAN)
                .addColumn(ISDONE, Column.DataType.BOOLEAN)
                .addColumn(SOURCE, Column.DataType.TEXT)
                .addColumn(PRIORITY, Column.DataType.INTEGER)
                .addColumn(DUEDATE, Column.DataType.TIMESTAMP)
                .addColumn(CONTENT, Column.DataType.TEXT)
                .addColumn(PROJECT, Column.DataType.TEXT)
                .addColumn(TASKLIST, Column.DataType.TEXT)
                .addColumn(STARTDATE, Column.DataType.TIMESTAMP)
                .addColumn(ENDDATE, Column.DataType.TIMESTAMP)
                .addColumn(LOCATION, Column.DataType.TEXT)
                .addColumn(READDATE, Column.DataType.TIMESTAMP)
                .addColumn(ISREAD, Column.DataType.BOOLEAN)
                .addColumn(URL, Column.DataType.TEXT)
                .addColumn(IMAGE, Column.DataType.TEXT)
                .addColumn(TITLE, Column.DataType.TEXT)
                .addColumn(DESCRIPTION, Column.DataType.TEXT)
                .addColumn(DOMAIN, Column.DataType.TEXT)
                .addColumn(ACCOMPLISHED, Column.DataType.TEXT)
                .addColumn(ARCHIVEDAT, Column.DataType.TIMESTAMP)
                .addColumn(STATUS, Column.DataType.TEXT)
                .addColumn(REMINDER_TYPE, Column.DataType.INTEGER)
                .addColumn(RRULE, Column.DataType.TEXT);

        private TaskDBInfo() {}
    }
	
}
