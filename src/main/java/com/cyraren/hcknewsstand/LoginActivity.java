/*
 * Handles sign-in. onCreate loads the cached subscriber and issues, then wires a login form that
 * validates input, authenticates through the web service behind a progress dialog, caches the
 * returned subscriber and opens MainActivity. If a subscriber is already cached, the password is
 * skipped and MainActivity opens directly. The exception is when the launching intent carries
 * notices not seen before: these are shown first in a NoticeDialogFragment, and MainActivity opens
 * when that dialog closes. A result from registration fills in the fields and presses submit.
 */
package com.cyraren.hcknewsstand;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.core.object.Subscriber;
import com.cyraren.hcknewsstand.dialog.ProgressionDialog;
import com.cyraren.hcknewsstand.fragments.DialogListener;
import com.cyraren.hcknewsstand.fragments.NoticeDialogFragment;
import com.mellavan.textdb.TextDB;

import java.util.ArrayList;

public class LoginActivity extends FragmentActivity {

	ImageView buttonSubmit = null;
	EditText username = null;
	EditText password = null;
	ImageView buttonRegister = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The null checks cover a result that arrives before the views are assigned. performClick
		// runs the same validation and login as a manual tap.
		if(resultCode == RESULT_OK && buttonSubmit != null && username != null && password != null) {
			username.setText(data.getStringExtra("username"));
			password.setText(data.getStringExtra("password"));
			buttonSubmit.performClick();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Engine.setContext(this);
		// The TextDB key is derived from the device code and set before the subscriber and issues
		// are loaded.
		TextDB.setKey(Engine.getDeviceCode());
		Cache.loadSubscriber();
		Cache.loadSubscriberIssues();
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.login, null);
    	buttonSubmit = (ImageView) view.findViewById(R.id.buttonSubmit);
    	buttonRegister = (ImageView) view.findViewById(R.id.buttonRegister);
    	username = (EditText) view.findViewById(R.id.username);
    	password = (EditText) view.findViewById(R.id.password);
		// The register button stays visible only in a demo build.
		if(!Engine.DEMO_BUILD) buttonRegister.setVisibility(View.GONE);

		// The fields are cleared through this main-thread handler because the code that needs the
		// reset runs on callbacks and plain threads.
		final Handler resetUserPassHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				username.setText("");
				password.setText("");
				return true;
			}
		});

    	buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(buttonSubmit.getApplicationWindowToken(), 0);
				Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
				startActivityForResult(intent, 100);
			}
		});

    	buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(buttonSubmit.getApplicationWindowToken(), 0);
				// Checks run in a fixed order: empty username, then empty password, then no
				// network. The first failure shows a toast and no request is sent.
				if(username.getText().toString().equals("")) {
					Toast toast = Toast.makeText(LoginActivity.this, "Username is empty.", Toast.LENGTH_LONG);
					toast.show();
				}
				else if(password.getText().toString().equals("")) {
					Toast toast = Toast.makeText(LoginActivity.this, "Password is empty.", Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					if(!Engine.isOnline()) {
						Toast toast = Toast.makeText(LoginActivity.this, "No network access.", Toast.LENGTH_LONG);
						toast.show();
					} else {
						ProgressionDialog dialog = new ProgressionDialog(LoginActivity.this, getResources().getString(R.string.app_name), "Logging in", 10000, "Login timeout. Please try it again later.");
						dialog.show();
						class AuthUser extends WebServiceAdapter{
							Handler errorHandler;
							String error;
							AuthUser() {
								// OnError stores the message in a field before signalling, and the
								// handler reads it on the main thread. A result is dropped once
								// the dialog is no longer running.
								errorHandler = new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										if(dialog.running) {
											Toast toast = Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG);
											toast.show();
											dialog.dismiss();
										}
										return true;
									}
								});
							}
							@Override
							public void OnUserAuthenticated(final Subscriber subscriber) {
								if(dialog.running) {
									// The subscriber is saved before MainActivity starts, so the
									// next launch can skip the password.
									Cache.subscriber = subscriber;
									Cache.saveSubscriber();
									Intent intent = new Intent(LoginActivity.this, MainActivity.class);
									startActivity(intent);
									dialog.dismiss();

									resetUserPassHandler.sendEmptyMessage(0);
								}
							}
							@Override
							public void OnError(String error) {
								this.error = error;
								errorHandler.sendEmptyMessage(0);
							};
						}
						WebService.authenticateUser(username.getText().toString(), password.getText().toString(), Engine.getDeviceCode(), new AuthUser());
					}
				}
			}
		});
    	setContentView(view);

		// This dialog is used only for the cached-subscriber path, either directly below or after
		// the notice dialog closes.
		final ProgressionDialog dialog = new ProgressionDialog(LoginActivity.this, getResources().getString(R.string.app_name), "Loading", 30000, "");
		if(getIntent().hasExtra("id")) {
			// The three extras are parallel arrays read by the same index. types and messages must
			// be at least as long as ids.
			String[] ids = getIntent().getStringArrayExtra("id");
			String[] types = getIntent().getStringArrayExtra("type");
			String[] messages = getIntent().getStringArrayExtra("message");

			Cache.loadNoticeHash();
			ArrayList<String> type_final = new ArrayList<String>();
			ArrayList<String> message_final = new ArrayList<String>();
			for(int i = 0; i < ids.length; i++) {
				// IDs already in noticeHash are skipped, and new ones are added at once, so a
				// repeated ID in the same intent is shown only once. For example, ids [n1, n2]
				// with n1 already seen shows only n2's type and message.
				if(!Cache.noticeHash.contains(ids[i])) {
					Cache.noticeHash.add(ids[i]);
					type_final.add(types[i]);
					message_final.add(messages[i]);
				}
			}

			// The hash is saved even when nothing new was added.
			Cache.saveNoticeHash();

			if(type_final.size() != 0) {
				// Create an instance of the dialog fragment and show it
				NoticeDialogFragment dialogFragment = new NoticeDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("type", type_final);
				bundle.putStringArrayList("message", message_final);
				dialogFragment.setArguments(bundle);

				class DListener implements DialogListener {
					@Override
					public void onDialogClose() {
						if(Cache.subscriber != null) {
							username.setText(Cache.subscriber.email);
							dialog.show();
							Thread thread = new Thread() {
								public void run() {
									Intent intent = new Intent(LoginActivity.this, MainActivity.class);
									startActivity(intent);
									dialog.dismiss();

									resetUserPassHandler.sendEmptyMessage(0);
								}
							};
							thread.start();
						}
					}
				}
				dialogFragment.setListener(new DListener());
				dialogFragment.show(getSupportFragmentManager(), "Notice");
				// Returning here defers the auto-login below until the notice dialog closes.
				return;
			}
		}

		// With a cached subscriber, the username field shows its email and MainActivity opens
		// without a password.
		if(Cache.subscriber != null) {
			username.setText(Cache.subscriber.email);
			dialog.show();
			Thread thread = new Thread() {
				public void run() {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					dialog.dismiss();
					// The thread cannot touch the fields directly, so the reset goes through the
					// main-thread handler.
					resetUserPassHandler.sendEmptyMessage(0);
				}
			};
			thread.start();
		}
    }
}
