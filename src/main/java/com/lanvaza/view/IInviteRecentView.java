/*
 * Invite screen callbacks receiving all contacts, recent contacts, or notice that fetching recent
 * contacts failed.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.Contact;

import java.util.List;

public interface IInviteRecentView {

    public void showAllContacts(List<Contact> contactList);

    public void showRecentContacts(List<Contact> contactList);

    public void getRecentContactsFailed();

}
