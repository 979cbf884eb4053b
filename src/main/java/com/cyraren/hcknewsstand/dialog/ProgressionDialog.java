/*
 * Shows a non-cancelable dialog with a title, a text and an icon that cycles through twelve
 * progress frames. show sets running and starts a worker thread that posts a frame change every
 * delay milliseconds. onCreate, which the first show runs, starts a second thread that waits
 * timeout milliseconds and then, if running is still set, shows timeoutText as a toast and
 * dismisses. The shared running flag ends the animation loop and stops the timeout; stopAnimation
 * and dismiss clear it.
 */
package com.cyraren.hcknewsstand.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyraren.hcknewsstand.R;

public class ProgressionDialog extends Dialog {
	/**
	 * Target for the frames; null until onCreate finds it in the layout.
	 */
	public ImageView image = null;
	public String timeoutText;

	/**
	 * Read by the UI thread and both worker threads: the frame loop runs only while it is set, and
	 * both dismiss and the timeout act only when it is set.
	 */
	public boolean running = false;
	/**
	 * Milliseconds between frames, reread on each loop pass; at 100 the twelve frames repeat every
	 * 1.2 seconds.
	 */
	public int delay = 100;
	/**
	 * Milliseconds the timeout thread sleeps before its check.
	 */
	public long timeout=0;
	
	Context context;
	
	String title, text;

	public ProgressionDialog(Context context, final String title,
			final String text, long timeout, String timeoutText) {
		super(context, R.style.custom_dialog);
		this.context = context;
		this.title = title;
		this.text = text;
		// The back key and touches outside cannot close it, so only dismiss or the timeout ends
		// it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		this.timeout = timeout;
		this.timeoutText = timeoutText;
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setTitle(title);
		this.setContentView(R.layout.checking_dialog);
		this.image = (ImageView) findViewById(R.id.image);

		final TextView textview = (TextView) findViewById(R.id.text);
		textview.setText(text);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon);
		
		class Timeout extends Thread{
			/**
			 * Bound to the thread running onCreate, so the toast and the dismiss run there rather
			 * than on the sleeping worker.
			 */
			Handler handler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					Toast.makeText(context, timeoutText, Toast.LENGTH_SHORT).show();
					ProgressionDialog.this.dismiss();
					return true;
				}
			});
			
			@Override
			public void run() {
				try{
					// A zero timeout returns at once; a negative one makes sleep throw, the
					// exception is swallowed, and the check runs at once too.
					Thread.sleep(timeout);
				}
				catch(Exception e){
					
				}
				
				// Skips the toast when the dialog was already dismissed or stopped during the
				// wait.
				if (running){
					handler.sendEmptyMessage(0);
				}
			}
		}
		Timeout timeout = new Timeout();
		timeout.start();
		
	}

	@Override
	public void dismiss() {
		// The guard turns a second dismiss, such as the timeout firing after the owner closed the
		// dialog, into a no-op; it also ignores dismiss before show has set running.
		if (running == true) {
			stopAnimation();
			super.dismiss();
		}
	}

	public void stopAnimation(){
		running=false;
	}
	
	public void startAnimation() {

		running = true;

		class Drawer extends Thread {

			int count = 0;
			int max = 11;

			/**
			 * Created when startAnimation runs, so frames change on the caller's thread; count is
			 * written by the worker and read here.
			 */
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					switch (count) {
					case 0:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon0);
						break;
					case 1:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon1);
						break;
					case 2:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon2);
						break;
					case 3:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon3);
						break;
					case 4:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon4);
						break;
					case 5:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon5);
						break;
					case 6:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon6);
						break;
					case 7:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon7);
						break;
					case 8:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon8);
						break;
					case 9:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon9);
						break;
					case 10:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon10);
						break;
					case 11:
						ProgressionDialog.this.image.setImageResource(R.drawable.progressicon11);
						break;
					}
					return true;
				}
			});

			@Override
			public void run() {
				while (running) {
					// Counting comes before sending, so the first frame shown is 1, and after 11
					// it wraps to 0, giving frames 1 to 11 and then 0.
					count++;
					if (count > max) {
						count = 0;
					}
					
					handler.sendEmptyMessage(0);
					
					try {
						Thread.sleep(delay);
					} catch (Exception e) {

					}
				}
			}

		}

		Drawer drawer = new Drawer();
		drawer.start();

	}

	@Override
	public void show() {
		// Running must be set before super.show, because the first show runs onCreate, whose
		// timeout thread later checks it.
		startAnimation();
		super.show();
	}

}
