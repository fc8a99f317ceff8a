/*
 * Binds the segments chosen for audio extraction to list rows, one row per VideoSegmentsDetails,
 * showing the name, the path, a Glide-loaded thumbnail and the start, end and length times. Each
 * row's edit and delete icons carry their segment's position in view tags, and the click listeners
 * read those tags back. Edit opens ActivityTrimmerNew through the static
 * ActivitySelectedVideoList.navigation with request code 2222. Delete asks for confirmation, then
 * removes the entry from the shared AppFlags.VIDEO_DETAILS_LIST_AUDIO and messages that activity's
 * handler. Both icons also get a touch listener that darkens them while pressed.
 */
package com.fenrevel.videoeditingkit.videotoaudioextractor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditornew.AppFlags;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<VideoSegmentsDetails> {


    /**
     * The same list handed to the ArrayAdapter constructor, so getView indexes the data the base
     * class counts.
     */
    ArrayList<VideoSegmentsDetails> segments;
    Context context;
    LayoutInflater inflator;
    String[] popUpContents;
    PopupWindow popupWindowCustom;
    public CustomAdapter(Context context, int resource, ArrayList<VideoSegmentsDetails> objects) {
        super(context, resource, objects);
        this.segments = objects;
        this.context = context;


        inflator = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;


        // A recycled row keeps its holder only when it is a LinearLayout; any other view, or null
        // on first use, leads to a fresh inflation with a new holder stored as the tag.
        if (convertView instanceof LinearLayout) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {

            convertView = inflator.inflate(R.layout.adaptor_videolist_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textViewVideoName = convertView.findViewById(R.id.videoName);
            viewHolder.textViewVideoPath = convertView.findViewById(R.id.videoPath);
            viewHolder.textViewTimes = convertView.findViewById(R.id.videoDur);
            viewHolder.thumbnail = convertView.findViewById(R.id.imageView1);
            viewHolder.thumbnail.setPadding(5, 5, 5, 5);
            viewHolder.imgEdit = convertView.findViewById(R.id.imgEdit);
            viewHolder.imgDelete = convertView.findViewById(R.id.imgDelete);
            convertView.setTag(viewHolder);

        }


        VideoSegmentsDetails segment = segments.get(position);
        // Times are milliseconds cast to int, so a segment from 5000 to 8000 shows "00:05 - 00:08
        // | 00:03".
        viewHolder.textViewTimes.setText(getTimeForTrackFormat((int)segment.getStartTime(), true) + " - " + getTimeForTrackFormat((int)segment.getEndTime(), true) + " | " + getTimeForTrackFormat((int)(segment.getEndTime() - segment.getStartTime()), true));
        viewHolder.textViewVideoName.setText(segment.getSegmentName());
        viewHolder.textViewVideoPath.setText(segment.getVideoPath());
        Glide.with(context)
                .load(segment.getVideoPath().toString())
                .placeholder(R.drawable.video_default)
                .error(R.drawable.video_default)
                .into(viewHolder.thumbnail);
        // The edit tag packs path and position as "path##position", and the edit click splits on
        // "##" to get both back.
        viewHolder.imgEdit.setTag(segment.getVideoPath()+"##"+position);
        viewHolder.imgDelete.setTag(segment.getVideoPath());
        // This second setTag replaces the path set just above, so the delete tag ends as the
        // position string that the delete click parses.
        viewHolder.imgDelete.setTag(position+"");
        // Touch and click listeners are set again on every bind, replacing the ones a recycled row
        // held for its previous segment.
        buttonEffect(viewHolder.imgEdit);
        buttonEffect(viewHolder.imgDelete);
        viewHolder.imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag at click time, so it matches the segment the row
                // was last bound to.
                ImageView imgEdit = (ImageView) ((View) v.getParent()).findViewById(R.id.imgEdit);
                    String videoPath = imgEdit.getTag().toString().split("##")[0];
                    int listIndex = Integer.parseInt(imgEdit.getTag().toString().split("##")[1]);
                    Intent intent = new Intent(context, ActivityTrimmerNew.class);
                    intent.putExtra("videouripath", videoPath);
                    intent.putExtra("editMode", true);
                    intent.putExtra("listIndex", listIndex);
                    // The static activity reference starts the trimmer, so the result for request
                    // code 2222 goes to ActivitySelectedVideoList rather than to this adapter's
                    // context.
                    ActivitySelectedVideoList.navigation.startActivityForResult(intent, 2222);

            }
        });
        viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgDelete = (ImageView) ((View) v.getParent()).findViewById(R.id.imgDelete);
                int listIndex = Integer.parseInt(imgDelete.getTag().toString());
                alertForDelete(listIndex);
            }
        });
        return convertView;
    }
    private class ViewHolder {
        TextView textViewVideoName;
        TextView textViewVideoPath;
        TextView textViewTimes;
        ImageView thumbnail;
        ImageView imgEdit;
        ImageView imgDelete;
    }

    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press, a translucent black filter with alpha 0x4D is drawn over the
                // background; release, cancel or scroll clears it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_SCROLL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listeners still fire.
                return false;
            }
        });
    }

    /**
     * Only the OK button acts; it removes the entry at pos.
     */
    public void alertForDelete(final int pos) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Do you want to delete this segment");

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Removes by index from the shared AppFlags list rather than through this
                        // adapter; the empty message 0 to the activity's handler is the only
                        // signal sent afterwards.
                        AppFlags.VIDEO_DETAILS_LIST_AUDIO.remove(pos);
                        ActivitySelectedVideoList.navigation.handler.sendEmptyMessage(0);
                    }
                });
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog's own dismissal.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.create().show();
    }


    /**
     * Formats milliseconds as minutes:seconds with no hour field, so minutes keep growing past 59.
     * For example, 3,725,000 ms gives "62:05". With padMinutes, single-digit minutes get a
     * leading zero, so 65,000 gives "01:05".
     */
    public String getTimeForTrackFormat(int timeInMills, boolean padMinutes) {

        String timeStr;
        int minutes = timeInMills / (1000 * 60);
        // Leftover milliseconds are dropped by integer division, so 65,999 also gives 01:05.
        int seconds = (timeInMills - (1000 * 60) * minutes) / 1000;

        timeStr = (padMinutes && minutes < 10) ? "0" + minutes + ":" : minutes + ":";

        // Single-digit seconds are always zero-padded, unlike minutes.
        timeStr += (seconds < 10) ? "0" + seconds : seconds;

        return timeStr;
    }


}
