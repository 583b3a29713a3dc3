/*
 * Runs as a coroutine body that downloads one file by posting its request to the handler's server
 * URL and storing the reply body at the file's local path. invoke builds a fresh instance with
 * create, which keeps the coroutine scope in result, then runs invokeSuspend directly. The body is
 * written to a side file and moved over the target only once complete. The outcome, status 0 or -1
 * in an FTResponse, is handed to FileResponseContinuation, launched on the main dispatcher in the
 * same scope.
 */
package app.sync;

import com.github.kevinsawicki.http.HttpRequest;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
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
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import kotlin.jvm.internal.Intrinsics;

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
        DownloadContinuation downloadContinuation = new DownloadContinuation(this.handler, this.file, this.url, completion);
        downloadContinuation.result = scope;
        return downloadContinuation;
    }

    @Override
    public final Object invokeSuspend(Object state) {
        ResultKt.throwOnFailure(state);
        CoroutineScope scope = (CoroutineScope) this.result;
        RequestFile file = this.file;
        File target = file.localFile;
        // The local file is required; a null target throws before any network work.
        Intrinsics.checkNotNull(target);
        // The download goes to a temporary file first and replaces the target on success.
        String tempPath = target.getPath() + ".download";
        // For a target of /data/a.pdf the side file is /data/a.pdf.download.
        File tempFile = new File(tempPath);
        try {
            // A leftover from an earlier failed download must not count as this one's result.
            tempFile.delete();
            File parentDir = tempFile.getParentFile();
            // Missing parent folders are created so the FileOutputStream below can open the side
            // file.
            if (parentDir != null && !parentDir.exists()) {
                File missingDir = tempFile.getParentFile();
                Intrinsics.checkNotNull(missingDir);
                missingDir.mkdirs();
            }
            HttpRequest request = HttpRequest.post(handler.getServerUrl());
            // The request URL is sent URL-encoded as the single form field Request.
            request.send("Request=" + URLEncoder.encode(this.url, "UTF-8"));
            // Any status other than 200 writes nothing, and since the side file was deleted first,
            // the result below is -1.
            if (HttpURLConnection.HTTP_OK == request.code()) {
                BufferedOutputStream stream;
                try {
                    FileOutputStream fileStream = new FileOutputStream(tempFile);
                    stream = new BufferedOutputStream(fileStream, 8192);
                } catch (FileNotFoundException e) {
                    // The open failure is rethrown as an unchecked exception so it reaches the
                    // catch below like any other download failure.
                    throw new HttpRequest.HttpRequestException(e);
                }
                // Closing in finally flushes and releases the side file even if receiving fails.
                try { request.receive(stream); } finally { stream.close(); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written temp file is dropped, so a broken download is reported as -1.
            tempFile.delete();
        }
        FTResponse response = new FTResponse();
        // Existence of the side file is the only success test: it exists only if a 200 reply was
        // received without an exception.
        if (tempFile.exists()) {
            File existingTarget = file.localFile;
            Intrinsics.checkNotNull(existingTarget);
            // An existing target is deleted first so the rename can take its place.
            if (existingTarget.exists()) {
                File staleTarget = file.localFile;
                Intrinsics.checkNotNull(staleTarget);
                staleTarget.delete();
            }
            File renameTarget = file.localFile;
            Intrinsics.checkNotNull(renameTarget);
            tempFile.renameTo(renameTarget);
            response.setStatusCode(new Integer(0));
        } else {
            response.setStatusCode(new Integer(-1));
        }
        MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
        // The result is applied on the main thread through the handler's applyResponses.
        BuildersKt.launch(scope, mainDispatcher, CoroutineStart.DEFAULT, new FileResponseContinuation(this.handler, file, response, null));
        return Unit.INSTANCE;
    }
}
