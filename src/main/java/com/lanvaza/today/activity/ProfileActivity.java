package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.makeramen.RoundedImageView;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.User;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.client.service.UploadAvatarApi;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.LogUtil;
import com.lanvaza.view.IUploadView;

import java.io.File;

import retrofit.mime.TypedFile;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The signed-in user's avatar, name and email, opened by SettingsActivity for result. A new
 * avatar is taken or picked, cropped, uploaded and set at once. Once the server accepts it, it is
 * written to the stored user (pref "user") and makes the result RESULT_OK, so SettingsActivity
 * shows the stored user again.
 */
public class ProfileActivity extends PickPhotoActivity implements IUploadView {

    public static final String TAG = "ProfileActivity";

    private RoundedImageView avatar;
    private TextView tvName;
    private TextView tvEmail;

    private User user;
    private TodayApi todayApi;
    private UploadAvatarApi uploadApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.inject(this);
        setToolbar();
        getSupportActionBar().setTitle(R.string.title_profile);

        todayApi = TodayRestClient.getInstance().provideTodayApi();
        uploadApi = TodayRestClient.getInstance().provideUploadApi();

        avatar = (RoundedImageView) findViewById(R.id.avatar);
        tvName = (TextView) findViewById(R.id.name);
        tvEmail = (TextView) findViewById(R.id.email);

        user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        tvName.setText(user.name);
        tvEmail.setText(user.email);
        MainApp.IMAGE_LOADER.displayImage(user.avatarUrl, avatar, MainApp.DEFAULT_OPTION);

        findViewById(R.id.layout_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickPhotoAction();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera's photo and the picked image are cropped into croppedPhoto, which is then
        // uploaded.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                processPhotoByCameraThenCrop(cameraPhotoUri);
            } else if (requestCode == REQUEST_PICK_PHOTO) {
                doCropPhoto(data.getData(), croppedPhoto);
            } else if (requestCode == REQUEST_CROP_PHOTO) {
                uploadAvatar(croppedPhoto.getPath());
            }
        }
    }

    /**
     * Uploads the image, then sets its URL as the user's avatar (PUT /v2/users).
     */
    private void uploadAvatar(String path) {
        showProgressDialog(true);
        uploadApi.uploadAvatar(new TypedFile("image/*", new File(path)))
                .flatMap(uploadData -> todayApi.updateUserAvatarUrl(uploadData.downloadUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newUser -> {
                    showProgressDialog(false);
                    showNewUrl(newUser.avatarUrl);
                }, e -> {
                    LogUtil.e(TAG, "upload avatar fail", e);
                    showProgressDialog(false);
                    Toast.makeText(this, R.string.msg_error, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * The new avatar has been set on the server: it is shown and stored.
     */
    @Override
    public void showNewUrl(String url) {
        user.avatarUrl = url;
        saveUser();
        MainApp.IMAGE_LOADER.displayImage(url, avatar, MainApp.DEFAULT_OPTION);
    }

    private void saveUser() {
        MainApp.PREF_UTIL.putObject("user", user);
        setResult(RESULT_OK);
    }

    private void showProgressDialog(boolean show) {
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
}
