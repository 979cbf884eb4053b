/*
 * Receives the reply of the expired-subscription call and turns it into an
 * ExpiredSubscriptionNotice for the WebServiceInterface. Each reply is unwrapped by
 * WebService.formatResult and stored in WebService.errorMessage. An error reply also signals the
 * handler, whose ErrorToastCallback shows that text as a toast, before going to OnError.
 */
package com.cyraren.hcknewsstand.core;

import android.os.Handler;

import com.cyraren.hcknewsstand.core.object.ExpiredSubscriptionNotice;
import com.mellavan.netlib.WebRequestAdapter;

import org.json.JSONObject;

class ExpiredSubscriptionRequester extends WebRequestAdapter
{
    private final WebServiceInterface callback;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this
     * requester, and that thread must have one.
     */
    Handler handler = new Handler(new ErrorToastCallback(this));

    ExpiredSubscriptionRequester(WebServiceInterface wsi)
    {
        super();
        callback = wsi;
    }

    @Override
    public void onGetResult(String result)
    {
        result = WebService.formatResult(result);
        // Set before the handler is signalled, because the toast reads this shared field rather
        // than the message.
        WebService.errorMessage = result;

        if(WebService.isError(result))
        {
            handler.sendEmptyMessage(0);
            callback.OnError(result);
        }
        else
        {
            try
            {
                JSONObject jsonObj;

                ExpiredSubscriptionNotice retVal = new ExpiredSubscriptionNotice();

                jsonObj = new JSONObject(result);
                retVal.packageId = jsonObj.getString("PackageId");
                retVal.packageName = jsonObj.getString("PackageName");
                retVal.titleId = jsonObj.getString("TitleId");
                retVal.titleName = jsonObj.getString("TitleName");
                retVal.message = jsonObj.getString("Message");

                callback.OnGetExpiredSubscription(retVal);
            }
            catch (final Exception ex)
            {
                callback.OnError(ex.getMessage());
            }
        }
    }
}
