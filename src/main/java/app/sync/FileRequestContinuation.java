/*
 * Runs as a coroutine body that takes the FTResponse held in a shared Ref.ObjectRef and passes it,
 * with the requested file, to ApiRequestHandler.applyResponses. invoke makes a new instance
 * through create and runs invokeSuspend at once with Unit. The scope is not kept, since nothing
 * here launches further work.
 */
package app.sync;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

import com.alsator.template.valueObjects.RequestFile;

import ftcore.FTResponse;

import com.alsator.template.handlers.ApiRequestHandler;

public final class FileRequestContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    public final ApiRequestHandler handler;
    public final RequestFile file;
    public final Ref.ObjectRef holder;

    public FileRequestContinuation(ApiRequestHandler apiRequestHandler, RequestFile requestFile, Ref.ObjectRef responseHolder, Continuation completion) {
        super(completion);
        this.handler = apiRequestHandler;
        this.file = requestFile;
        this.holder = responseHolder;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        FileRequestContinuation continuation = (FileRequestContinuation) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new FileRequestContinuation(this.handler, this.file, this.holder, completion);
    }

    @Override
    public final Object invokeSuspend(Object state) {
        ResultKt.throwOnFailure(state);
        // The holder is read when the body runs, not when it is built, so the response the
        // launching code stored there last is the one applied.
        FTResponse response = (FTResponse) this.holder.element;
        ApiRequestHandler.applyResponses(this.handler, this.file, response);
        return Unit.INSTANCE;
    }
}
