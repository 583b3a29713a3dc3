package app.sync;

import com.github.kevinsawicki.http.HttpRequest;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestFile;

import ftcore.FTResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import kotlin.jvm.internal.Intrinsics;

/**
 * Downloads the url into the request's local file off the main thread, then reports the outcome on
 * the main dispatcher.
 */
public final class DownloadContinuation extends ContinuationImpl implements Function2<Object, Object, Object> {
    public Object result;
    public final RequestFile file;
    public final String url;
    public final ApiRequestHandler handler;

    public DownloadContinuation(ApiRequestHandler apiRequestHandler, RequestFile requestFile, String url, Continuation completion) {
        super(completion);
        this.file = requestFile;
        this.url = url;
        this.handler = apiRequestHandler;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        DownloadContinuation continuation = (DownloadContinuation) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        String url = this.url;
        DownloadContinuation downloadContinuation = new DownloadContinuation(this.handler, this.file, url, completion);
        downloadContinuation.result = scope;
        return downloadContinuation;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        ResultKt.throwOnFailure(state);
        CoroutineScope scope = (CoroutineScope) this.result;
        RequestFile file = this.file;
        File target = file.localFile;
        Intrinsics.checkNotNull(target);
        // The download goes to a temporary file first and replaces the target on success.
        String str2 = target.getPath() + ".download";
        File file2 = new File(str2);
        try {
            // A leftover from an earlier failed download must not count as this one's result.
            file2.delete();
            File parentFile = file2.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                File parentFile2 = file2.getParentFile();
                Intrinsics.checkNotNull(parentFile2);
                parentFile2.mkdirs();
            }
            HttpRequest requestHandler = HttpRequest.post(handler.getServerUrl());
            requestHandler.send("Request=" + URLEncoder.encode(this.url, "UTF-8"));
            // Only a 200 response is written to disk; any other status leaves no temp file and is
            // reported as -1.
            if (200 == requestHandler.code()) {
                BufferedOutputStream stream;
                try {
                    FileOutputStream fileStream = new FileOutputStream(file2);
                    stream = new BufferedOutputStream(fileStream, 8192);
                } catch (FileNotFoundException e2) {
                    throw new HttpRequest.HttpRequestException(e2);
                }
                try { requestHandler.receive(stream); } finally { stream.close(); }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            // A partly written temp file is dropped, so a broken download is reported as -1.
            file2.delete();
        }
        FTResponse fTResponse = new FTResponse();
        // An existing target is deleted first so the rename can replace it.
        if (file2.exists()) {
            File file3 = file.localFile;
            Intrinsics.checkNotNull(file3);
            if (file3.exists()) {
                File file4 = file.localFile;
                Intrinsics.checkNotNull(file4);
                file4.delete();
            }
            File file5 = file.localFile;
            Intrinsics.checkNotNull(file5);
            file2.renameTo(file5);
            // 0 marks a successful download and -1 a failed one.
            fTResponse.setStatusCode(new Integer(0));
        } else {
            fTResponse.setStatusCode(new Integer(-1));
        }
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
        ApiRequestHandler handler = this.handler;
        // The response is applied on the main dispatcher.
        BuildersKt.launch(scope, mainDispatcher, CoroutineStart.DEFAULT, new FileResponseContinuation(handler, file, fTResponse, null));
        return Unit.INSTANCE;
    }
}
