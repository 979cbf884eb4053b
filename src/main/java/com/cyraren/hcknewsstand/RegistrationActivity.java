/*
 * Validates the form and registers the user. On submit, the name, e-mail and password are checked
 * for emptiness in that order, then network access. The first failing check is shown as a toast
 * and nothing is sent. Otherwise a progress dialog is shown and WebService.registerNewUser is
 * called with the device code. The answer is posted to a Handler on the main thread, which either
 * returns the credentials to the caller or toasts the server's message.
 */
package com.cyraren.hcknewsstand;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.WebService;
import com.cyraren.hcknewsstand.core.WebServiceAdapter;
import com.cyraren.hcknewsstand.dialog.ProgressionDialog;

/**
 * Demo-build sign-up: registers name, e-mail and password with the web service, then returns
 * RESULT_OK with the extras username (the e-mail) and password for LoginActivity to submit.
 */
public class RegistrationActivity extends FragmentActivity {

	EditText name = null;
	EditText email = null;
	EditText password = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		final ImageView buttonSubmit = (ImageView) findViewById(R.id.buttonSubmit);

		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before any toast or dialog appears.
				imm.hideSoftInputFromWindow(buttonSubmit.getApplicationWindowToken(), 0);
				// Only an exactly empty field is rejected; a field of spaces passes.
				if (name.getText().toString().equals("")) {
					Toast.makeText(RegistrationActivity.this, "Name is empty.", Toast.LENGTH_LONG).show();
				} else if (email.getText().toString().equals("")) {
					Toast.makeText(RegistrationActivity.this, "E-mail is empty.", Toast.LENGTH_LONG).show();
				} else if (password.getText().toString().equals("")) {
					Toast.makeText(RegistrationActivity.this, "Password is empty.", Toast.LENGTH_LONG).show();
				} else if (!Engine.isOnline()) {
					Toast.makeText(RegistrationActivity.this, "No network access.", Toast.LENGTH_LONG).show();
				} else {
					final ProgressionDialog dialog = new ProgressionDialog(RegistrationActivity.this, getResources().getString(R.string.app_name), "Registering", 10000, "Registration timeout. Please try it again later.");
					dialog.show();
					class Register extends WebServiceAdapter {
						boolean registered;
						String message;
						Handler handler = new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								// When the dialog is no longer running, the answer is dropped and
								// the screen stays as it is.
								if (dialog.running) {
									dialog.dismiss();
									if (registered) {
										Intent data = new Intent();
										// The e-mail is returned as username, the name that
										// LoginActivity submits.
										data.putExtra("username", email.getText().toString());
										data.putExtra("password", password.getText().toString());
										setResult(RESULT_OK, data);
										finish();
									} else {
										Toast.makeText(RegistrationActivity.this, message, Toast.LENGTH_LONG).show();
									}
								}
								return true;
							}
						});

						@Override
						public void OnRegisterNewUser(boolean isRegistered, String returnMessage) {
							// Both fields are set before the message is sent, so handleMessage
							// reads the current answer.
							registered = isRegistered;
							message = returnMessage;
							handler.sendEmptyMessage(0);
						}
					}
					// The fields are read at click time, so the text sent is what the checks above
					// just passed.
					WebService.registerNewUser(name.getText().toString(), email.getText().toString(), password.getText().toString(), Engine.getDeviceCode(), new Register());
				}
			}
		});
	}
}
