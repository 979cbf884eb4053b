/*
 * Shows the shared WebService.errorMessage, rendered from HTML, as a long toast centered on screen
 * whenever its handler gets a message, whatever the message holds, using WebService.mcontext as
 * context.
 */
package com.cyraren.hcknewsstand.core;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

class ErrorToastCallback implements Handler.Callback {
    ErrorToastCallback(ExpiredSubscriptionRequester owner) {
        this.owner = owner;
    }

    final ExpiredSubscriptionRequester owner;

    @Override
    public boolean handleMessage(Message msg) {
        Toast toast = Toast.makeText(WebService.mcontext, Html.fromHtml(WebService.errorMessage), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return true;
    }
}
