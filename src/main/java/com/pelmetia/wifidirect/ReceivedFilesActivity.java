/*
 * Lists the regular files in the output folder in a RecyclerView and lets the user share one file
 * or all of them at once. onCreate fills the shared fileList through loadFiles, and FileAdapter
 * reads that same list object, so a refresh clears and refills it in place and then notifies the
 * adapter. Sharing everything zips the list on a single background thread, then returns to the UI
 * thread to pass the archive to shareFile. shareFile wraps a file in a FileProvider content URI
 * and opens either a TV share dialog or the standard chooser.
 */
package com.pelmetia.wifidirect;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReceivedFilesActivity extends Activity {

    private RecyclerView recyclerView;
    private TextView tvEmptyState;
    private Button btnShareAll;
    private FileAdapter adapter;
    private List<File> fileList;
    private ExecutorService executorService;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        if (P.isDarkTheme(getApplicationContext())) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_files);
        setTitle(R.string.received_files_title);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("received_files_view", null);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view_files);
        tvEmptyState = findViewById(R.id.tv_empty_state);
        btnShareAll = findViewById(R.id.btn_share_all);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        fileList = new ArrayList<>();
        // The adapter keeps a reference to fileList rather than a copy, which is why loadFiles
        // mutates the list in place.
        adapter = new FileAdapter(fileList);
        recyclerView.setAdapter(adapter);

        loadFiles();

        btnShareAll.setOnClickListener(v -> shareAllFiles());

        // A click can only arrive after onCreate returns, so the executor exists before
        // shareAllFiles can use it. A single thread means zip jobs run one after another.
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_received_files, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdown lets a running zip job finish; its UI callbacks check isFinishing and
            // isDestroyed before touching views.
            executorService.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is the up arrow enabled in onCreate; it closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_share_all) {
            shareAllFiles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadFiles() {
        String outputFolderPath = P.getOutputFolder(this);
        File outputFolder = new File(outputFolderPath);
        if (!outputFolder.exists()) {
            // The mkdirs result is not checked; if the folder still does not exist, listFiles
            // returns null and the empty-state text is shown.
            outputFolder.mkdirs();
        }
        File[] files = outputFolder.listFiles();
        fileList.clear();
        // The empty-state text is chosen from the raw listing, before subdirectories are filtered
        // out below.
        if (files != null && files.length != 0) {
            tvEmptyState.setVisibility(View.GONE);
            for (File file : files) {
                // Only regular files are listed, so subdirectories are skipped. An archive left by
                // an earlier share-all sits in this folder and is listed too.
                if (file.isFile()) {
                    fileList.add(file);
                }
            }
        } else {
            tvEmptyState.setVisibility(View.VISIBLE);
            tvEmptyState.setText(R.string.no_files_found);
        }
        adapter.notifyDataSetChanged();
    }

    private void shareAllFiles() {
        if (fileList.isEmpty()) {
            Toast.makeText(this, R.string.empty_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        mFirebaseAnalytics.logEvent("share_all_files", null);
        // The button stays disabled until the background job reports back from either the success
        // or the IOException path.
        btnShareAll.setEnabled(false);
        Toast.makeText(this, "Zipping files...", Toast.LENGTH_SHORT).show();

        executorService.execute(() -> {
            // The archive is written into the same folder whose files are being zipped, under a
            // fixed name. Any earlier archive is therefore deleted, and zipFiles skips an entry
            // with this name.
            File zipFile = new File(P.getOutputFolder(this), "received_files.zip");
            if (zipFile.exists()) {
                zipFile.delete();
            }
            try {
                zipFiles(fileList, zipFile);
                runOnUiThread(() -> {
                    // The activity may have been closed while zipping, so neither the button nor
                    // the chooser is touched in that case.
                    if (isFinishing() || isDestroyed()) return;
                    btnShareAll.setEnabled(true);
                    shareFile(zipFile);
                });
            } catch (IOException e) {
                Log.e("WifiDirect", "Error creating zip file", e);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    btnShareAll.setEnabled(true);
                    Toast.makeText(this, "Error creating zip file", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void shareFile(File file) {
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority; the outer catch reports that case.
            Uri fileUri = FileProvider.getUriForFile(this,
                    "com.pelmetia.wifidirect.fileprovider", file);

            mFirebaseAnalytics.logEvent("share_file", null);

            Log.d("WifiDirect", "Sharing file: " + file.getAbsolutePath());
            Log.d("WifiDirect", "File URI: " + fileUri.toString());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard MIME type lets any receiver offer itself. Setting ClipData together
            // with the read-grant flag lets the URI permission reach the app picked through the
            // chooser.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setClipData(ClipData.newRawUri("File to share", fileUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d("WifiDirect", "Removed FLAG_ACTIVITY_NEW_TASK, check if ok");


            // In TV mode a custom dialog replaces the system chooser. Both branches catch failures
            // and report them in a toast instead of crashing.
            if (GeneralUtils.isTvMode(this)) {
                Log.d("WifiDirect", "Starting Custom chooser...");
                try {
                    GeneralUtils.showTvShareDialog(this, shareIntent, getString(R.string.share));
                    Log.d("WifiDirect", "Custom Chooser started successfully.");
                } catch (Exception e) {
                    Log.e("WifiDirect", "Error starting custom chooser", e);
                    Toast.makeText(this, "Error starting custom chooser: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("WifiDirect", "Starting standard chooser...");
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    Log.d("WifiDirect", "Standard Chooser started successfully.");

                } catch (Exception e) {
                    Log.e("WifiDirect", "Error starting standard chooser", e);
                    Toast.makeText(this, "Error starting standard chooser: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        } catch (IllegalArgumentException e) {
            Log.e("WifiDirect", "FileProvider error", e);
            Toast.makeText(this, "FileProvider error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void zipFiles(List<File> files, File zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // Matching by name alone skips any file called received_files.zip, including the
                // archive being written.
                if (file.getName().equals(zipFile.getName()) || file.isDirectory()) {
                    continue;
                }
                // Each file is copied in chunks of up to 1024 bytes. For example, a 2500-byte file
                // is written as 1024, 1024 and 452 bytes, and the loop ends when read returns -1.
                byte[] buffer = new byte[1024];
                try (FileInputStream fis = new FileInputStream(file)) {
                    // Entries use only the bare file name, so the archive is flat.
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        /**
         * This is the activity's fileList, so changes made by loadFiles show up after
         * notifyDataSetChanged.
         */
        private List<File> files;

        public FileAdapter(List<File> files) {
            this.files = files;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_received_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            File file = files.get(position);
            holder.tvFileName.setText(file.getName());
            // The listener is rebound on every bind because holders are recycled; each binding
            // captures the file for its current position.
            holder.btnShare.setOnClickListener(v -> shareFile(file));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Caches the row's name label and share button so that binding avoids repeated
         * findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvFileName;
            ImageButton btnShare;

            public ViewHolder(View itemView) {
                super(itemView);
                tvFileName = itemView.findViewById(R.id.tv_file_name);
                btnShare = itemView.findViewById(R.id.btn_share_file);
            }
        }
    }
}
