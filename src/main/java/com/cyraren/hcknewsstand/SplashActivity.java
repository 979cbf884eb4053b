/*
 * The launch screen. It shows the icon and registers for push messages if the device has not
 * registered yet. It then opens LoginActivity straight away when offline, or after the web service
 * answers with notices or an error. openLogin copies the notices into three parallel string arrays
 * and finishes this activity.
 */
package com.cyraren.hcknewsstand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.gcm.GCM;
import com.cyraren.hcknewsstand.core.gcm.GCMListener;
import com.cyraren.hcknewsstand.core.object.Notification;

import java.util.ArrayList;

/**
 * The launcher: asks the web service for notices, registers the device for push messages once,
 * then opens LoginActivity with the notices as the arrays id, type and message.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Engine.setContext(this);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.icon);
		setContentView(logo);

		// The registration ID passed to the listener is not used here.
		if (!GCM.isRegistered(this)) {
			GCM.registerDevice(getApplicationContext(), new GCMListener() {
				@Override
				public void OnRegistered(String registrationId) {
				}
			});
		}

		// Offline, login opens without any notice extras.
		if (!Engine.isOnline()) {
			openLogin(null);
			return;
		}

		class NoticeRequester extends WebServiceAdapter {
			ArrayList<Notification> notices;
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					openLogin(notices);
					return true;
				}
			});

			@Override
			public void OnGetNotification(ArrayList<Notification> notifications) {
				notices = notifications;
				handler.sendEmptyMessage(0);
			}

			/**
			 * An error still opens login, with notices null, so no extras are added.
			 */
			@Override
			public void OnError(String error) {
				handler.sendEmptyMessage(0);
			}
		}
		// If the package lookup fails, the version is sent as an empty string.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		new WebService(this);
		WebService.getNotification("Android", version, new NoticeRequester());
	}

	void openLogin(ArrayList<Notification> notices) {
		Intent intent = new Intent(this, LoginActivity.class);
		// The three arrays are parallel: index i of id, type and message all come from the same
		// notification.
		if (notices != null) {
			String[] ids = new String[notices.size()];
			String[] types = new String[notices.size()];
			String[] messages = new String[notices.size()];
			for (int i = 0; i < notices.size(); i++) {
				ids[i] = notices.get(i).id;
				types[i] = notices.get(i).messageType;
				messages[i] = notices.get(i).message;
			}
			intent.putExtra("id", ids);
			intent.putExtra("type", types);
			intent.putExtra("message", messages);
		}
		startActivity(intent);
		// finish removes the splash screen, so Back does not return to it.
		finish();
	}
}
