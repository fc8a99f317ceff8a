/*
 * Shows the user's saved output in one grid, either audio files from UtilFunctions.listOfSongs or
 * MediaStore images whose path contains CE_VideoEditor/MyImages, with viewFlag choosing which.
 * onCreate sets the shared statics and picks the list from AppFlags.activityType. After that, the
 * two tab buttons and the static handler reload the grid through init or initImages, and both
 * rebuild the adapter and update countimg and the empty message. Tapping an image opens a dialog
 * to view, edit, delete or share it, and edits and deletes end by messaging the handler so the
 * grid reloads. Public methods take an audio path and make it the default ringtone or a contact's
 * ringtone, each after a permission step whose answer returns through onActivityResult or
 * onRequestPermissionsResult.
 */
package com.fenrevel.videoeditingkit.mycreations.audioimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files.CustomAdapter;
import com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files.UtilFunctions;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists either the rows from UtilFunctions.listOfSongs or the images saved under
 * CE_VideoEditor/MyImages. Most state is static so the static helpers and the handler can reach
 * it. instance must be set in onCreate before any of them runs.
 */
public class ActivityImageOutput extends Activity {

    /**
     * Tab that switches the grid to the audio list (viewFlag 1), while mFastButton switches it to
     * the image list (viewFlag 2).
     */
    public LinearLayout mSlowButton;
    public LinearLayout mFastButton;
    /**
     * Underline views under the two tabs, where only the one for the active list is visible.
     */
    View vSlow;
    View vFast;
    TextView currentPath;
    AdView adView;
    /**
     * Audio path kept by setContactRingtone until the contact picker returns with request code 22.
     */
    String FilePath;
    /**
     * Request code for the WRITE_CONTACTS request, matched in onRequestPermissionsResult.
     */
    public static final int RequestPermissionCode = 7;
    /**
     * Shared by the system write-settings screen (onActivityResult) and the runtime request
     * (onRequestPermissionsResult), so both answers lead to setRingtone.
     */
    public static final int CODE_WRITE_SETTINGS_PERMISSION = 8;
    static Button tvViewImg;
    static Button tvEditImg;
    static Button tvDeleteImg;
    static Button tvShareImg;
    /**
     * Request code for ActivitEditImage, and a successful result reloads the grid.
     */
    private static final int RESULT_EDIT_ACTIVITY = 3333;
    /**
     * Closed at the end of initImages, so it is valid only during that call.
     */
    static Cursor imageCursor;
    private FrameLayout adContainerView;
    /**
     * Replaced on every showImageOptions call, so it refers to the dialog opened last.
     */
    static Dialog imageDialog;

    /**
     * Reassigned by init and initImages from instance, so it follows the current activity.
     */
    public static GridView imagegridOutput;
    static LinearLayout emptyMsgText;
    static Settings setting;
    /**
     * Built in the same order as the adapter's rows, so the click position indexes it directly.
     */
    static ArrayList<ImageOutputMediaModel> mGalleryModelList;
    public static ImageOutputAdapter imageGridAdapter;
    /**
     * Row count of whichever list was loaded last, also stored through setting.setVideoCount.
     */
    static int countimg;
    public static ActivityImageOutput instance;
    /**
     * Grid position restored by setAdapter after the image adapter is attached.
     */
    public static int listFirstPos;
    public int flag_isshowallbuceketsOutput = 1;
    List<Integer> videoBucketListOutput = new ArrayList<Integer>();

    public static CustomAdapter customAdapter;
    /**
     * 1 means the audio list and 2 means the image list, and the handler reads it to know which
     * loader to rerun.
     */
    static int viewFlag = 1;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations_image_audio);

        // Settings and instance come first because the static loaders called below read both.
        setting = Settings.getSettings(this);
        instance = this;
        imagegridOutput = findViewById(R.id.simpleListview);
        viewFlag = 1;
        mSlowButton =  findViewById(R.id.btnSlowSpeed);
        mFastButton =  findViewById(R.id.btnFastSpeed);

        buttonEffect(mSlowButton);
        buttonEffect(mFastButton);
        vSlow = findViewById(R.id.vSlow);
        vFast = findViewById(R.id.vFast);

        // activityType 6 opens on the images tab, and 5 or any other value opens on audio.
        if(AppFlags.activityType == 5){
            viewFlag = 1;
        }else if(AppFlags.activityType == 6){
            viewFlag = 2;
        }else{
            viewFlag = 1;
        }

        // Non-buyers see the interstitial on every second arrival. The counter resets only when an
        // ad is really shown, so with no interstitial loaded it keeps growing and the next arrival
        // with an ad shows it.
        if (!setting.getPurchaseFlag()) {
            AppFlags.ActvityOutput_Interstitial = AppFlags.ActvityOutput_Interstitial + 1;
            if (AppFlags.ActvityOutput_Interstitial >= 2) {
                if (MainActivity.interstitial != null) {
                    MainActivity.interstitial.show(this);
                    AppFlags.ActvityOutput_Interstitial = 0;
                }
            }
        }
        mSlowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewFlag = 1;
                init();

                vSlow.setVisibility(View.VISIBLE);
                vFast.setVisibility(View.GONE);
            }
        });

        mFastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewFlag = 2;
                initImages();

                vSlow.setVisibility(View.GONE);
                vFast.setVisibility(View.VISIBLE);

            }
        });

        // Must be looked up before init or initImages runs, because both change its visibility.
        emptyMsgText = findViewById(R.id.emptyView);

        if (viewFlag == 1) {
            init();
            vSlow.setVisibility(View.VISIBLE);
            vFast.setVisibility(View.GONE);
        } else {
            initImages();

            vSlow.setVisibility(View.GONE);
            vFast.setVisibility(View.VISIBLE);
        }

        // countimg was just set by init or initImages, so this follows the list that was loaded.
        if (countimg < 1) {
            emptyMsgText.setVisibility(View.VISIBLE);
        } else {
            emptyMsgText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any confirmed edit reloads the grid through the handler instead of calling the loader
        // directly.
        if (requestCode == ActivityImageOutput.RESULT_EDIT_ACTIVITY && resultCode == Activity.RESULT_OK) {
            try {
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
            }
        }
        // Returned from the contact picker started by setContactRingtone, and the picked contact
        // gets FilePath as a file URI in its custom ringtone column.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            Uri sampleDest = Uri.fromFile(new File(FilePath));

            ContentValues values = new ContentValues();
            // Put file information in content values
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, sampleDest.toString());

            // Update the changed values into phonebook
            getContentResolver().update(contactUri, values, null, null);
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();

        }
        // The write-settings screen's result code is not checked. The permission is read again
        // with canWrite instead, and ringtonePath is the path kept by setRingtoneWithPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && android.provider.Settings.System.canWrite(this)) {
                Log.e("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
                setRingtone(ringtonePath);
            }
        }
    }


    @SuppressLint("Range")
    @SuppressWarnings("unchecked")
    private static void initImages() {

        try {
            // Only _ID, DATA and DISPLAY_NAME are read below, by position 0, 1 and 2 for the
            // entries and by column name in setAdapter.
            String[] projection = new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_TAKEN
            };

            // Clears the earlier results so a failed query leaves no stale adapter or model list
            // behind.
            countimg = 0;
            imageCursor = null;
            imageGridAdapter = null;
            mGalleryModelList = null;
            imagegridOutput.setVisibility(View.VISIBLE);
            // loadInBackground runs the query at once on the calling thread. Rows must have a path
            // containing CE_VideoEditor/MyImages and a size above zero, and they come newest first
            // by date taken.
            imageCursor = new CursorLoader(instance, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + " like ? AND " + MediaStore.Images.Media.SIZE + " > ?", new String[]{"%CE_VideoEditor/MyImages%", "0"}, "datetaken DESC").loadInBackground();

            if (imageCursor != null) {
                countimg = imageCursor.getCount();
                setting.setVideoCount(countimg);
            }
            ArrayList<ImageOutPutBucketEntry> lst = new ArrayList<ImageOutPutBucketEntry>();
            // Walks every row once, and an entry is added only if the list does not already
            // contain an equal one by its equals method. This leaves the cursor past the end, so
            // setAdapter moves to each position itself.
            while (imageCursor != null && imageCursor.moveToNext()) {

                ImageOutPutBucketEntry entry = new ImageOutPutBucketEntry(imageCursor.getInt(0), imageCursor.getString(1), imageCursor.getString(2));
                if (!lst.contains(entry))
                    lst.add(entry);
            }
            imagegridOutput = instance.findViewById(R.id.simpleListview);

            if (imageCursor != null && imageCursor.getCount() > 0) {

                countimg = imageCursor.getCount();

                if (countimg < 1) {
                    emptyMsgText.setVisibility(View.VISIBLE);
                } else {
                    emptyMsgText.setVisibility(View.GONE);
                }

                // The first entry comes from the newest row and supplies the name and id passed to
                // the adapter. It always exists here because a nonempty cursor adds at least one
                // entry.
                setAdapter(imageCursor, lst.get(0).bucketName, lst.get(0).bucketId);
            } else {
                if (countimg >= 1 && imageCursor != null) {
                    emptyMsgText.setVisibility(View.GONE);
                } else {
                    emptyMsgText.setVisibility(View.VISIBLE);
                }
                // With no rows the grid is hidden and a toast tells the user, and init makes the
                // grid visible again.
                imagegridOutput.setVisibility(View.GONE);
                Toast.makeText(instance, "No Image Found.", Toast.LENGTH_SHORT).show();
            }
        } finally {
            // The closing runs after setAdapter has copied every row into the model list, so the
            // adapter never reads this cursor.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }

    @SuppressLint("Range")
    private static void setAdapter(Cursor imageCursor, String bucketName, int bucketId) {

        // Copies each row's path and id, the id as a string, into a model with the flag false, so
        // the grid keeps working after the cursor is closed.
        if (imageCursor.getCount() > 0) {
            mGalleryModelList = new ArrayList<ImageOutputMediaModel>();
            for (int i = 0; i < imageCursor.getCount(); i++) {
                imageCursor.moveToPosition(i);
                int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                ImageOutputMediaModel model = new ImageOutputMediaModel(imageCursor.getString(dataColumnIndex).toString(), imageCursor.getInt(idColumnIndex) + "", false);
                mGalleryModelList.add(model);
            }

            countimg = mGalleryModelList.size();

            // The 0 goes in as the adapter's resource argument, and the bucket name and id are
            // those of the newest entry.
            imageGridAdapter = new ImageOutputAdapter(instance, 0, mGalleryModelList, false, bucketName, bucketId);
            imagegridOutput.setAdapter(imageGridAdapter);
            imagegridOutput.setSelection(listFirstPos);

            imagegridOutput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,View v, int position, long id) {

                    // The tapped row's path is looked up in mGalleryModelList, which has the same
                    // order as the adapter.
                    System.gc();
                    showImageOptions(mGalleryModelList.get(position).url);

                }
            });

            // Registers the grid for context menus on this activity.
            instance.registerForContextMenu(imagegridOutput);

        }
    }

    /**
     * Asks first, and only OK deletes. After the deletion, two nested threads start a media scan
     * of the removed path, and the scan's callback messages the handler, which reloads whichever
     * list viewFlag selects.
     */
    public static void alertForDelete(final String fileToDelete) {

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);

        alert.setTitle("Delete");
        alert.setMessage("Do you want to delete this Image");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The row and the file are removed at once on the thread running the click, before
                // the scan is started.
                deleteFileFromSDCard(fileToDelete);
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                MediaScannerConnection.scanFile(instance, new String[]{fileToDelete}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        handler.sendEmptyMessage(0);
                                    }
                                });
                            }
                        });
                        t.start();
                    }
                });
                t.start();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.create().show();
    }

    private static void deleteFileFromSDCard(String path) {

        // Removes the MediaStore row whose DATA matches the path exactly, then the file itself if
        // it is still on disk. The result of File.delete is not checked.
        instance.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static int convertDpToPx(int size) {
        // Rounds dp to the nearest pixel by adding 0.5 before truncation. For example, 16 dp at
        // density 2.75 gives 44.0 + 0.5 = 44.5, which truncates to 44.
        return (int) (size * instance.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int getDimension() {
        int dimension;
        Display display = instance.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;
        // The shorter side of the display, for example 1080 for a 1080 by 2340 screen in either
        // orientation.
        dimension = (w <= h) ? w : h;
        return dimension;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // A purchase hides the banner on every resume, even after it was resumed above.
        if (setting.getPurchaseFlag() == true) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Any failure while destroying the banner is ignored so super.onDestroy still runs.
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public static void showImageOptions(final String filename) {
        // Each call builds a new full-screen dialog without a title that closes on a tap outside
        // or on back, and every button action dismisses it afterwards.
        imageDialog = new Dialog(instance);
        imageDialog.getWindow();
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = imageDialog.getWindow();

        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        imageDialog.setContentView(R.layout.img_options_dialog);

        imageDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        imageDialog.setCanceledOnTouchOutside(true);
        imageDialog.setCancelable(true);
        imageDialog.show();

        // The buttons are looked up after setContentView and show, so each call gets the new
        // dialog's views.
        tvViewImg = imageDialog.findViewById(R.id.viewImg);
        tvEditImg = imageDialog.findViewById(R.id.editImg);
        tvDeleteImg = imageDialog.findViewById(R.id.deleteImg);
        tvShareImg = imageDialog.findViewById(R.id.shareImg);

        buttonEffect(tvViewImg);
        buttonEffect(tvEditImg);
        buttonEffect(tvDeleteImg);
        buttonEffect(tvShareImg);

        tvViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                // The file is opened through a content URI from the FileProvider whose authority
                // is the package name plus .fileprovider, with read permission granted to the
                // viewer. getUriForFile throws if that provider does not cover the path.
                i.setDataAndType(FileProvider.getUriForFile(instance, instance.getPackageName() + ".fileprovider", new File(filename)), "image/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                instance.startActivity(i);
                imageDialog.dismiss();
            }
        });
        tvEditImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is started for a result so that onActivityResult can reload the grid
                // when it reports RESULT_OK.
                Intent intent = new Intent(instance, ActivitEditImage.class);
                intent.putExtra("imagePath", filename);
                instance.startActivityForResult(intent, ActivityImageOutput.RESULT_EDIT_ACTIVITY);

                imageDialog.dismiss();
            }
        });
        tvDeleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirmation dialog is opened here, and the deletion waits for its OK.
                alertForDelete(filename);
                imageDialog.dismiss();
            }
        });
        tvShareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Video Editor");
                shareIntent.setType("image/jpeg");
                Uri myUri = FileProvider.getUriForFile(instance, instance.getPackageName() + ".fileprovider", new File(filename));
                shareIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                try {
                    // If no app accepts the share, the error is swallowed and the dialog is still
                    // dismissed.
                    instance.startActivity(Intent.createChooser(shareIntent, "Upload image via:"));
                } catch (ActivityNotFoundException ex) {
                }

                imageDialog.dismiss();
            }
        });

    }

    public static void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Shades the background with translucent black while pressed, and lifting
                        // the finger clears the shading.
                        v.getBackground().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's click listener still
                // fires.
                return false;
            }
        });
    }

    /**
     * Finishes the activity, for a view whose click is bound to this method.
     */
    public void actFinish(View v) {
        finish();
    }

    /**
     * Reloads the list chosen by viewFlag. The delete and edit paths send it an empty message
     * rather than calling the loaders from their own threads.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (viewFlag == 1) {
                init();
            } else {
                initImages();
            }
        }
    };


    private static void init() {
        try {
            // Empties the old song list before it is replaced, and any error while clearing is
            // ignored.
            if (UtilFunctions.SONGS_LIST != null && UtilFunctions.SONGS_LIST.size() > 0) {
                UtilFunctions.SONGS_LIST.clear();
            }
        } catch (Exception e) {
        }
        imagegridOutput = null;
        System.gc();
        imagegridOutput = instance.findViewById(R.id.simpleListview);
        // initImages hides the grid when there is no image.
        imagegridOutput.setVisibility(View.VISIBLE);
        // An empty listener replaces the image listener that setAdapter may have set, so tapping
        // an audio row does nothing here.
        imagegridOutput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long row) {
            }
        });

        // countimg and the stored count follow the new song list.
        UtilFunctions.SONGS_LIST = UtilFunctions.listOfSongs(instance);
        countimg = UtilFunctions.SONGS_LIST.size();
        setting.setVideoCount(countimg);
        // Changes the empty message only when its shown state disagrees with the new count, for
        // example hiding it when it is shown and 3 songs were found.
        if (emptyMsgText.isShown() && countimg > 0) {
            emptyMsgText.setVisibility(View.GONE);
        } else if (!emptyMsgText.isShown() && countimg < 1) {
            emptyMsgText.setVisibility(View.VISIBLE);
        }

        customAdapter = null;
        System.gc();
        // The adapter gets the song list with the video list item layout, and fast scroll helps
        // with long lists.
        customAdapter = new CustomAdapter(instance, R.layout.adaptor_videolistitem, UtilFunctions.SONGS_LIST);
        imagegridOutput.setAdapter(customAdapter);
        imagegridOutput.setFastScrollEnabled(true);

    }

    /**
     * The path waits in FilePath until the contact picker returns with code 22 in
     * onActivityResult.
     */
    public void setContactRingtone(String audiopath) {
        FilePath = audiopath;
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 22);
    }

    String ringtonePath;

    /**
     * Keeps the path in ringtonePath and sets it at once if writing system settings is allowed. If
     * not, it asks through the write-settings screen on M and later, or through a runtime request
     * before M. Either answer later calls setRingtone with the kept path.
     */
    public void setRingtoneWithPermission(String audiopath) {
        Log.e("TAG", "youDesirePermissionCode");

        ringtonePath = audiopath;

        boolean permission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later only canWrite reflects this special permission, so
            // checkSelfPermission is used only on older versions.
            permission = android.provider.Settings.System.canWrite(this);
        } else {
            int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_SETTINGS);
            if (result == PackageManager.PERMISSION_GRANTED) {
                permission = true;
            } else {
                permission = false;
            }
        }
        if (permission) {
            setRingtone(ringtonePath);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens this app's own toggle on the settings screen.
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
            }
        }

    }

    /**
     * Copies the file to media/ringtone/myRingTone.mp3 in external storage, so each call
     * overwrites the last copy. The copy is then added to MediaStore as ringtone, notification and
     * alarm, and made the default ringtone. When the copy fails, it says so and sets nothing.
     * Errors from setting the default are ignored.
     */
    public void setRingtone(String audiopath) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
        File dir = new File(path);
        // mkdirs makes every missing parent directory, and it does nothing if the directory
        // already exists.
        dir.mkdirs();
        File samplePath = new File(audiopath);
        File sampleDest = new File(path + "/myRingTone.mp3");
        final Uri sampleUri = Uri.parse(audiopath);
        if (!copyFile(samplePath, sampleDest)) {
            Toast.makeText(this, "Ringtone not set!", Toast.LENGTH_SHORT).show();
            return;
        }
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        // The row describes the copy, not the source, and its size is read after the copy so it
        // matches the written file.
        values.put(MediaStore.MediaColumns.DATA, sampleDest.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, sampleDest.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content URI, internal or external audio, is chosen from the copy's path, and the new
        // row's URI becomes the default ringtone.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sampleDest.getAbsolutePath());
        Uri newUri = contentResolver.insert(uri, values);

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {

        }
    }

    /**
     * Copies src into dst in one transfer, starting at position 0. If src is missing it returns
     * without writing. Returns false when src is missing or the copy fails.
     */
    private boolean copyFile(File src, File dst) {
        if (!src.exists()) {
            return false;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // The output stream opens dst for writing and truncates it, so an older and longer
            // copy leaves no tail behind.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            if (outChannel != null && inChannel != null) {
                // transferFrom copies inChannel.size() bytes to dst from position 0. For a 200000
                // byte source, bytes 0 to 199999 of dst are written.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            if (inChannel == null) return false;
            inChannel.close();
            if (outChannel != null) outChannel.close();
            return true;
        } catch (final Exception e) {
            return false;
        } finally {
            // On success both channels are closed a second time here, which has no effect on
            // channels that are already closed. On an exception this is where they are released,
            // and a failure while closing is only logged.
            if (inChannel != null) {
                try {
                    inChannel.close();
                    if (outChannel != null) outChannel.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the path for onRequestPermissionsResult, which picks a contact only if WRITE_CONTACTS
     * is granted.
     */
    public void requestContactsPermission(String audiopath) {
        this.contactRingtonePath = audiopath;
        ActivityCompat.requestPermissions(ActivityImageOutput.this, new String[]{android.Manifest.permission.WRITE_CONTACTS}, RequestPermissionCode);
    }

    String contactRingtonePath;

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:
                // An empty result array, as when the request is interrupted, shows nothing and
                // does nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(ActivityImageOutput.this, "Permission Granted", Toast.LENGTH_LONG).show();
                        setContactRingtone(contactRingtonePath);
                    } else {
                        Toast.makeText(ActivityImageOutput.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CODE_WRITE_SETTINGS_PERMISSION:
                // This branch is reached only by the runtime request made before M, and there a
                // grant sets the kept ringtonePath.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtonePath);
                }
                break;
        }
    }

    public boolean CheckingPermissionIsEnabledOrNot() {

        // Reports only whether WRITE_CONTACTS is granted now, and requests nothing.
        int permissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_CONTACTS);
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    private void loadBanner() {
        adContainerView = findViewById(R.id.ad_banner_container);
        // The AdView is built and assigned even when offline, so the lifecycle methods above still
        // resume, pause and destroy it. It is attached and loaded only when AppFlags.isOnline is
        // true.
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.adMobId));
        adView.setAdSize(getAdSize());

        if (AppFlags.isOnline(this) == true) {
            adContainerView.removeAllViews();
            adContainerView.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    public AdSize getAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int adWidthPixels = displayMetrics.widthPixels;

        // On R and later the width comes from the current window's bounds, and before that from
        // the display metrics width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            adWidthPixels = bounds.width();
        }
        // Converts pixels to dp for the anchored adaptive banner, for example 1080 px at density
        // 2.625 gives 411.4, truncated to 411.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
