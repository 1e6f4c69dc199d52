package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanvaza.client.model.Contact;
import com.lanvaza.presenter.ContactPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.ImageUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.IContactView;
import com.lanvaza.view.IDeleteView;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact, handed over as "extra_contact": its avatar, name, email and phone. A tap on the
 * avatar takes or picks a photo, which is uploaded and saved at once. Saving the edited fields or
 * deleting the contact closes the screen; the contact list follows the database.
 */
public class ContactDetailActivity extends PickPhotoActivity implements IContactView, IDeleteView {

    public static final String EXTRA_CONTACT = "extra_contact";

    ImageView avatar;
    EditText etName;
    EditText etEmail;
    EditText etPhone;

    private Contact contact;
    private ContactPresenter contactPresenter;
    private int defaultAvatarColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        ButterKnife.inject(this);
        setToolbar();
        setTitle(R.string.title_contact_detail);

        contact = (Contact) getIntent().getSerializableExtra(EXTRA_CONTACT);
        defaultAvatarColor = getResources().getColor(R.color.default_avatar_color);
        contactPresenter = new ContactPresenter(this);
        contactPresenter.setDeleteView(this);

        initWidgets();
        showContact();
        // The stored copy may be newer than the list row that was handed over.
        contactPresenter.queryById(contact._id);
    }

    private void initWidgets() {
        avatar = (ImageView) findViewById(R.id.avatar);
        etName = (EditText) findViewById(R.id.name);
        etEmail = (EditText) findViewById(R.id.email);
        etPhone = (EditText) findViewById(R.id.phone);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickPhotoAction();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContact();
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    private void showContact() {
        etName.setText(contact.fn);
        etEmail.setText(contact.emails.isEmpty() ? "" : contact.emails.get(0));
        etPhone.setText(contact.tels.isEmpty() ? "" : contact.tels.get(0));

        // The letter avatar is shown without a photo and when the photo fails to load.
        String firstChar = contact.getDisplayName().substring(0, 1).toUpperCase();
        final TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar, defaultAvatarColor);
        if (StringUtil.isNotBlank(contact.photo)) {
            MainApp.IMAGE_LOADER.displayImage(contact.photo, avatar, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    avatar.setImageBitmap(ImageUtil.createRoundedBitmap(loadedImage));
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    avatar.setImageDrawable(textDrawable);
                }
            });
        } else {
            avatar.setImageDrawable(textDrawable);
        }
    }

    /**
     * The name is required. A blank email or phone keeps the stored one (Contact.updateInfo); a
     * filled one must be an email address or a phone number.
     */
    private void saveContact() {
        String name = etName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if (StringUtil.isBlank(name)) {
            etName.setError(getString(R.string.msg_name_must_not_be_empty));
            return;
        }
        if ((StringUtil.isNotBlank(email) && !StringUtil.isEmail(email))
                || (StringUtil.isNotBlank(phone) && !PhoneNumberUtils.isGlobalPhoneNumber(phone))) {
            Toast.makeText(this, R.string.msg_email_or_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The shown contact stays as it is until the server has taken the change; the clone gets
        // lists of its own, as clone() shares them.
        Contact edited = contact.clone();
        edited.emails = new ArrayList<String>(contact.emails);
        edited.tels = new ArrayList<String>(contact.tels);
        edited.fn = name;
        edited.updateInfo(email, phone);
        contactPresenter.updateContact(edited);
    }

    private void showDeleteDialog() {
        int materialBlue = getResources().getColor(R.color.global_brand_blue);
        int titleColor = Color.parseColor("#4D4D4D");
        new MaterialDialog.Builder(this)
                .title(R.string.delete_contact_title)
                .positiveText(R.string.confirm)
                .positiveColor(materialBlue)
                .negativeText(R.string.cancel)
                .negativeColor(materialBlue)
                .titleColor(titleColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        contactPresenter.deleteContact(contact._id);
                    }
                })
                .build()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera photo and the picked image are cropped first; the cropped file is uploaded
        // and becomes the contact's photo.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                processPhotoByCameraThenCrop(cameraPhotoUri);
            } else if (requestCode == REQUEST_PICK_PHOTO) {
                doCropPhoto(data.getData(), croppedPhoto);
            } else if (requestCode == REQUEST_CROP_PHOTO) {
                // The presenter writes the new photo URL into the contact it is given.
                contactPresenter.uploadAndUpdateAvatar(croppedPhoto.getPath(), contact.clone());
            }
        }
    }

    /**
     * Gets the stored contact, or the one the server returned after an update or a new photo.
     */
    @Override
    public void showContacts(List<Contact> contacts) {
        if (!contacts.isEmpty() && contacts.get(0) != null) {
            contact = contacts.get(0);
            showContact();
        }
    }

    @Override
    public void closeView() {
        finish();
    }

    @Override
    public void showProgressDialog(boolean show) {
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
        showProgressDialog(false);
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    // Finding, creating and importing contacts belong to the contact list, so these are not
    // called for this screen.
    @Override
    public void showAddInfoDialog(String dest) {
    }

    @Override
    public void showImportInfo(List<Contact> contacts) {
    }

    @Override
    public void showCreateSuccessInfo(Contact contact) {
    }
}
