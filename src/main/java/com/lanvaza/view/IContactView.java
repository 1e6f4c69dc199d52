/*
 * Contact screen callbacks: show the contact list, an add-info dialog for a destination string,
 * imported contacts, a created contact, and close.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.Contact;

import java.util.List;

public interface IContactView extends IBaseView{

    public void showContacts(List<Contact> contacts);

    public void showAddInfoDialog(String dest);

    public void showImportInfo(List<Contact> contacts);

    public void showCreateSuccessInfo(Contact contact);

    public void closeView();

}
