package com.lanvaza.data.util;

/**
 * One column definition of a SQLiteTable: its name, an optional constraint and its SQL type.
 * The enum names are written into the CREATE TABLE statement as they are.
 */
public class Column {
    public static enum Constraint {
        UNIQUE("UNIQUE"), PRIMARY_KEY("PRIMARY KEY AUTOINCREMENT");

        private String value;

        private Constraint(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * DATETIME, BOOLEAN and TIMESTAMP get SQLite's NUMERIC affinity: epoch milliseconds and 0/1
     * are stored as integers, and text such as an ISO 8601 date stays text.
     */
    public static enum DataType {
        TEXT, INTEGER, DATETIME, BOOLEAN, TIMESTAMP
    }

    private String mColumnName;

    private Constraint mConstraint;

    private DataType mDataType;

    public Column(String columnName, Constraint constraint, DataType dataType) {
        mColumnName = columnName;
        mConstraint = constraint;
        mDataType = dataType;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public Constraint getConstraint() {
        return mConstraint;
    }

    public DataType getDataType() {
        return mDataType;
    }
}
