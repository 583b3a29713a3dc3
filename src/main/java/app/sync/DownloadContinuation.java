package app.sync;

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
public final class DownloadContinuation extends o2.e_2 implements v2.p_2 {
    public Object result;
    public final RequestFile file;
    public final String url;
    public final ApiRequestHandler handler;

    public DownloadContinuation(ApiRequestHandler apiRequestHandler, RequestFile requestFile, String url, m2.d_2 completion) {
        super(completion);
        this.file = requestFile;
        this.url = url;
        this.handler = apiRequestHandler;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        DownloadContinuation continuation = (DownloadContinuation) e((E2.n_2) scope, (m2.d_2) completion);
        j2.g_2 unit = j2.g_2.c;
        continuation.j(unit);
        return unit;
    }

    @Override
    public final m2.d_2 e(Object scope, m2.d_2 completion) {
        String url = this.url;
        DownloadContinuation downloadContinuation = new DownloadContinuation(this.handler, this.file, url, completion);
        downloadContinuation.result = scope;
        return downloadContinuation;
    }

    @Override
    public final Object j(Object state) {
        M2.i_2.x(state);
        E2.n_2 scope = (E2.n_2) this.result;
        RequestFile file = this.file;
        File target = file.localFile;
        Intrinsics.checkNotNull(target);
        // The download goes to a temporary file first and replaces the target on success.
        String str2 = C1.b_2.d(target.getPath(), ".download");
        File file2 = new File(str2);
        try {
            File parentFile = file2.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                File parentFile2 = file2.getParentFile();
                Intrinsics.checkNotNull(parentFile2);
                parentFile2.mkdirs();
            }
            j0.g_2 requestHandler = new j0.g_2();
            requestHandler.i("Request=" + URLEncoder.encode(this.url, "UTF-8"));
            // Only a 200 response is written to disk; any other status leaves no temp file and is
            // reported as -1.
            if (200 == requestHandler.d()) {
                BufferedOutputStream stream;
                try {
                    FileOutputStream fileStream = new FileOutputStream(file2);
                    stream = new BufferedOutputStream(fileStream, 8192);
                } catch (FileNotFoundException e2) {
                    throw new j0.d_2(e2);
                }
                new j0.a_2(requestHandler, stream, stream).call();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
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
        kotlinx.coroutines.scheduling.d_2 defaultDispatcher = E2.v_2.a;
        F2.c mainDispatcher = kotlinx.coroutines.internal.k_2.a;
        ApiRequestHandler handler = this.handler;
        // The response is applied on the main dispatcher.
        E2.p_2.e(scope, mainDispatcher, new FileResponseContinuation(handler, file, fTResponse, null));
        return j2.g_2.c;
    }
}
