package com.lanvaza.data.util;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Builds the CREATE TABLE statement of one table. Every table starts with an
 * "_id INTEGER PRIMARY KEY AUTOINCREMENT" column, which DataProvider.bulkInsert names as its
 * null column hack.
 */
public class SQLiteTable {
    private String mTableName;

    private ArrayList<Column> mColumnsDefinitions = new ArrayList<Column>();

    public SQLiteTable(String tableName) {
        mTableName = tableName;
        mColumnsDefinitions.add(new Column(BaseColumns._ID, Column.Constraint.PRIMARY_KEY,
                Column.DataType.INTEGER));
    }

    public SQLiteTable addColumn(String columnName, Column.DataType dataType) {
        mColumnsDefinitions.add(new Column(columnName, null, dataType));
        return this;
    }

    public SQLiteTable addColumn(String columnName, Column.Constraint constraint,
                                 Column.DataType dataType) {
        mColumnsDefinitions.add(new Column(columnName, constraint, dataType));
        return this;
    }

    /**
     * Uses "IF NOT EXISTS", so creating a table that is already there leaves it and its rows
     * as they are. DataProvider's upgrade step 5 relies on this for the event table.
     */
    public void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(mTableName).append("(");
        int columnCount = mColumnsDefinitions.size();
        for (int i = 0; i < columnCount; i++) {
            Column column = mColumnsDefinitions.get(i);
            sql.append(column.getColumnName()).append(" ").append(column.getDataType().toString());
            Column.Constraint constraint = column.getConstraint();
            if (constraint != null) {
                sql.append(" ").append(constraint.toString());
            }
            if (i < columnCount - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }
}
