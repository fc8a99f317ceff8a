package com.fenrevel.videoeditingkit.mycreations.audioimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenrevel.videoeditingkit.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image at the "imagePath" extra and turns it a quarter turn clockwise on each Rotate.
 * Save writes it back over its file as a JPEG, has the media store scan the file again and
 * returns RESULT_OK, on which ActivityImageOutput rebuilds its list.
 */
public class ActivitEditImage extends Activity {
	ImageView imageView;
	String imagePath;
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_image);
		imagePath = getIntent().getStringExtra("imagePath");
		bitmap = BitmapFactory.decodeFile(imagePath);
		imageView = findViewById(R.id.editImageView);
		imageView.setImageBitmap(bitmap);

		ActivityImageOutput.buttonEffect(findViewById(R.id.btnRotate));
		ActivityImageOutput.buttonEffect(findViewById(R.id.btnSave));
		findViewById(R.id.btnRotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				imageView.setImageBitmap(bitmap);
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FileOutputStream out = new FileOutputStream(imagePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (IOException e) {
					Toast.makeText(ActivitEditImage.this, "Image can not be saved", Toast.LENGTH_SHORT).show();
					return;
				}
				MediaScannerConnection.scanFile(getApplicationContext(), new String[]{imagePath}, null, null);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
