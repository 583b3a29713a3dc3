/*
 * Runs as a coroutine body that passes a fixed FTResponse and the requested file to
 * ApiRequestHandler.applyResponses. DownloadContinuation launches it on the main dispatcher with
 * status 0 or -1. invoke builds a copy through create, which drops the scope, and runs
 * invokeSuspend directly.
 */
package app.sync;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestFile;

import ftcore.FTResponse;

public final class FileResponseContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    public final ApiRequestHandler handler;
    public final RequestFile file;
    public final FTResponse response;

    /**
     * Unlike the holder-based continuations, the response is fixed at construction, so create
     * passes the same object on to each copy.
     */
    public FileResponseContinuation(ApiRequestHandler apiRequestHandler, RequestFile requestFile, FTResponse response, Continuation completion) {
        super(completion);
        this.handler = apiRequestHandler;
        this.file = requestFile;
        this.response = response;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        FileResponseContinuation continuation = (FileResponseContinuation) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new FileResponseContinuation(this.handler, this.file, this.response, completion);
    }

    @Override
    public final Object invokeSuspend(Object state) {
        // A failed result passed in is rethrown before the response is applied.
        ResultKt.throwOnFailure(state);
        ApiRequestHandler.applyResponses(this.handler, this.file, this.response);
        return Unit.INSTANCE;
    }
}
