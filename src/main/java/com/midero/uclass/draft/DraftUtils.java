/*
 * Manages per-homework draft images in a Draft folder under the homework's local path, which comes
 * from the entity looked up by local id. Each topic maps to one file named by its id.
 * saveDraftBitmap writes PNGs there after a free-space check, addBitmapBackground flattens each
 * stored draft onto white, and getDraftZipFile packs the folder into one zip.
 */
package com.midero.uclass.draft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Toast;

import com.midero.uclass.R;
import com.midero.uclass.homework.HomeworkDb;
import com.midero.uclass.homework.HomeworkEntity;
import com.midero.uclass.util.LocalFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DraftUtils {

	private Context mContext;
	private HomeworkEntity hmEntity;
	private HomeworkDb mDb;

	public DraftUtils(Context context,String localId) {
		this.mContext = context;
		this.mDb = new HomeworkDb(mContext);
		// Every path method reads hmEntity.localHomeworkFilePath.
		hmEntity = mDb.getHomeworkEntity(localId);
	}
	
	public void addBitmapBackground(){
		File draftDir = getDraftFileDir();
		File[] draftFiles = draftDir.listFiles();
		if(draftFiles == null){
			return;
		}
		for(File draft : draftFiles){
			addWhiteBackground(draft);
		}
	}
	
	public boolean haveDraftFile(){
		File[] drafts = getDraftFileDir().listFiles();
		return drafts!=null && drafts.length > 0;
	}
	
	private void addWhiteBackground(File draft) {
		Bitmap draftBitmap = BitmapFactory.decodeFile(draft.getAbsolutePath());
		Bitmap backgroundBitmap = Bitmap.createBitmap(draftBitmap.getWidth(), draftBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(draftBitmap, 0f, 0f, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		// saveDraftBitmap overwrites the same file and recycles backgroundBitmap, so only
		// draftBitmap is released here.
		saveDraftBitmap(backgroundBitmap,draft);
		draftBitmap.recycle();
	}

	private File getDraftFileDir() {
		File draftDir = new File(hmEntity.localHomeworkFilePath,"Draft");
		if(!draftDir.exists()){
			draftDir.mkdirs();
		}
		return draftDir;
	}
	
	public File getDraftFile(String topicId) {
		File draftDir = getDraftFileDir();
		return new File(draftDir, topicId+".jpg");
	}
	
	public void saveDraftBitmap(Bitmap bitmap,File draftFile) {
		// check for sd free size
		int fileSize = bitmap.getRowBytes() * bitmap.getHeight();
		if (LocalFileUtils.getSdFreeByteSize() < fileSize) {
			Toast.makeText(mContext, R.string.sd_not_enough_to_save_draft,
					Toast.LENGTH_LONG).show();
		} else {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(draftFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				try {
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// The bitmap is recycled whenever a write is attempted, so callers must not use it
				// afterwards; on the low-space path it is left as it was.
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public File getDraftZipFile() {
		File draftZipFile = null;
		File[] draftsFile = getDraftFileDir().listFiles();
		if(draftsFile != null && draftsFile.length > 0){
			// The zip is named by a dashless random UUID and placed beside the Draft folder; null
			// is returned when no drafts exist or zipping throws.
			draftZipFile = new File(hmEntity.localHomeworkFilePath, (UUID.randomUUID().toString().replaceAll("-", "") + ".zip"));
			try {
				LocalFileUtils.zipFile(getDraftFileDir().getAbsolutePath(), draftZipFile.getAbsolutePath());
			} catch (Exception e) {
				draftZipFile = null;
				e.printStackTrace();
			}
		}
		return draftZipFile;
	}
}
