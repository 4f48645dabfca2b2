/*
 * Prepares the local image cache, then either starts the app or requests the missing files. It
 * uses external storage when mounted, otherwise the app's internal files directory, and records
 * that choice on the activity. It reads a stored image version and clears cached files when the
 * server's major version is newer or on a first run. It then checks each listed image for
 * presence, and an unwritable directory ends in an error alert instead.
 */
package com.vellafen.wiztom;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

class StorageSetupTask implements Runnable {
    final FullscreenActivity activity;

    StorageSetupTask(final FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        File outputDirectory;
        // Alert message shown later if the chosen directory cannot be written.
        String storageType;
        // Relative to external storage when mounted, otherwise an absolute internal path
        String storagePath;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storagePath = this.activity.getApplicationContext().getPackageName();
            outputDirectory = new File(Environment.getExternalStorageDirectory(), storagePath);
            storageType = "外部ストレージに書き込めません";
            this.activity._use_external_storage = true;
        } else {
            storagePath = this.activity.getApplicationInfo().dataDir + File.separator + "files";
            outputDirectory = new File(storagePath);
            storageType = "内部ストレージに書き込めません";
            this.activity._use_external_storage = false;
        }

        // Whether the directory is usable is decided by the canWrite check below.
        if (!outputDirectory.exists()) {
            outputDirectory.mkdir();
        }

        if (outputDirectory.canWrite()) {
            // An empty .nomedia file makes the Android media scanner skip these images;
            // createNewFile does nothing if it already exists.
            File noMediaFile = new File(
                    outputDirectory.getPath() + File.separator + ".nomedia");
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
            }

            // Stays empty when no image_version file exists or reading it fails, which later
            // counts as major version 0.
            this.activity.localImageVersion = "";
            FileInputStream fis = null;
            File imageVersionFile;

            try {
                if (this.activity._use_external_storage) {
                    imageVersionFile = new File(Environment.getExternalStorageDirectory(), storagePath + "/image_version");
                } else {
                    imageVersionFile = new File(storagePath + "/image_version");
                }

                if (imageVersionFile.exists()) {
                    fis = new FileInputStream(imageVersionFile);
                    // The buffer is sized from available() and filled by a single read, and the
                    // bytes become the version string in the platform default charset.
                    byte[] versionBytes = new byte[fis.available()];
                    fis.read(versionBytes);
                    this.activity.localImageVersion = new String(versionBytes);
                } else {
                    fis = null;
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (FileNotFoundException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (IOException e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Throwable t) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                // Anything else, including runtime exceptions, is rethrown after the stream is
                // closed.
                throw t;
            }

            // Cached files are cleared when the server's image major version is newer
            int currentMajorVersion = !this.activity._currentVersion.isEmpty() ? Integer.parseInt(this.activity._currentVersion.split("\\.")[0]) : 0;
            // Only the text before the first dot is compared, so server "3.1.0" against stored
            // "2.9.9" gives 3 against 2 and clears the cache.
            int existingMajorVersion = !this.activity.localImageVersion.isEmpty() ? Integer.parseInt(this.activity.localImageVersion.split("\\.")[0]) : 0;

            // A first run forces the same wipe, and the flag is cleared before deleting.
            if (existingMajorVersion < currentMajorVersion || this.activity._first_run) {
                this.activity._first_run = false;
                // Every file except the .nomedia marker is deleted, so all images are then
                // reported missing below.
                for (File file : outputDirectory.listFiles()) {
                    if (!file.equals(noMediaFile)) file.delete();
                }
            }

            String outputPath = storagePath + File.separator;
            ArrayList<String> missingFiles = new ArrayList<String>();
            int missingCount = 0;

            // Each listed image is looked up with '/' replaced by '_', so "bg/town.png" is found
            // as "bg_town.png". The unchanged name is queued when the file is absent.
            for (int fileIndex = 0; fileIndex < this.activity.imageCount; fileIndex++) {
                File checkFile;
                String fileName = this.activity._imageFiles[fileIndex];

                if (this.activity._use_external_storage) {
                    checkFile = new File(Environment.getExternalStorageDirectory(), outputPath + "/" + fileName.replaceAll("/", "_"));
                } else {
                    checkFile = new File(outputPath + "/" + fileName.replaceAll("/", "_"));
                }

                if (!checkFile.exists()) {
                    missingFiles.add(fileName);
                    missingCount++;
                }
            }

            // With every image present the app starts directly. Otherwise the missing names and
            // outputPath, which is relative to external storage when that is in use, go to
            // submitFiles.
            if (missingCount == 0) {
                this.activity.startApp();
            } else {
                this.activity.submitFiles(missingFiles, outputPath);
            }
            return;
        }

        // Reached only when the directory is not writable, and uses the message chosen for that
        // storage type.
        this.activity.showAlert("アプリケーションエラー", storageType, false, 3);
    }
}
