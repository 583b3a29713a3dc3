package app.sync;

import com.github.kevinsawicki.http.HttpRequest;

import ftcore.FTMessage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import android.util.Log;

import app.core.AppUtils;
import app.core.BuildMode;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestBase;

import ftcore.FTResponse;

import java.net.URLEncoder;

/**
 * Fetches the url in the background, parses the body and hands the response to the main
 * dispatcher.
 */
public final class RequestFetchContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    public Object result;
    public final String url;
    public final ApiRequestHandler handler;
    public final RequestBase request;

    public RequestFetchContinuation(String url, ApiRequestHandler apiRequestHandler, RequestBase requestBase, Continuation completion) {
        super(completion);
        this.url = url;
        this.handler = apiRequestHandler;
        this.request = requestBase;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RequestFetchContinuation continuation = (RequestFetchContinuation) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        RequestBase requestBase = this.request;
        RequestFetchContinuation requestFetchContinuation = new RequestFetchContinuation(this.url, this.handler, requestBase, completion);
        requestFetchContinuation.result = scope;
        return requestFetchContinuation;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        String str;
        ResultKt.throwOnFailure(state);
        CoroutineScope scope = (CoroutineScope) this.result;
        try {
            HttpRequest requestHandler = HttpRequest.post(handler.getServerUrl());
            requestHandler.send("Request=" + URLEncoder.encode(this.url, "UTF-8"));
            // Only a 200 status keeps a body; any other status counts as no response.
            str = requestHandler.code() == 200 ? requestHandler.body() : null;
        } catch (Exception e2) {
            e2.printStackTrace();
            str = null;
        }
        Ref.ObjectRef responseHolder = new Ref.ObjectRef();
        ApiRequestHandler handler = this.handler;
        if (str != null) {
            if (AppUtils.environment == BuildMode.Debug) {
                Log.d("Response", str);
            }
            FTMessage value = handler.dispatcher.parse(str);
            // A parsed value that is not an FTResponse is treated like a missing one.
            responseHolder.element = value instanceof FTResponse ? (FTResponse) value : null;
        }
        Object current = responseHolder.element;
        // A missing response becomes status -1; one without its own status code counts as success,
        // 0.
        if (current == null) {
            FTResponse fTResponse = new FTResponse();
            responseHolder.element = fTResponse;
            fTResponse.setStatusCode(new Integer(-1));
        } else if (((FTResponse) current).getInt("StatusCode") == null) {
            ((FTResponse) responseHolder.element).setStatusCode(new Integer(0));
        }
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new RequestContinuation(handler, this.request, responseHolder, null));
        return Unit.INSTANCE;
    }
}
