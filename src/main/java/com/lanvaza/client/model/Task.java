/*
 * Holds one synced item, which the type code marks as a plain task, an event or an article, along
 * with its local sync state and reminder choice. Task.fromCursor rebuilds an instance from one row
 * of the table whose column names come from TaskDataHelper.TaskDBInfo, and
 * TaskDataHelper.getContentValues writes the same fields back. A new persisted field therefore
 * needs changes in both places and in the table schema. setTypeByAction fills the type from a text
 * action, and getAheadTime turns the reminder code into milliseconds.
 */
package com.lanvaza.client.model;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.lanvaza.data.TaskDataHelper;
import com.lanvaza.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Task implements Serializable {
    /**
     * Codes stored in the type column; each list query in TaskDataHelper applies a different
     * filtering rule to each of the three.
     */
    public static final int TYPE_TASK = 0;
    public static final int TYPE_EVENT =1;
    public static final int TYPE_ARTICLE =2;

    /**
     * Any value above STATUS_SYNCED marks a row that queryOfflineChange returns. The today, future
     * and past lists drop STATUS_DELETED rows, so those rows stay stored while hidden.
     */
    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_MODIFIED = 1;
    public static final int STATUS_CREATED = 2;
    public static final int STATUS_DELETED = 3;
    
    /**
     * Stored in the reminder_type column; getAheadTime maps each code to a lead time, and
     * queryEventReminders only considers events whose code is above REMINDER_NONE.
     */
    public static final int REMINDER_NONE = 0;
    public static final int REMINDER_IMMEDIATE = 1;
    public static final int REMINDER_5_MIN = 2;
    public static final int REMINDER_15_MIN = 3;
    public static final int REMINDER_30_MIN = 4;
    public static final int REMINDER_1_HOUR = 5;
    public static final int REMINDER_1_DAY = 6;
    public static final int REMINDER_1_WEEK = 7;

    // 0:normal task, 1:event, 2:article
    public Integer type;
    // sync status
    public int syncStatus = STATUS_SYNCED;
    // task id
    public String _id;
    // project
    public Project project = new Project();
    // tasklist
    public Tasklist tasklist = new Tasklist();
    // creation date
    public String created;
    // updated date
    public String updated;
    // is deleted
    public Boolean isDeleted;
    // is done
    public Boolean isDone;
    // source
    public String source;
    // priority
    public Integer priority = 0;
    // due date
    public String dueDate;
    //start date
    public String startDate;
    //end date
    public String endDate;
    // content
    public String content;
    // location
    public String location;
    // title
    public String title;
    // recurrence rules; the first one is stored as rrule
    public List<String> recurrence = new ArrayList<String>();
	/**
	 * When true, a TYPE_TASK shows in queryToday whatever its due date, and queryFuture skips it
	 * so it does not appear in both lists.
	 */
	public Boolean startOnToday;
    // 阅读时间
    public String readDate;
    // 是否阅读
    public Boolean isRead;
    // Article urls
    public String url;
    public String image;
    public String domain;
    public String accomplished;
    /**
     * queryPast lists an article only when this is non-null.
     */
    public String archivedAt;
    /**
     * Compared with the literal "archived": queryToday hides such events and queryPast lists them.
     */
    public String status;
    /**
     * A new Task defaults to a 15-minute lead; fromCursor overwrites it with the stored code.
     */
    public int reminderType = REMINDER_15_MIN;

    public String compareTime_A;

    /**
     * Set from the first recurrence entry whenever getContentValues runs on a non-empty list, and
     * read back by fromCursor. recurrence itself is not restored from the row, so it is empty on
     * tasks read from the table.
     */
    public String rrule;


    /**
     * Only name is persisted, in the project column; fromCursor swaps the default instance for a
     * new one.
     */
    public static class Project implements Serializable {
        public String name;
    }

    /**
     * Only title is persisted, in the tasklist column.
     */
    public static class Tasklist implements Serializable {
        public String title;
    }

    /**
     * The cursor must already sit on a row that has every column named here, since each is looked
     * up by name. Flag columns are read as numbers, and any value above zero becomes true. type is
     * filled by getInt here, unlike a freshly constructed Task where it starts null; the queries
     * unbox it.
     */
    public static Task fromCursor(Cursor cursor) {
        Task task = new Task();
        task.syncStatus = cursor.getInt(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.SYNC_STATUS));
        task._id = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ID));
        task.startOnToday = cursor.getShort(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.START_ON_TODAY)) > 0;
        task.updated = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.UPDATED));
        task.created = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.CREATED));
        task.isDeleted = cursor.getShort(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ISDELETED)) > 0;
        task.isDone = cursor.getShort(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ISDONE)) > 0;
        task.source = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.SOURCE));
        task.priority = cursor.getInt(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.PRIORITY));
        task.dueDate = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.DUEDATE));
        task.content = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.CONTENT));
        Project project = new Project();
        project.name = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.PROJECT));
        task.project = project;
        Tasklist tasklist = new Tasklist();
        tasklist.title = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.TASKLIST));
        task.tasklist = tasklist;
        task.type = cursor.getInt(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.TYPE));
        task.startDate = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.STARTDATE));
        task.endDate = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ENDDATE));
        task.location = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.LOCATION));
        task.readDate = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.READDATE));
        task.isRead = cursor.getInt(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ISREAD)) > 0;
        task.url = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.URL));
        task.title = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.TITLE));
        task.domain = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.DOMAIN));
        task.accomplished = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ACCOMPLISHED));
        task.archivedAt = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.ARCHIVEDAT));
        task.image = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.IMAGE));
        task.status = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.STATUS));
        task.reminderType = cursor.getInt(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.REMINDER_TYPE));
        task.rrule = cursor.getString(cursor.getColumnIndex(TaskDataHelper.TaskDBInfo.RRULE));
        return task;
    }

    /**
     * Blank input leaves type unchanged, as does an action with none of the keywords. Matching
     * ignores case, and the first keyword found wins in the order task, event, article. So
     * "Update_Task" gives TYPE_TASK, and so does an action containing both "event" and "task".
     */
    public void setTypeByAction(String action) {
        if (StringUtil.isBlank(action)) return;
        action = action.toLowerCase();

        if (action.contains("task")) {
            type = Task.TYPE_TASK;
        } else if (action.contains("event")) {
            type = Task.TYPE_EVENT;
        } else if (action.contains("article")) {
            type = Task.TYPE_ARTICLE;
        }
    }

    /**
     * Returns how long before the start a reminder should fire. REMINDER_NONE, REMINDER_IMMEDIATE
     * and any unknown code give 0; the default REMINDER_15_MIN gives 15 × 60,000 = 900,000 ms.
     */
    public long getAheadTime() {
        long aheadTime = 0;
        switch (reminderType) {
            case REMINDER_NONE:
                aheadTime = 0;
                break;
            case REMINDER_IMMEDIATE:
                aheadTime = 0;
                break;
            case REMINDER_5_MIN:
                aheadTime = 5 * DateUtils.MINUTE_IN_MILLIS;
                break;
            case REMINDER_15_MIN:
                aheadTime = 15 * DateUtils.MINUTE_IN_MILLIS;
                break;
            case REMINDER_30_MIN:
                aheadTime = 30 * DateUtils.MINUTE_IN_MILLIS;
                break;
            case REMINDER_1_HOUR:
                aheadTime = DateUtils.HOUR_IN_MILLIS;
                break;
            case REMINDER_1_DAY:
                aheadTime = DateUtils.DAY_IN_MILLIS;
                break;
            case REMINDER_1_WEEK:
                aheadTime = DateUtils.WEEK_IN_MILLIS;
                break;
        }
        return aheadTime;
    }
}
