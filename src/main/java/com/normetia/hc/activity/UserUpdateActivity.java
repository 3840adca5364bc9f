/*
 * Edits the logged-in user held in MyApplication.instance.currentUser. It loads the profile into
 * the form, replaces the head portrait through camera or album plus a crop step, and saves
 * password, question and answer through UserDao. The photo path runs from onClick, which opens
 * PhotoOptionDialog. Camera (request 1) writes to tempImageFile and album (request 2) returns a
 * uri; both lead to cropImage, which writes the crop into the same file (request 3).
 * saveHeadPortrait then stores it as PNG bytes.
 */
package com.normetia.hc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.dialog.PhotoOptionDialog;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.util.BitmapUtils;
import com.normetia.hc.util.PathUtil;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.CustomImageView;
import com.normetia.hc.view.TitleBar;

import java.io.File;

public class UserUpdateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared by camera capture and crop output; the fixed file name means every new photo
     * overwrites the previous one.
     */
    private static final File cameraCacheDir = new File(Environment.getExternalStorageDirectory() + "/CameraCache");
    private static String headPortraitName = "head_portrait.jpg";
    private Button headUpdateButton;
    private PhotoOptionDialog pickerDialog;
    private EditText nameEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;
    private EditText questionEdit;
    private EditText answerEdit;
    private Button joinButton;
    private CustomImageView headImageView;
    /**
     * Points at the capture or crop target; onActivityResult rebuilds the same fixed path when it
     * is null.
     */
    private File tempImageFile;
    private int lastRequest = 0;

    public TitleBar titleBar;
    private EditText genderEdit;


    @Override
    protected void initViews() {
        getSupportActionBar().hide(); // 关闭标题栏

        PrefsUtils.loadUserCredentials(); // 读取用户凭据下载信息

        nameEdit = (EditText) findView(R.id.EditTextNameID);
        passwordEdit = (EditText) findView(R.id.EditTextPwd);
        confirmEdit = (EditText) findView(R.id.EditTextPwdConfirm);
        questionEdit = (EditText) findView(R.id.EditTextQuestion);
        answerEdit = (EditText) findView(R.id.EditTextAnswer);

        headImageView = (CustomImageView) findView(R.id.user_head_portrait);

        joinButton = (Button) findView(R.id.buttonJoin);
        headUpdateButton = (Button) findView(R.id.but_head_update);
        headUpdateButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);

        genderEdit = (EditText) findView(R.id.butGender);
        UserVo user = MyApplication.instance.currentUser;

        if (user != null) {
            // 装入数据
            nameEdit.setText(user.userName);
            passwordEdit.setText(user.password);
            // Places the cursor after the loaded password; a user with a null password would throw
            // here.
            passwordEdit.setSelection(user.password.length());
            confirmEdit.setText(user.password);
            questionEdit.setText(user.question);
            answerEdit.setText(user.answer);
            // Gender 1 shows the man label; every other value shows the woman label.
            if (user.gender == 1) {
                genderEdit.setText(getString(R.string.man));
            } else {
                genderEdit.setText(getString(R.string.woman));
            }
        }

        // 设置图像到用户图像框
        byte[] data = user != null ? user.bitmap_head_portrait : null;
        if (data != null) {
            Bitmap bitmapHeadPortrait = BitmapFactory.decodeByteArray(data, 0, data.length);
            headImageView.setBitmap(bitmapHeadPortrait);
        }

        // Only the left button is visible, and its click finishes the activity.
        titleBar = TitleBar.getTitleBar(this);
        titleBar.setTitle(getString(R.string.action_settings));
        titleBar.setTitleTextColor(getResources().getColor(R.color.white));
        titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        titleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        titleBar.setLeftButtonVisible(View.VISIBLE);
        titleBar.setRightButtonVisible(View.INVISIBLE);
        titleBar.setRightLeftButtonVisible(View.INVISIBLE);
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onRightLeftClick() {

            }

            @Override
            public void onMenuLeftClick() {

                finish();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_update;
    }

    @Override
    protected void initListeners() {

    }

    /**
     * 处理拍照、相册选择和裁剪的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Uri uri = null;
        switch (requestCode) {
            // Camera result: a non-OK result is ignored; otherwise the captured file, rebuilt at
            // the fixed path if the field is null or the file is missing, goes to cropping.
            case 1:
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (tempImageFile == null || !tempImageFile.exists()) {
                    tempImageFile = new File(cameraCacheDir, headPortraitName);
                }
                uri = Uri.fromFile(tempImageFile);
                cropImage(uri);
                break;
            // Album result: no resultCode check, only a non-null data intent, whose uri goes to
            // cropping.
            case 2:
                if (data != null) {
                    uri = data.getData();
                    cropImage(uri);
                }
                break;
            // Crop result: a non-OK result is ignored; otherwise the cropped file is decoded and
            // saved.
            case 3:
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (tempImageFile == null) {
                    tempImageFile = new File(cameraCacheDir, headPortraitName);
                }
                saveHeadPortrait(tempImageFile.getAbsolutePath());
                break;
            default:
                break;
        }
        // Called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 剪切图片
     */
    private void cropImage(Uri uri) {
        // 判断剪切图片的目录是否存在，不存在就创建
        if (!cameraCacheDir.exists()) {
            cameraCacheDir.mkdirs();
        }
        // 剪切后的目标图片文件
        tempImageFile = new File(cameraCacheDir, headPortraitName);
        Uri outUri = Uri.fromFile(tempImageFile);
        // Resolves the picked uri to a file path, which both the FileProvider branch and the
        // KitKat branch rebuild a uri from; below KitKat the incoming uri is used unchanged.
        String path = PathUtil.getPath(this, uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // The content uri needs the read grant so the crop activity can open the file.
            uri = FileProvider.getUriForFile(this, "com.normetia.hc.fileprovider", new
                    File(path));//通过FileProvider创建一个content类型的Uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.putExtra("noFaceDetection", true); // 关闭人脸检测
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(new File(path));
        }
        intent.setDataAndType(uri, "image/*");
        // The output is square at a quarter of the screen width, e.g. 1080 pixels gives 270 by
        // 270; aspect 20:20 keeps the crop box square.
        int windowWidth = MyApplication.instance.screenWidth / 4;
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 20);
        intent.putExtra("aspectY", 20);
        intent.putExtra("outputX", windowWidth);
        intent.putExtra("outputY", windowWidth);
        // The crop is written through a file uri to tempImageFile on every version;
        // onActivityResult request 3 reads it from there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    /**
     * 保存裁剪的头像
     */
    private void saveHeadPortrait(String path) {
        // Nothing happens when the file does not decode: the dialog stays open and the temporary
        // file is kept.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            headImageView.setBitmap(bitmap);
            UserVo user = MyApplication.instance.currentUser;
            // user is the same object as currentUser, so the in-memory portrait changes even if
            // the database update fails.
            user.bitmap_head_portrait = BitmapUtils.toPngBytes(this, bitmap);

            boolean isSaved = UserDao.getInstance().update(user);
            if (pickerDialog != null)
                pickerDialog.dismiss();
            // The temporary file is deleted whether or not the update succeeded.
            if (tempImageFile != null && tempImageFile.exists()) {
                tempImageFile.delete();
            }
            if (isSaved) {
                MyApplication.instance.currentUser.bitmap_head_portrait = user.bitmap_head_portrait;
                Intent intent = new Intent();
                // Result code 1 is set only after a successful save.
                setResult(1, intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_head_update:
                // A new dialog is built on each click, and its listener starts request 1 or 2.
                pickerDialog = new PhotoOptionDialog(this, new PhotoOptionDialog.PhotoOptionListener() {

                    @Override
                    public void onPhotograph() {
                        // The camera needs mounted external storage, since the photo is written
                        // under cameraCacheDir.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            if (!cameraCacheDir.exists()) {
                                cameraCacheDir.mkdirs();
                            }
                            tempImageFile = new File(cameraCacheDir, headPortraitName);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // From Android N a content uri with a read grant is passed as the
                            // output; older versions get a file uri.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                android.net.Uri uri = FileProvider.getUriForFile(UserUpdateActivity.this, "com.normetia.hc" +
                                        ".fileprovider", tempImageFile);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
                            }
                            startActivityForResult(intent, 1);
                        } else {
                            Toast.makeText(UserUpdateActivity.this, "没有SD卡", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onAlbum() {
                        Intent intent = new Intent();
                        // Asks for openable images, using ACTION_GET_CONTENT below KitKat and
                        // ACTION_OPEN_DOCUMENT from KitKat on.
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                        } else {
                            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                        }
                        startActivityForResult(intent, 2);
                    }
                });
                pickerDialog.show();
                break;
            // Validation order: empty password, then a confirm mismatch (toast and return), then
            // empty question, then empty answer; only when all pass are password, question and
            // answer saved. The name and gender fields are never saved.
            case R.id.buttonJoin:
                final UserVo user = MyApplication.instance.currentUser;
                if (user == null) {
                    break;
                }

                final String strPassword = passwordEdit.getText().toString();
                final String strPasswordConfirm = confirmEdit.getText().toString();
                final String strQuestion = questionEdit.getText().toString();
                final String strAnswer = answerEdit.getText().toString();

                int errorStrId = R.string.toast_validate_question;

                if (!TextUtils.isEmpty(strPassword)) {
                    if (!strPassword.equals(strPasswordConfirm)) {
                        errorStrId = R.string.error_incorrect_password;
                        Toast.makeText(UserUpdateActivity.this, getString(errorStrId), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(strQuestion)) {
                        errorStrId = R.string.toast_validate_question;
                    } else if (TextUtils.isEmpty(strAnswer)) {
                        errorStrId = R.string.toast_validate_answer;
                    } else {

                        // Assigned on the shared currentUser object, so a failed update below
                        // still leaves these values in memory, and no toast is shown.
                        user.password = strPassword;
                        user.question = strQuestion;
                        user.answer = strAnswer;

                        if (!UserDao.getInstance().update(user)) {
                            return;
                        }
                        MyApplication.instance.currentUser = user;
                        errorStrId = R.string.save;
                        Toast.makeText(UserUpdateActivity.this, getString(errorStrId), Toast.LENGTH_SHORT).show();

                        return;
                    }
                } else {
                    errorStrId = R.string.toast_validate_password;
                }

                // Shows whichever validation message the checks above chose.
                ToastUtil.show(this, getString(errorStrId));

                break;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
