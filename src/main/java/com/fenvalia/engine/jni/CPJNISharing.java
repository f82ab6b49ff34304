/*
 * Opens the platform share screens for engine calls that arrive off the UI thread. Each public
 * method builds an Intent inside a SynchronizedTask, posts the task to the UI thread and blocks on
 * the task's monitor object. When woken, it returns the task's success flag. Attachments and
 * screenshots are written to an "exports" folder in the external cache and passed to the receiving
 * app as FileProvider content URIs. Both methods reset that folder first, so files from an earlier
 * share are discarded.
 */
package com.fenvalia.engine.jni;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.engine.util.SynchronizedTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class CPJNISharing {
	private static final String TAG = "Quillmark Sharing";
	private static final String EXPORT_DIR_NAME = "exports";

	private static CPActivity getActivity() {
		return CPJNILib.getActivity();
	}

	/**
	 * Returns true when startActivity accepts the send intent and false when no activity handles
	 * it; attachmentFilenames[i] names the file that holds attachmentContents[i].
	 */
	public static boolean composeEmail(final String subject, final String body, final String toRecipient, final String[] attachmentContents, final String[] attachmentFilenames, final String attachmentsMimeType) {
		final Object miniEvent = new Object();

		SynchronizedTask myTask = new SynchronizedTask(miniEvent) {
			
			/*
			 *  This will execute in the UI thread
			 */
			@Override
			public boolean runWithResult() {
				// Send via intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toRecipient });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.putExtra(Intent.EXTRA_TEXT, body);

				if (attachmentContents != null) {
					ArrayList<Uri> attachments = new ArrayList<Uri>();

					// set up attachment directory
					File exportDir = new File(getActivity().getExternalCacheDir(), EXPORT_DIR_NAME);
					// Deleting and recreating the folder drops attachments left from earlier calls
					// before the new ones are written.
					FileUtils.deleteQuietly(exportDir);
					exportDir.mkdirs();

					// loop through each attachment
					for (int i = 0; i < attachmentContents.length; ++i) {
						try {
							// A write failure skips only this attachment, and the remaining ones
							// still go into EXTRA_STREAM.
							File attached = new File(exportDir, attachmentFilenames[i]);

							// write the text to the file
							OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(attached));
							osw.write(attachmentContents[i]);
							osw.close();

							// build url to attached file from file provider
							Uri uri = FileProvider.getUriForFile(
									getActivity(),
									getActivity().getApplication().getPackageName() + ".fenvalia.provider",
									attached);

							// The URI comes from the provider whose authority is the package name
							// plus ".fenvalia.provider", so the file must lie in a path that
							// provider exposes.
							attachments.add(uri);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// attach all files
					sendIntent.setType(attachmentsMimeType);
					// Without this grant the receiving app could not open the content URIs.
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
				}

				try {
					getActivity().startActivity(sendIntent);
					return true;
				} catch (ActivityNotFoundException ex) {
					return false;
				}
			}
		};

		// The monitor is taken before posting, so a notify on miniEvent from the UI thread cannot
		// run until wait() has released it; an InterruptedException ends the wait early and the
		// flag is read as it stands.
		synchronized (miniEvent) {
			getActivity().runOnUiThread(myTask);

			try {
				miniEvent.wait();
			} catch (InterruptedException e) {
			}
		}

		return myTask.getSuccess();
	}

	public static boolean shareOnSocial(final String subject, final String text, final String url, final int[] surface, final int pitch, final int width, final int height) {

		final Object miniEvent = new Object();
		SynchronizedTask myTask = new SynchronizedTask(miniEvent) {

			/**
			 * This will execute in the UI thread
			 */
			@Override
			public boolean runWithResult() {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				final File exportDir;

				if (surface != null) {
					// re-create screenshot directory and delete existing files
					exportDir = new File(getActivity().getExternalCacheDir(), EXPORT_DIR_NAME);

					// mkdirs returns false when the folder already exists, so its old files are
					// removed instead; a failed clean is ignored.
					if (!exportDir.mkdirs()) {
						try {
							FileUtils.cleanDirectory(exportDir);
						} catch (IOException | IllegalArgumentException e) {
							// unable to delete files
						}
					}

					// write screenshot to file
					final String screenshotName = UUID.randomUUID().toString() + ".jpg";
					final File screenshotFile = new File(exportDir, screenshotName);
					// pitch / 4 turns a row length in bytes into a stride in int pixels, e.g.
					// pitch 2560 gives a stride of 640 for a 640-pixel-wide surface.
					Bitmap b = Bitmap.createBitmap(surface, 0, pitch / 4, width, height, Bitmap.Config.ARGB_8888);
					try {
						FileOutputStream screenshotStream = new FileOutputStream(screenshotFile);
						b.compress(Bitmap.CompressFormat.JPEG, 90, screenshotStream);
						screenshotStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}

					// The screenshot is shared through the same package-plus-".fenvalia.provider"
					// authority; a failed lookup is logged and the chooser still opens.
					try {
						// get uri for file to share
						Uri screenShotUri = FileProvider.getUriForFile(
								getActivity(),
								getActivity().getApplication().getPackageName() + ".fenvalia.provider",
								screenshotFile);

						// set up intent to share image
						sendIntent.setType("image/*");
						sendIntent.putExtra(Intent.EXTRA_STREAM, screenShotUri);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {
					sendIntent.setType("text/plain");
				}

				// With a URL, the URL becomes the body text and text moves to the subject; without
				// one, text itself is the body.
				if (url != null) {
					sendIntent.putExtra(Intent.EXTRA_TEXT, url);

					if(text != null) {
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
					}
				} else if (text != null) {
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				}

				try {
					Intent chooser = Intent.createChooser(sendIntent, "Share on...");
					getActivity().startActivity(chooser);
					return true;
				} catch (ActivityNotFoundException ex) {
					return false;
				}
			}
		};

		synchronized (miniEvent) {
			getActivity().runOnUiThread(myTask);

			try {
				miniEvent.wait();
			} catch (InterruptedException e) {
			}
		}

		return myTask.getSuccess();
	}

}
