package com.lanvaza.view;

import com.lanvaza.client.model.Card;

import java.util.List;

/**
 * Receives the loaded card list once loading finishes.
 */
public interface ITodoListView {

    public void onListLoadFinish(List<Card> lstCards);

}
