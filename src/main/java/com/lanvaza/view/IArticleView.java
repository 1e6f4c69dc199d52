/*
 * Card view for Task items that can also display text content.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.Task;

public interface IArticleView extends ICardView<Task> {

    void showContent(String content);
}
