/*
 * Shows the user's contacts in a list whose header holds up to three notifications, and lets the
 * user add a contact by email or phone, import local contacts, or give a new contact an avatar
 * photo. ContactPresenter and NotificationPresenter load from the local database and the remote
 * side, and call back into the view methods here, such as showContacts, showNotification and
 * showAddInfoDialog. A single ContentObserver on the contact and notification URIs re-queries both
 * presenters when either changes. Adding a contact runs through three dialogs in turn: the add
 * dialog, the info dialog that builds tempContact, and the success dialog that offers an event
 * invitation.
 */
package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.makeramen.RoundedImageView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.lanvaza.client.model.Contact;
import com.lanvaza.client.model.Notification;
import com.lanvaza.data.DataProvider;
import com.lanvaza.presenter.ContactPresenter;
import com.lanvaza.presenter.NotificationPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.ContactsAdapter;
import com.lanvaza.today.adapter.NotificationAdapter;
import com.lanvaza.util.StringUtil;
import com.lanvaza.util.TransactionUtil;
import com.lanvaza.view.IContactView;
import com.lanvaza.view.INotificationView;
import com.lanvaza.view.IUploadView;
import com.lanvaza.widget.UnreusableListView;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends PickPhotoActivity implements IContactView, IUploadView, INotificationView {
    /**
     * Request code for AddLocalContactsActivity; onActivityResult reads the chosen ids from the
     * extra_selected_ids extra when this code returns with RESULT_OK.
     */
    public static final int    REQUEST_IMPORT_LOCAL = 3045;
    @InjectView(R.id.contacts)
    ListView                   lvContacts;
    @InjectView(R.id.progressbar)
    View                       progressbar;
    private ContactsAdapter    adapter;
    /**
     * Also serves as the upload presenter, because onCreate passes this activity to setUploadView.
     */
    private ContactPresenter   contactPresenter;
    // header
    View              headerView;
    /**
     * Notification list inside the header, filled by showNotification with at most three items.
     */
    UnreusableListView notificationList;
    TextView tvAllNotifications;
    private NotificationAdapter notificationAdapter;
    private NotificationPresenter notificationPresenter;

    /**
     * Both URI registrations share this observer, so a change to either contacts or notifications
     * reloads both lists. The Handler is made while the activity is constructed, so onChange is
     * posted to that thread's looper.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            contactPresenter.queryFromDb();
            notificationPresenter.queryUnreadFromDb();
        }
    };

    // dialog widget
    RoundedImageView tempAvatar;
    /**
     * Contact being built in the add-info dialog: showAddInfoDialog replaces it, showNewUrl sets
     * its photo, and Save sends it to createContact.
     */
    private Contact tempContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // Injection has to come before initWidgets and the presenter callbacks, which use
        // lvContacts and progressbar.
        ButterKnife.inject(this);
        setToolbar();
        // notifyForDescendants is false, so only changes reported on exactly these URIs reach the
        // observer.
        getContentResolver().registerContentObserver(DataProvider.CONTACT_CONTENT_URI, false, contentObserver);
        getContentResolver().registerContentObserver(DataProvider.NOTIFICATION_URI, false, contentObserver);
        contactPresenter = new ContactPresenter(this);
        notificationPresenter = new NotificationPresenter(this);
        contactPresenter.setUploadView(this);
        // Each presenter runs both a local database query and a remote fetch.
        contactPresenter.queryFromDb();
        contactPresenter.fetchFromRemote();
        notificationPresenter.fetchFromRemote();
        notificationPresenter.queryUnreadFromDb();
        initWidgets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_contacts_list_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // happens as the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change goes to the adapter's keyword filter, and returning true marks
                // the change as handled.
                adapter.setKeyword(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // This one call removes the observer from both URIs it was registered for.
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    private void initWidgets() {
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // The position includes the header view added below, so the adapter index is
                // position - 1. For example, the first contact arrives as position 1 and maps to
                // item 0. The header is added as non-selectable, which keeps position 0 out of
                // this path.
                Contact contact = (Contact) adapter.getItem(position - 1);
                Intent intent = new Intent(ContactListActivity.this, ContactDetailActivity.class);
                intent.putExtra("extra_contact", contact);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
            }
        });

        headerView = getLayoutInflater().inflate(R.layout.layout_contact_list_header, null);
        // The header is added before lvContacts.setAdapter, which older Android versions require
        // for header views.
        lvContacts.addHeaderView(headerView, null, false);
        notificationList =  (UnreusableListView) headerView.findViewById(R.id.lv_notification);
        tvAllNotifications = (TextView) headerView.findViewById(R.id.tv_view_all_notification);
        tvAllNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAllNotifications();
            }
        });
        notificationAdapter = new NotificationAdapter(this);
        notificationAdapter.setDeleteListener(new NotificationAdapter.DeleteNotificationListener() {
            @Override
            public void onDeleteNotification(Notification notification) {
                notificationPresenter.deleteNotification(notification);
            }
        });
        notificationList.setAdapter(notificationAdapter);
        notificationAdapter.setItemClickListener(new NotificationAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Every tapped notification is marked read, but only those whose eventName is not
                // delete open ShowEventActivity, with eventObj passed as extra_event.
                Notification notification = notificationAdapter.getItem(position);
                notificationPresenter.readNotification(notification);
                if (!notification.eventName.equals("delete")) {
                    Intent intent = new Intent(ContactListActivity.this, ShowEventActivity.class);
                    intent.putExtra("extra_event", notification.eventObj);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                }

            }
        });

        // Starts empty; showContacts later swaps in the list that the presenter delivers.
        adapter = new ContactsAdapter(this, new ArrayList<Contact>());
        lvContacts.setAdapter(adapter);
    }

    @OnClick({
            R.id.add_btn
    })
    public void onClick(View view) {
        // Only add_btn is handled; any other id falls through with no effect.
        switch (view.getId()) {
            case R.id.add_btn:
                showAddDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT_LOCAL && resultCode == RESULT_OK) {
            // The chosen ids go straight to importLocalContacts. showImportInfo later reports how
            // many were imported.
            ArrayList<String> ids = data.getStringArrayListExtra("extra_selected_ids");
            contactPresenter.importLocalContacts(ids);
        }
        if (resultCode == RESULT_OK) {
            // A taken photo goes to camera-then-crop, a picked URI is cropped into croppedPhoto,
            // and the crop result uploads that cropped file.
            if (requestCode == REQUEST_TAKE_PHOTO) {
                processPhotoByCameraThenCrop(cameraPhotoUri);
            } else if (requestCode == REQUEST_PICK_PHOTO) {
                doCropPhoto(data.getData(), croppedPhoto);
            } else if (requestCode == REQUEST_CROP_PHOTO) {
                // The upload result comes back through showNewUrl, because this activity is the
                // presenter's IUploadView.
                contactPresenter.uploadAvatar(croppedPhoto.getPath());
            }
        }
    }

    private void viewAllNotifications() {
        Intent intent = new Intent(this, NotificationListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
    }

    /**
     * Builds the first add dialog. Its input enables Add only for text that looks like an email or
     * a global phone number. Add then looks up the contact with findContact, passing true for an
     * email and false for a phone number.
     */
    private void showAddDialog() {
        int materialBlue = getResources().getColor(R.color.global_brand_blue);
        int titleColor = Color.parseColor("#4D4D4D");
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_contact_dialog_title)
                .customView(R.layout.dialog_add_contact, false)
                .positiveText(R.string.add)
                .negativeText(android.R.string.cancel)
                .positiveColor(materialBlue)
                .negativeColor(materialBlue)
                .titleColor(titleColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        MaterialEditText text = (MaterialEditText) dialog.getCustomView().findViewById(R.id.add_contact_info);
                        String content = text.getText().toString();
                        // Email is tested before phone, so input that passes both checks is looked
                        // up as an email. Text that enabled the button as a global number but
                        // fails isMobilePhone gets the format toast.
                        if (StringUtil.isBlank(content)) {
                            Toast.makeText(dialog.getContext(), R.string.msg_information_empty, Toast.LENGTH_SHORT).show();
                        } else if (StringUtil.isEmail(content)){
                            contactPresenter.findContact(content, true);
                        } else if (StringUtil.isMobilePhone(content)) {
                            contactPresenter.findContact(content, false);
                        } else {
                            Toast.makeText(dialog.getContext(), R.string.msg_email_or_phone_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build();
        MaterialEditText text = (MaterialEditText) dialog.getCustomView().findViewById(R.id.add_contact_info);
        final View positiveBtn = dialog.getActionButton(DialogAction.POSITIVE);
        // Starts disabled because the field begins empty; afterTextChanged sets it again after
        // every edit.
        positiveBtn.setEnabled(false);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtil.isEmail(s.toString()) || PhoneNumberUtils.isGlobalPhoneNumber(s.toString())) {
                    positiveBtn.setEnabled(true);
                } else {
                    positiveBtn.setEnabled(false);
                }
            }
        });
        text.setFloatingLabelText(getString(R.string.phone_or_email));
        // Import starts AddLocalContactsActivity for REQUEST_IMPORT_LOCAL and closes this dialog,
        // so the result arrives in onActivityResult.
        dialog.getCustomView().findViewById(R.id.import_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransactionUtil.goToForResult(ContactListActivity.this, AddLocalContactsActivity.class, REQUEST_IMPORT_LOCAL);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after a contact is created. The positive button opens AddEventActivity with this
     * contact as the default invitee, and the negative button only closes the dialog.
     */
    private void showSuccessDialog(final Contact contact) {
        int materialBlue = getResources().getColor(R.color.global_brand_blue);
        int titleColor = Color.parseColor("#4D4D4D");
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_contact_success_title)
                .customView(R.layout.dialog_add_success, false)
                .positiveText(R.string.invite_to_event)
                .negativeText(R.string.text_done)
                .positiveColor(materialBlue)
                .negativeColor(materialBlue)
                .titleColor(titleColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        openAddActivity(contact);
                    }
                }).build();
        dialog.show();
        // The name and avatar are set on the custom view after show(); that view already exists
        // from build().
        TextView tvName = (TextView) dialog.getCustomView().findViewById(R.id.name);
        tvName.setText(contact.getDisplayName());

        RoundedImageView avatar = (RoundedImageView) dialog.getCustomView().findViewById(R.id.avatar);
        MainApp.IMAGE_LOADER.displayImage(contact.getDefaultAvatarPath(), avatar, MainApp.DEFAULT_OPTION);
    }

    /**
     * Receives the email or phone number that was looked up, stores it on a fresh tempContact and
     * asks for a name. autoDismiss(false) keeps the dialog open so a blank name can show an error
     * on the field, which is why Save and Cancel each dismiss it themselves.
     */
    @Override
    public void showAddInfoDialog(String dest) {
        dismissProgressDialog();
        int materialBlue = getResources().getColor(R.color.global_brand_blue);
        int titleColor = Color.parseColor("#4D4D4D");
        tempContact = new Contact();
        // Any dest that is not an email is stored as a phone number.
        if (StringUtil.isEmail(dest)) {
            tempContact.emails.add(dest);
        } else {
            tempContact.tels.add(dest);
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_contact_info_title)
                .customView(R.layout.dialog_add_contact_info, false)
                .positiveText(R.string.save)
                .negativeText(android.R.string.cancel)
                .positiveColor(materialBlue)
                .autoDismiss(false)
                .negativeColor(materialBlue)
                .titleColor(titleColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        MaterialEditText etName = (MaterialEditText) dialog.getCustomView().findViewById(R.id.name);
                        if (StringUtil.isNotBlank(etName.getText().toString())) {
                            tempContact.fn = etName.getText().toString();
                            contactPresenter.createContact(tempContact);
                            dialog.dismiss();
                        } else {
                            etName.setError(getString(R.string.msg_name_must_not_be_empty));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).build();
        dialog.show();
        // Kept in a field so showNewUrl can show the uploaded photo in this dialog. Tapping it
        // starts the pick-photo flow, which finishes in onActivityResult.
        tempAvatar = (RoundedImageView) dialog.getCustomView().findViewById(R.id.avatar);
        tempAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPickPhotoAction();
            }
        });
        TextView destLabel = (TextView) dialog.getCustomView().findViewById(R.id.dest_label);
        // The label follows where dest was stored: an empty emails list means it went into tels.
        destLabel.setText(tempContact.emails.isEmpty() ? R.string.label_phone : R.string.label_email);
        TextView destInfo = (TextView) dialog.getCustomView().findViewById(R.id.dest);
        destInfo.setText(tempContact.getDestination());
        MainApp.IMAGE_LOADER.displayImage(tempContact.getDefaultAvatarPath(), tempAvatar, MainApp.DEFAULT_OPTION);
    }

    @Override
    public void closeView() {
        finish();
    }

    @Override
    public void showContacts(List<Contact> contactList) {
        // Hides the loading bar on the first delivery; each later delivery replaces the whole
        // list.
        progressbar.setVisibility(View.GONE);
        adapter.replaceAll(contactList);
    }


    @Override
    public void showCreateSuccessInfo(Contact contact) {
        dismissProgressDialog();
        showSuccessDialog(contact);
    }

    @Override
    public void showImportInfo(List<Contact> contacts) {
        dismissProgressDialog();
        // The toast text is formatted with the number of imported contacts.
        Toast.makeText(this, getString(R.string.import_contacts_success, contacts.size()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showProgressDialog(boolean show) {
        // Reuses a single ProgressDialog and creates it on the first show; hiding before any show
        // does nothing.
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(getString(R.string.msg_please_wait));
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showMessage(int msgId) {
        dismissProgressDialog();
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Result callbacks call this first, so the wait dialog does not stay over the toast or dialog
     * they show.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showNewUrl(String url) {
        // Stores the uploaded URL as tempContact's photo, so the next Save sends it with the
        // contact. The avatar is refreshed only after showAddInfoDialog has set tempAvatar.
        tempContact.photo = url;
        if (tempAvatar != null) {
            MainApp.IMAGE_LOADER.displayImage(url, tempAvatar, MainApp.DEFAULT_OPTION);
        }
    }

    @Override
    public void showNotification(List<Notification> notifications) {
        // Shows at most three items. For example, five notifications become subList(0, 3), which
        // is items 0 to 2, while three or fewer pass through unchanged.
        notificationAdapter.replaceAll(notifications.size() > 3 ? notifications.subList(0, 3) : notifications);
    }

    private void openAddActivity(Contact defaultInvitee) {
        Intent intent = new Intent(this, AddEventActivity.class);
        // The contact travels in the arg_default_INVITEE extra. This screen slides in from the
        // bottom, unlike the others, which slide in from the right.
        intent.putExtra("arg_default_INVITEE", defaultInvitee);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }
}
