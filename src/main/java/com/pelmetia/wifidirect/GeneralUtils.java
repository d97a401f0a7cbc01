/*
 * Static helpers for a file-sharing app. They split a path into name and extension, sort a path
 * into a P file-type code by extension, turn a picked content or document Uri into a file-system
 * path, and share an Intent. getFilePathFromContentUri uses the three authority checks to rewrite
 * document Uris into a media or downloads query Uri, then reads the _data column.
 * showTvShareDialog uses isTvMode to choose between the system chooser and a dialog whose rows,
 * built by ShareAppAdapter, launch the chosen app and close that dialog.
 */
package com.pelmetia.wifidirect;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GeneralUtils {
    
	
	/**
	 * Takes the text after the last dot, so "a/b.tar.gz" gives "gz". With no dot, lastIndexOf is
	 * -1 and the whole path comes back. A dot in a folder name counts too, so "dir.v2/readme"
	 * gives "v2/readme".
	 */
	public static String getExtensionFromPath(String filePath){		
		int dotIdx = filePath.lastIndexOf(".");		
		return filePath.substring(dotIdx+1, filePath.length());
	}
	
	/**
	 * Takes the text after the last '/', so "/sdcard/x/a.jpg" gives "a.jpg". A path with no slash
	 * is returned whole.
	 */
	public static String getFileNameFromFilePath(String filePath){		
		int slashIdx = filePath.lastIndexOf("/");		
		return filePath.substring(slashIdx+1, filePath.length());
	}
	
	/**
	 * Returns an absolute path, or null when nothing resolves. After the document branch only the
	 * scheme decides: a content Uri is queried for the first row's _data, a file Uri yields
	 * getPath(), and any other scheme gives null.
	 */
	public static String getFilePathFromContentUri(Context context, Uri selectedItemUri) {
		Log.d(P.Tag, "getFilePathFromContentUri");
		
		// These stay null unless a media document sets an _id filter. The downloads branch puts
		// its id into the Uri itself instead.
		String selection = null;
		String[] selectionArgs = null;
		// Document Uris are resolved per provider before querying the _data column.
		if (DocumentsContract.isDocumentUri(context.getApplicationContext(), selectedItemUri)) {
			if (isExternalStorageDocument(selectedItemUri)) {
				final String docId = DocumentsContract.getDocumentId(selectedItemUri);
				final String[] split = docId.split(":");
				// A document id such as "primary:DCIM/a.jpg" gives "DCIM/a.jpg" under the primary
				// external storage directory; any other volume, such as "1234-5678:DCIM/a.jpg", is
				// mounted under /storage/1234-5678.
				if ("primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return "/storage/" + split[0] + "/" + split[1];
			} else if (isDownloadsDocument(selectedItemUri)) {
				final String id = DocumentsContract.getDocumentId(selectedItemUri);
				// A "raw:" document id already holds a path, so
				// "raw:/storage/emulated/0/Download/a.pdf" gives
				// "/storage/emulated/0/Download/a.pdf" and no query is made.
				if (id.startsWith("raw")) {
					 return id.replace("raw:", "");
				}
				long longId;
				// Any other id must be numeric, e.g. "42" is appended to the public downloads Uri.
				// A non-numeric id ends the lookup with null.
				try {
					longId = Long.valueOf(id);
				} catch (NumberFormatException e) {
					Log.e(P.TAG, e.getMessage(), e);
					return null;
				}
				selectedItemUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), longId);
			} else if (isMediaDocument(selectedItemUri)) {
				final String docId = DocumentsContract.getDocumentId(selectedItemUri);
				final String[] split = docId.split(":");
				// The id's prefix picks the collection, e.g. "image:31" queries the images table
				// with _id = "31". An unknown prefix leaves the document Uri unchanged while the
				// _id filter still applies.
				final String type = split[0];
				if ("image".equals(type)) {
					selectedItemUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					selectedItemUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					selectedItemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				selection = "_id=?";
				selectionArgs = new String[] { split[1] };
			}
		}
		if ("content".equalsIgnoreCase(selectedItemUri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			// Any failure is logged and falls through to null. That includes a provider rejecting
			// the query, a missing _data column, or a null cursor throwing on the next line. The
			// finally block closes the cursor on every path, including the early return.
			try {
				cursor = context.getContentResolver().query(selectedItemUri, projection, selection, selectionArgs, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// An empty result skips the return here and reaches the final null.
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				Log.e(P.TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(selectedItemUri.getScheme())) {
			return selectedItemUri.getPath();
		}
		return null;
	}
	
	
	/**
	 * Lower-cases the text after the last dot and checks the audio list, then picture, then video,
	 * e.g. "Clip.MP4" gives "mp4" and FILE_TYPE_VIDEO. Anything else, including a path with no
	 * dot, stays FILE_TYPE_UNKNOWN. FILE_TYPE_DOC is never produced here.
	 */
	public static int getFileTypeFromFilePath(String pathToFile){
		int fileType = P.FILE_TYPE_UNKNOWN;
		
		int dotIndex = pathToFile.lastIndexOf(".");		
		String ext = pathToFile.substring(dotIndex+1);		
		if(ext.toLowerCase().equals("mp3") ||
				ext.toLowerCase().equals("wav") ||
				ext.toLowerCase().equals("ogg") ||
				ext.toLowerCase().equals("m4a") ||
				ext.toLowerCase().equals("wma") 
				){
			fileType=P.FILE_TYPE_AUDIO;
		}else if (ext.toLowerCase().equals("jpg") ||
				ext.toLowerCase().equals("bmp") ||
				ext.toLowerCase().equals("png") ||
				ext.toLowerCase().equals("jpeg")
				){
			fileType=P.FILE_TYPE_PIC;
		}else if (
				ext.toLowerCase().equals("mp4") ||
				ext.toLowerCase().equals("webm") ||
				ext.toLowerCase().equals("3gp") ||
				ext.toLowerCase().equals("3g2") ||
				ext.toLowerCase().equals("flv") ||
				ext.toLowerCase().equals("avi") ||
				ext.toLowerCase().equals("mpeg") ||
				ext.toLowerCase().equals("asf") ||
				ext.toLowerCase().equals("mpg") ||
				ext.toLowerCase().equals("mov") ||
				ext.toLowerCase().equals("rm") ||
				ext.toLowerCase().equals("swf") ||
				ext.toLowerCase().equals("vob") ||
				ext.toLowerCase().equals("mkv") ||
				ext.toLowerCase().equals("mts") ||
				ext.toLowerCase().equals("m4v") ||
				ext.toLowerCase().equals("h264") ||
				ext.toLowerCase().equals("wmv") 
				
				){
			fileType=P.FILE_TYPE_VIDEO;
		}
		
		
		return fileType;
	}
	
	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is Downloads.
	 */
	public static boolean isDownloadsDocument(Uri uri) {
		// Putting the constant first makes a null authority give false rather than throw.
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

    /**
     * Gives false when the UI mode service is unavailable, so callers take the non-TV path.
     */
    public static boolean isTvMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Off TV this opens the system chooser. On TV it lists, in a custom dialog, the activities
     * that resolve the Intent; if none resolve, it only logs and shows nothing. Any exception
     * while building the dialog falls back to the system chooser.
     */
    public static void showTvShareDialog(final Context context, final Intent originalIntent, final String chooserTitle) {
        try {
            if (!isTvMode(context)) {
                context.startActivity(Intent.createChooser(originalIntent, chooserTitle));
                return;
            }

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(originalIntent, PackageManager.MATCH_DEFAULT_ONLY);
            
            if (activities.isEmpty()) {
                Log.w(P.Tag, "No apps found to handle share intent");
                return;
            }

            // Create custom dialog view
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tv_share, null);
            TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
            titleView.setText(chooserTitle != null ? chooserTitle : context.getString(R.string.share));
            
            RecyclerView recyclerView = dialogView.findViewById(R.id.rv_share_apps);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            
            // The dialog is created before the cancel button and adapter are wired, because both
            // keep it in order to dismiss it.
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .create();
                    
            Button cancelBtn = dialogView.findViewById(R.id.btn_cancel_share);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            ShareAppAdapter adapter = new ShareAppAdapter(context, activities, pm, originalIntent, alertDialog);
                    
            recyclerView.setAdapter(adapter);
            alertDialog.show();
            
        } catch (Exception e) {
            Log.e(P.Tag, "Error showing TV share dialog", e);
            context.startActivity(Intent.createChooser(originalIntent, chooserTitle));
        }
    }

    /**
     * Binds one row per resolved activity and launches the one picked. The list and PackageManager
     * come from showTvShareDialog's query.
     */
    private static class ShareAppAdapter extends RecyclerView.Adapter<ShareAppAdapter.ViewHolder> {
        private final Context context;
        private final List<ResolveInfo> apps;
        private final PackageManager pm;
        private final Intent originalIntent;
        private final AlertDialog dialog;

        public ShareAppAdapter(Context context, List<ResolveInfo> apps, PackageManager pm, Intent originalIntent, AlertDialog dialog) {
            this.context = context;
            this.apps = apps;
            this.pm = pm;
            this.originalIntent = originalIntent;
            this.dialog = dialog;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_tv_share_app, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Label and icon are loaded from the PackageManager on every bind, not cached.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ResolveInfo info = apps.get(position);
            holder.appName.setText(info.loadLabel(pm));
            holder.appIcon.setImageDrawable(info.loadIcon(pm));
            
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A copy of the Intent is pinned to this row's activity, so only that app
                    // receives it and originalIntent stays unchanged for other rows.
                    // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an Activity.
                    // The dialog is dismissed even if the launch throws.
                    Intent explicitIntent = new Intent(originalIntent);
                    explicitIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    explicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(explicitIntent);
                    } catch (Exception e) {
                        Log.e(P.Tag, "Failed to launch selected share app", e);
                    }
                    dialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        /**
         * Holds the icon and name views, looked up once per inflated row.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView appIcon;
            TextView appName;

            ViewHolder(View itemView) {
                super(itemView);
                appIcon = itemView.findViewById(R.id.iv_app_icon);
                appName = itemView.findViewById(R.id.tv_app_name);
            }
        }
    }

}
