/*
 * Captures screen areas to JPEG files, saves images into the public Pictures directory, and opens
 * a mail chooser with an optional image attached. It uses the host activity for assets, display
 * size, logging and permission checks. Capture goes through screenShotInterface, whose callback
 * delivers a Bitmap; when that Bitmap is null, a magenta placeholder sized from percentage area
 * values is written instead. Saving without storage permission is deferred: the work is parked in
 * pendingForPermissionSaveAction or pendingForPermissionSaveThread and replayed by
 * saveAfterGettingPermissions. An area save also caches a capture in cachedScreenshot first, and
 * the next takeScreenShot writes that bitmap and clears it. setMainActivity and
 * setScreenShotInterface must be called before the methods that dereference those fields.
 */
package com.privotec.mobile.acs.services;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Display;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Singleton
public class EmailComposerService {

	@Inject
	ApplicationService applicationService;

    /**
     * Source of every capture; cacheScreenShot and takeScreenShot both wait on its callback, so it
     * must be set before either runs.
     */
    private TakeScreenShotInterface screenShotInterface;

    /**
     * Receives whether the JPEG file was written; takeScreenShot invokes it with the outcome.
     */
    private interface ScreenshotSavedDelegate {
        void onScreenShotSaved(boolean succeeded);
    }

    /**
     * Signals that cachedScreenshot has been filled, either with the capture or with the
     * placeholder.
     */
    private interface ScreenshotCachedDelegate {
        void onScreenShotCached();
    }
    /**
     * Set by cacheScreenShot and consumed by the next takeScreenShot, which writes it instead of
     * capturing and then clears it, even when writing fails.
     */
    private Bitmap cachedScreenshot;

    private BaseActivity mainActivity;

	/**
	 * Deferred move-into-gallery work from saveToPhotoGallery(String); saveAfterGettingPermissions
	 * runs it on whatever thread calls that method.
	 */
	private Runnable pendingForPermissionSaveAction;
	/**
	 * Deferred area save from the coordinate overload of saveToPhotoGallery, kept unstarted
	 * because a Thread can be started only once.
	 */
	private Thread pendingForPermissionSaveThread;

	public void setMainActivity(BaseActivity argMainActivity) {
		mainActivity = argMainActivity;
	}

    public void setScreenShotInterface(TakeScreenShotInterface screenShotInterface) {
        this.screenShotInterface = screenShotInterface;
    }

	/**
	 * Reads an asset at the given path into a string; any failure yields null, with details
	 * printed only when the activity has logging on.
	 */
	public String getHTMLContents(final String argURL) {

		AssetManager assetManager = mainActivity.getAssets();
		try {
			InputStream inputStream = assetManager.open(argURL);
			return ReadTextFile(inputStream);

		} catch (IOException e) {
            if (mainActivity.isLogEnable()) {
                System.out.println("Could not read File!!");
                e.printStackTrace();
            }
		} catch (Exception e) {
            if(mainActivity.isLogEnable()) {
                System.out.println("Something's wrong in reading file");
                e.printStackTrace();
            }
		}

		return null;
	}

	/**
	 * Drains the stream in 1024-byte chunks and decodes the collected bytes with the platform
	 * default charset through toString. If a read throws, whatever was gathered before the error
	 * is returned rather than null.
	 */
	public String ReadTextFile(InputStream inputStream) {
		ByteArrayOutputStream baf;
		int bytesRead;
		byte[] buffer = new byte[1024];

		baf = new ByteArrayOutputStream();
		try {
			// copy only the bytes actually read, until the end of the stream
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				baf.write(buffer, 0, bytesRead);
			}
			// Closing a ByteArrayOutputStream has no effect, so toString below still returns the
			// collected bytes.
			baf.close();
			inputStream.close();
		} catch (IOException e) {
            if(mainActivity.isLogEnable()) {
			    System.out.println("Something's wrong in reading the file");
			    e.printStackTrace();
            }
		}
		return baf.toString();
	}

	private boolean hasStoragePermission() {
		Context context = this.mainActivity.getApplicationContext();
		return PermissionsManager.getInstance().hasSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, this.mainActivity);
	}

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE only when it is missing, passing request code 3, then checks
	 * again. Both callers in this class ignore the returned flag and leave the remaining work to
	 * saveAfterGettingPermissions.
	 */
	private boolean requestStoragePermissions() {
		Context context = this.mainActivity.getApplicationContext();
		if (!PermissionsManager.getInstance().hasSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, this.mainActivity)) {
			PermissionsManager.getInstance().requestAllPermissions(this.mainActivity,
					PermissionsManager.getInstance().asArray(Manifest.permission.WRITE_EXTERNAL_STORAGE), 3);
		}

		return PermissionsManager.getInstance().hasSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, this.mainActivity);
	}

    /**
     * Saves a capture of the given area under a timestamped name in the public Pictures directory.
     * With permission, the work starts at once on a new thread. Without it, a capture is cached
     * now and the thread is parked until saveAfterGettingPermissions starts it.
     */
    public void saveToPhotoGallery(final float originX, final float originY, final float areaWidth, final float areaHeight) {

        final File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        java.util.Date date = new java.util.Date();
        // hh is the 12-hour field, so at 15:04:09 the time part reads 030409. The name is fixed
        // here at call time, even if the thread starts later.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-hhmmss");
        StringBuilder rightNow = new StringBuilder(sdf.format(date));

        final File screenShotFile = new File(externalStorageDirectory, rightNow + ".jpg");

        final Thread thread = new Thread(){
            public void run()
            {
                // Unmounted or read-only storage ends the save silently, with no delegate call and
                // no log.
                if (!checkExternalMedia())
                    return;

                // Removes any file already at that name, such as one from an earlier save within
                // the same second, so the capture is written fresh.
                screenShotFile.delete();

                // When cachedScreenshot was filled by the no-permission path below, this writes
                // that bitmap and ignores the area arguments.
                takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, areaWidth, areaHeight, new ScreenshotSavedDelegate() {
                    @Override
                    public void onScreenShotSaved(boolean succeeded) {
                        if (!succeeded) {
                            mainActivity.log("Screenshot wasn't created.");
                            return;
                        }

                        // Asks the media scanner to index the new file so gallery apps list it;
                        // the listener only logs the resulting path and URI.
                        MediaScannerConnection.scanFile(applicationService.getContext(), new String[]{
                                        screenShotFile.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        mainActivity.log("ExternalStorageScanned" + " " + path + ":");
                                        mainActivity.log("ExternalStorage-> uri=" + uri);
                                    }
                                });
                    }
                });
            }
        };

        // A previously parked thread is discarded rather than started when permission is already
        // present.
        if (hasStoragePermission()) {
            thread.start();
            pendingForPermissionSaveThread = null;
            return;
        }

        // The capture is taken before the permission request, so the saved image shows the screen
        // as it was when this method was called, not a later capture. The request is made only
        // once the cache is filled.
        cacheScreenShot(originX, originY, areaWidth, areaHeight, new ScreenshotCachedDelegate() {
            @Override
            public void onScreenShotCached() {
                requestStoragePermissions();
            }
        });
        // Parked for saveAfterGettingPermissions; if a path-based save is also pending, that one
        // runs instead and this thread is dropped.
        pendingForPermissionSaveThread = thread;
    }

    /**
     * Moves an existing image file into the public Pictures directory under a timestamped .jpg
     * name and has it scanned. With permission, this runs synchronously on the caller's thread;
     * without it, the runnable is parked for saveAfterGettingPermissions.
     */
    public void saveToPhotoGallery(final String fileName) {

        final Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                File embeddedScreenShot = new File(fileName);
                File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                // The timestamp is taken when the runnable runs, so a deferred move is named for
                // the moment saveAfterGettingPermissions replays it, not for the original request.
                java.util.Date date = new java.util.Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-hhmmss");
                StringBuilder rightNow = new StringBuilder(sdf.format(date));

                File destFile = new File(externalStorageDirectory, rightNow + ".jpg");

                // renameTo reports failure by returning false rather than throwing, and a move
                // between different file systems can fail this way.
                boolean success = embeddedScreenShot.renameTo(destFile);

                if(success) {
                    System.out.println("File is moved successfuly!");

                    MediaScannerConnection.scanFile(applicationService.getContext(), new String[]{
                                    destFile.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    mainActivity.log("ExternalStorageScanned" + " " + path + ":");
                                    mainActivity.log("ExternalStorage-> uri=" + uri);
                                }
                            });

                } else {
                    System.out.println("File is failed to move!");
                }
            }
        };

        if (hasStoragePermission()) {
            saveRunnable.run();
            pendingForPermissionSaveAction = null;
            return;
        }

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestStoragePermissions();
            }
        });

        // run() executes the permission request on the current thread; no separate thread is
        // started.
        thread.run();

        // Parked after the request returns; a parked area-save thread may also stay set, but
        // saveAfterGettingPermissions gives this action priority.
        pendingForPermissionSaveAction = saveRunnable;
    }

	/**
	 * Replays at most one parked save: the move action if present, otherwise the area-save thread.
	 * Clearing both afterwards keeps a later call from repeating the work or from starting the
	 * same Thread twice, which would throw IllegalThreadStateException.
	 */
	public void saveAfterGettingPermissions() {
        if (pendingForPermissionSaveAction != null) {
            pendingForPermissionSaveAction.run();
        } else if (pendingForPermissionSaveThread != null) {
            pendingForPermissionSaveThread.start();
        }

        pendingForPermissionSaveAction = null;
		pendingForPermissionSaveThread = null;
    }

    /**
     * Builds an HTML send intent on a background thread and shows the chooser on the UI thread. A
     * non-empty attachmentFilePath attaches that existing file after re-encoding it in place.
     * Otherwise, with takeCapture set, a fresh capture of the area is written to a fixed file name
     * and attached.
     */
    public void sendMail(final String mailTo,
                         final String mailSubject,
                         final String mailBody,
                         final String attachmentFilePath,
                         final float originX,
                         final float originY,
                         final float areaWidth,
                         final float areaHeight,
                         final boolean takeCapture){

        final File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name is fixed, so each mailed capture overwrites the previous one.
        final File screenShotFile = new File(externalStorageDirectory, "PrivoTecScreenShot.jpg");

        Thread thread = new Thread(){

            public void run()
            {
                final Intent email = new Intent(Intent.ACTION_SEND);

                email.setType("text/html");
                // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in
                // one.
                email.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
                email.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                // The body is converted from HTML markup to styled text before being put in the
                // extra.
                email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));

                if(attachmentFilePath != null && attachmentFilePath.length() != 0) {
                    // The attachment is considered only when the app's external files directory is
                    // available; otherwise the mail goes out without it and nothing is logged.
                    if (applicationService.getExternalFilesDir() != null) {

                        File imageFile = new File("", attachmentFilePath);
                        if (imageFile.exists()) {

                            // The file is decoded and re-compressed as JPEG quality 60 over the
                            // same path before it is attached. A write failure is only printed,
                            // and the file is still attached afterwards.
                            Bitmap attachmentBitmap = BitmapFactory.decodeFile(attachmentFilePath, null);

                            try {
                                FileOutputStream out = new FileOutputStream(attachmentFilePath);

                                attachmentBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                                out.flush();
                                out.close();

                            } catch (FileNotFoundException e) {
                                System.out.println("Screenshot wasn't created.");
                            } catch (IOException e) {
                                System.out.println("Screenshot wasn't created.");
                            }
                            Uri uri = Uri.fromFile(imageFile);
                            email.putExtra(Intent.EXTRA_STREAM, uri);
                        } else {
                            mainActivity.log("Screenshot wasn't created.");
                        }
                    }
                } else {
                    if(takeCapture) {
                        // Unmounted or read-only storage skips the capture, and the mail goes out
                        // without an attachment.
                        if (checkExternalMedia()) {
                            // Deleting first means the exists() check in the delegate sees only a
                            // file written by this capture, not a stale one from an earlier mail.
                            screenShotFile.delete();

                            // The stream extra reaches the intent only if this delegate runs
                            // before the chooser runnable builds the chooser. With a cached
                            // bitmap, the delegate runs synchronously inside takeScreenShot.
                            takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, areaWidth, areaHeight, new ScreenshotSavedDelegate() {
                                @Override
                                public void onScreenShotSaved(boolean succeeded) {
                                    if(succeeded) {
                                        if (!screenShotFile.exists()) {
                                            mainActivity.log("Screenshot wasn't created.");
                                        } else {
                                            Uri uri = Uri.fromFile(screenShotFile);
                                            email.putExtra(Intent.EXTRA_STREAM, uri);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                try {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.startActivity(Intent.createChooser(email, "Send mail..."));
                        }
                    }
                    );
                } catch (ActivityNotFoundException ex) {
                    mainActivity.log("There are no email clients installed.");
                }

            }
        };
        thread.start();
    }

    /**
     * Probes whether the public Pictures directory is writable by creating a fixed-name file there
     * and leaving it in place. createNewFile's result is ignored and exists() decides, so a file
     * left by an earlier call also yields true. An IOException is printed and gives false unless
     * the file already exists.
     */
    public boolean canSave() {
        if (!checkExternalMedia()) {
            return false;
        }

        File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // creates a file under the public Pictures directory:
        File tempFile = new File(externalStorageDirectory, "DemoPicture.jpg");
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile.exists();
    }

	/**
	 * True only for MEDIA_MOUNTED; read-only, removed or shared media all count as unavailable.
	 */
	public boolean checkExternalMedia() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats the current time in the PST zone rather than the device zone. hh is the 12-hour
	 * field with no AM/PM marker, so 15:07 there prints as 03:07.
	 */
	public String getDateTime() {

		DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy_hh:mm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("PST"));
		Date date = new Date();

		return dateFormat.format(date);
	}

    /**
     * Captures the area into cachedScreenshot for a later takeScreenShot, then calls the delegate.
     * A null capture is replaced by a magenta placeholder that treats areaWidth and areaHeight as
     * percentages of the display and ignores the origin. On a 1080 by 1920 display, 50 and 25 give
     * 540 by 480, and a width of 33.3 gives ceil(359.64) = 360. A zero area gives a zero
     * dimension, which Bitmap.createBitmap rejects with an exception.
     */
    public void cacheScreenShot(float originX, float originY, float areaWidth, float areaHeight, final ScreenshotCachedDelegate delegate) {
        screenShotInterface.takeScreenShot(originX, originY, areaWidth, areaHeight, new TakeScreenShotInterface.ScreenshotDelegate() {
            @Override
            public void onCapturedScreenShot(Bitmap screenShot) {
                EmailComposerService.this.cachedScreenshot = screenShot;

                if (EmailComposerService.this.cachedScreenshot == null) {
                    Log.d("Screenshot", "Cached screenshot IS NULL(will be monochrome?)");

                    Display display = EmailComposerService.this.mainActivity.getWindowManager().getDefaultDisplay();
                    int width = (int) Math.ceil((display.getWidth() * areaWidth) / 100.);
                    int height = (int) Math.ceil((display.getHeight() * areaHeight) / 100.);

                    Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
                    EmailComposerService.this.cachedScreenshot = Bitmap.createBitmap(width, height, conf);
                    EmailComposerService.this.cachedScreenshot.eraseColor(Color.MAGENTA);
                }

                // Compares every pixel with the one at (0,0) only to log a uniform result, which
                // the magenta placeholder always is. The outcome doesn't change what is cached or
                // whether the delegate runs.
                boolean bitmapIsMonochrome = true;
                int referenceColor = EmailComposerService.this.cachedScreenshot.getPixel(0, 0);
                for (int x = 0; x < EmailComposerService.this.cachedScreenshot.getWidth(); ++x)
                    for (int y = 0; y < EmailComposerService.this.cachedScreenshot.getHeight(); ++y)
                        if (EmailComposerService.this.cachedScreenshot.getPixel(x, y) != referenceColor) {
                            bitmapIsMonochrome = false;
                            break;
                        }

                if (bitmapIsMonochrome) {
                    Log.d("Screenshot", "Cached screenshot is monochrome");
                }
                delegate.onScreenShotCached();
            }
        });
    }

	/**
	 * Writes cachedScreenshot as JPEG quality 80 to the path, creating parent directories, and
	 * requests a media scan. Any exception, including a null cache or a path with no parent
	 * directory, is printed and gives false. True means the file was written and the scan
	 * requested; scanFile reports completion later through its listener.
	 */
	public boolean saveCachedScreenShot(String filename) {
        try {
            File file = new File(filename);
            file.getParentFile().mkdirs();
            OutputStream fout = new FileOutputStream(file);
            cachedScreenshot.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            fout.flush();
            fout.close();

            MediaScannerConnection.scanFile(applicationService.getContext(),
                    new String[]{
                            file.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            mainActivity.log("ExternalStorageScanned" + " " + path + ":");
                            mainActivity.log("ExternalStorage-> uri=" + uri);
                        }
                    });

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}

    /**
     * Writes a JPEG for the given area to filename and reports the outcome to the delegate. A
     * cached bitmap takes precedence and is cleared whatever the save result, so the next call
     * captures afresh. Otherwise the interface's callback supplies the bitmap, and the same
     * magenta placeholder is used when it delivers null.
     */
    public void takeScreenShot(
            final String filename,
            final float originX,
            final float originY,
            final float areaWidth,
            final float areaHeight,
            final ScreenshotSavedDelegate delegate) {
        if (cachedScreenshot != null) {
            boolean succeeded = saveCachedScreenShot(filename);
            // Cleared before the delegate runs, so a delegate that saves again captures anew
            // rather than reusing this bitmap.
            cachedScreenshot = null;
            delegate.onScreenShotSaved(succeeded);
            return;
        }
        screenShotInterface.takeScreenShot(originX, originY, areaWidth, areaHeight, new TakeScreenShotInterface.ScreenshotDelegate() {
            @Override
            public void onCapturedScreenShot(Bitmap screenShot) {
                if (screenShot == null) {
                    Display display = EmailComposerService.this.mainActivity.getWindowManager().getDefaultDisplay();
                    int width = (int) Math.ceil((display.getWidth() * areaWidth) / 100.);
                    int height = (int) Math.ceil((display.getHeight() * areaHeight) / 100.);

                    Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
                    screenShot = Bitmap.createBitmap(width, height, conf);
                    screenShot.eraseColor(Color.MAGENTA);
                }

                try {
                    File file = new File(filename);
                    file.getParentFile().mkdirs();
                    OutputStream fout = new FileOutputStream(file);
                    screenShot.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                    fout.flush();
                    fout.close();

                    MediaScannerConnection.scanFile(applicationService.getContext(),
                            new String[]{
                                    file.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    mainActivity.log("ExternalStorageScanned" + " " + path + ":");
                                    mainActivity.log("ExternalStorage-> uri=" + uri);
                                }
                            });

                    // Reached only after a successful write and scan request; an exception from
                    // opening, compressing or closing falls through to report false.
                    delegate.onScreenShotSaved(true);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                delegate.onScreenShotSaved(false);
            }
        });
    }

}
