/*
 * Counts of tasks, events and articles, each starting at zero.
 */
package com.lanvaza.client.model;

import com.google.gson.annotations.Expose;

public class TodayCount {
    @Expose
    public Integer tasksCount = 0;
    @Expose
    public Integer eventsCount = 0;
    @Expose
    public Integer articlesCount = 0;
}
