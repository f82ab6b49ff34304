/*
 * Shows AlertDialogs for native code one at a time, and can block the calling thread until the
 * user answers. Each request becomes a MessageBoxRunnable that is added to mActiveDialogs and
 * posted to the view's UI thread. Only the head of that list is shown, and dismissing it removes
 * it and shows the next dialog that has been built. Waiting threads check the list every 16 ms and
 * stop when their dialog leaves it or the app pauses, since pausing clears all dialogs.
 */
package com.fenvalia.engine.jni;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenvalia.engine.CPActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CPJNIMessageBox {

	/**
	 * Dialogs in request order; index 0 is the one on screen.
	 */
	private static List<MessageBoxRunnable> mActiveDialogs = Collections.synchronizedList(new ArrayList<MessageBoxRunnable>());
	/**
	 * Starts as true, so blocking calls return at once until onResume has run.
	 */
	private static volatile boolean mPaused = true;
	
	public static void clearMessageBoxes() {
		// Iterating a synchronized list requires holding its lock, which also keeps the walk and
		// the clear together.
		synchronized (mActiveDialogs) {
			
			for (MessageBoxRunnable runnable : mActiveDialogs) {
			    AlertDialog dialog = runnable.alertDialog;
			    if (dialog != null) {
			        dialog.dismiss();
			    }
			}
		
			mActiveDialogs.clear();
		}
	}
	
	/**
	 * Pausing releases any blocked caller and removes every dialog.
	 */
	public static void onPause() {
		mPaused = true;
		clearMessageBoxes();
	}
	
	public static void onResume() {
		mPaused = false;
	}
	
	/**
	 * Blocks until a button is pressed or the app pauses, so it must not run on the UI thread,
	 * which has to stay free to show the dialog. It maps positive to 1, negative to 2 and neutral
	 * to 3, and returns 0 if the dialog closed without a button press, such as after a pause.
	 */
	public static int showConfirmationBox(String inTitle, String inMessage,
			String inButton1, String inButton2, String inButton3) {
		
		MessageBoxRunnable runnable = new MessageBoxRunnable(CPJNILib.getActivity(), inTitle, inMessage,
				inButton1, inButton2, inButton3);
		
		mActiveDialogs.add(runnable);
		
		CPJNILib.getView().post(runnable);

		try {
			// The dismiss listener removes the runnable, and that ends this loop.
			while ((mActiveDialogs.contains(runnable)) && (!mPaused)) {
				Thread.sleep(16);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		int result = runnable.getButtonPressed();
		if (result == DialogInterface.BUTTON_NEGATIVE) {
			return 2;
		} else if (result == DialogInterface.BUTTON_NEUTRAL) {
			return 3;
		} else if (result == DialogInterface.BUTTON_POSITIVE) {
			return 1;
		} else return 0;
	}
	
	/**
	 * With inBlock false the call returns right after posting; the dialog has a single OK button.
	 */
	public static void showMessageBox(String inTitle, String inMessage, boolean inBlock) {
		
		MessageBoxRunnable runnable = new MessageBoxRunnable(CPJNILib.getActivity(), inTitle, inMessage);
		
		mActiveDialogs.add(runnable);
		
		CPJNILib.getView().post(runnable);
		
		if (inBlock) {
			try {
				while ((mActiveDialogs.contains(runnable)) && (!mPaused)) {
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static class MessageBoxRunnable implements Runnable {
		
		private final CPActivity activity;
		private final String title;
		private final String message;
		private final String buttonPositiveText;
		private final String buttonNegativeText;
		private final String buttonNeutralText;
		volatile AlertDialog alertDialog;
		/**
		 * 0 means no button was pressed; the DialogInterface button constants are negative, so
		 * they never equal it.
		 */
		private volatile int buttonPressed = 0;
		
		public MessageBoxRunnable(CPActivity context, String title, String message) {
			this.activity = context;
			this.title = title;
			this.message = message;
			this.buttonPositiveText = "OK";
			this.buttonNegativeText = null;
			this.buttonNeutralText = null;
		}
	
		public MessageBoxRunnable(CPActivity activity, String title, String message,
				String buttonPositiveText, String buttonNegativeText,
				String buttonNeutralText) {
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.buttonPositiveText = buttonPositiveText;
			this.buttonNegativeText = buttonNegativeText;
			this.buttonNeutralText = buttonNeutralText;
		}
		
		public int getButtonPressed() {
			return buttonPressed;
		}
		
		@Override
		public void run() {
			alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			
			final MessageBoxRunnable runnable = this;
			
			// On dismissal, removes this box and shows the new head if its runnable has already
			// built its dialog. A runnable that has not run yet shows its dialog itself when it
			// finds that it is at the head.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					mActiveDialogs.remove(runnable);
					// Another thread can empty the list between isEmpty and get, so an
					// IndexOutOfBoundsException is possible here.
					try {
						if (!mActiveDialogs.isEmpty()) {
							AlertDialog dlog = mActiveDialogs.get(0).alertDialog;
							if (dlog != null) {
								dlog.show();
							}
						}
					} catch (IndexOutOfBoundsException exception) {
						// ignore this
					}
				}
			});

			DialogInterface.OnClickListener messageBoxListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					buttonPressed = which;
					dialog.dismiss();
				}
				
			};
			
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveText, messageBoxListener);

			if (buttonNegativeText != null) {
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeText, messageBoxListener);
			}
			
			if (buttonNeutralText != null) {
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonNeutralText, messageBoxListener);
			}
			
			try {
				// Only the head of the list is shown here; later dialogs wait for the dismiss
				// listener of the dialog before them.
				if (mActiveDialogs.get(0) == this) {
					alertDialog.show();
				}
			} catch (IndexOutOfBoundsException exception) {
				// ignore this
			}

		}
		
	}
	
}
