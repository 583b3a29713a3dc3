/*
 * Runs as a coroutine body that applies the FTResponse held in a shared Ref.ObjectRef to a request
 * through ApiRequestHandler.applyResponses. RequestFetchContinuation fills the holder, with status
 * -1 when nothing usable came back, and then launches this on the main dispatcher. invoke builds a
 * copy through create and runs invokeSuspend right away.
 */
package app.sync;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import com.alsator.template.valueObjects.RequestBase;

import ftcore.FTResponse;

import com.alsator.template.handlers.ApiRequestHandler;

public final class RequestContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    public final ApiRequestHandler handler;
    public final RequestBase request;
    public final Ref.ObjectRef holder;

    public RequestContinuation(ApiRequestHandler apiRequestHandler, RequestBase requestBase, Ref.ObjectRef responseHolder, Continuation completion) {
        super(completion);
        this.handler = apiRequestHandler;
        this.request = requestBase;
        this.holder = responseHolder;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RequestContinuation continuation = (RequestContinuation) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new RequestContinuation(this.handler, this.request, this.holder, continuation);
    }

    @Override
    public final Object invokeSuspend(Object state) {
        ResultKt.throwOnFailure(state);
        // The holder is read at run time, so the response stored just before launch is the one
        // applied.
        ApiRequestHandler.applyResponses(this.handler, this.request, (FTResponse) this.holder.element);
        return Unit.INSTANCE;
    }
}
