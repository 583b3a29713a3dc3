/*
 * Runs a coroutine body that posts a multipart request to the handler's server URL and turns the
 * reply into an FTResponse. The body blocks on the network on whatever thread invokes it. A 200
 * body parsed to an FTResponse is kept; any other outcome becomes a fallback response with status
 * -1. The body then launches FileRequestContinuation on the main dispatcher with that response.
 * The expected order is invoke, then create, then invokeSuspend.
 */
package app.sync;

import com.github.kevinsawicki.http.HttpRequest;

import ftcore.FTMessage;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import android.util.Log;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestFile;

import app.core.AppUtils;
import app.core.BuildMode;
import ftcore.FTResponse;

import java.io.File;
import java.io.IOException;

/** @noinspection rawtypes*/
public final class UploadFileContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    /**
     * Its file must be non-null, or the upload falls back to the -1 response.
     */
    public final RequestFile requestFile;
    public final String requestJson;
    /**
     * Set only by create, and read by invokeSuspend as the scope for the follow-up launch.
     */
    public Object scope;
    public final ApiRequestHandler handler;

    public UploadFileContinuation(ApiRequestHandler handler, RequestFile requestFile, String requestJson, Continuation completion){
        super(completion);
        this.requestJson = requestJson;
        this.requestFile = requestFile;
        this.handler = handler;
    }

    /** @noinspection rawtypes*/
    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs the body to completion at once and returns Unit, because the body never suspends.
        UploadFileContinuation continuation = (UploadFileContinuation) create((CoroutineScope)scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        // Each run gets its own instance; the scope passed in is kept in the scope field and read
        // back by invokeSuspend.
        UploadFileContinuation continuation = new UploadFileContinuation(handler, requestFile, requestJson,completion);
        continuation.scope = scope;
        return continuation;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        // Rethrows if the resumed state carries a failure.
        ResultKt.throwOnFailure(state);
        // Only valid after create has stored the scope; a continuation built by the constructor
        // alone has a null scope here.
        CoroutineScope scope = (CoroutineScope) this.scope;
        String response = null;
        try {
            HttpRequest httpRequest = HttpRequest.post(handler.getServerUrl());
            // multipart field "Request" holding the request text
            httpRequest.part("Request", requestJson);
            { //file
                File file = requestFile.file;
                // A null file throws here, inside the try, and ends in the fallback.
                Intrinsics.checkNotNull(file);
                // The file part is named after the file, so photo.jpg is sent under the field
                // photo.jpg.
                String fileField = file.getName();
                File upload = requestFile.file;
                Intrinsics.checkNotNull(upload);
                httpRequest.part(fileField, upload);
            }
            // Any other status leaves response null; exceptions are printed and also lead to the
            // fallback.
            if(200 == httpRequest.code())
                response = httpRequest.body();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // A mutable holder, so the chosen response can be handed to the next continuation.
        Ref.ObjectRef responseRef = new Ref.ObjectRef();
        {
            if(null != response){
                if(AppUtils.environment == BuildMode.Debug) {
                    Log.d("Response", response);

                }
                FTMessage parsed = handler.dispatcher.parse(response);
                // A parsed message that is not an FTResponse counts as no response.
                responseRef.element = ((parsed instanceof FTResponse) ? (FTResponse) parsed : null);
            }
        }
        if(null == responseRef.element) {
            FTResponse fallback = new FTResponse();
            responseRef.element = fallback;
            // For example, an HTTP 500 or a network exception both end here with status -1.
            fallback.setStatusCode(new Integer(-1));
        }

       // Hands the result to FileRequestContinuation on the main thread without waiting for it.
       BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new FileRequestContinuation(handler, requestFile, responseRef,  null));

        return Unit.INSTANCE;
    }
}
