/*
 * Runs as a coroutine body that posts a request's JSON to the handler's server URL and parses the
 * reply with the handler's dispatcher. It hands the resulting FTResponse to RequestContinuation on
 * the main dispatcher; create keeps the coroutine scope so invokeSuspend can launch that
 * follow-up. Every outcome yields a response: network or parse failures become status -1, and a
 * reply without its own status becomes 0.
 */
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

public final class RequestFetchContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    public Object scope;
    public final String requestJson;
    public final ApiRequestHandler handler;
    public final RequestBase request;

    public RequestFetchContinuation(String requestJson, ApiRequestHandler apiRequestHandler, RequestBase requestBase, Continuation completion) {
        super(completion);
        this.requestJson = requestJson;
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
        RequestFetchContinuation requestFetchContinuation = new RequestFetchContinuation(this.requestJson, this.handler, this.request, completion);
        requestFetchContinuation.scope = scope;
        return requestFetchContinuation;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        String body;
        ResultKt.throwOnFailure(state);
        CoroutineScope scope = (CoroutineScope) this.scope;
        try {
            HttpRequest httpRequest = HttpRequest.post(handler.getServerUrl());
            httpRequest.send("Request=" + URLEncoder.encode(this.requestJson, "UTF-8"));
            // Only a 200 reply is read; any other code, and any exception, leaves the body null.
            body = httpRequest.code() == 200 ? httpRequest.body() : null;
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        Ref.ObjectRef responseHolder = new Ref.ObjectRef();
        if (body != null) {
            // The raw reply is logged only in debug builds.
            if (AppUtils.environment == BuildMode.Debug) {
                Log.d("Response", body);
            }
            FTMessage parsed = handler.dispatcher.parse(body);
            // A reply that parses to some other message type is treated like no reply.
            responseHolder.element = parsed instanceof FTResponse ? (FTResponse) parsed : null;
        }
        Object current = responseHolder.element;
        // A 500 reply gives a null body, so a new response with status -1 is created. A parsed
        // response lacking StatusCode gets 0, while one with StatusCode 3 keeps 3.
        if (current == null) {
            FTResponse fallback = new FTResponse();
            responseHolder.element = fallback;
            fallback.setStatusCode(new Integer(-1));
        } else if (((FTResponse) current).getInt("StatusCode") == null) {
            ((FTResponse) responseHolder.element).setStatusCode(new Integer(0));
        }
        // The follow-up is launched in the stored scope, so it belongs to the same coroutine scope
        // as this request.
        BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new RequestContinuation(handler, this.request, responseHolder, null));
        return Unit.INSTANCE;
    }
}
