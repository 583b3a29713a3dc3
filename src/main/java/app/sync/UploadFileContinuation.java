package app.sync;

import android.util.Log;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestFile;

import app.core.AppUtils;
import app.core.BuildMode;
import app.model.ResponseData;
import ftcore.FTResponse;

import java.io.File;
import java.io.IOException;

/** @noinspection rawtypes*/
public final class UploadFileContinuation extends o2.e_2 implements v2.p_2 {
    public final RequestFile requestFile;
    public final String url;
    public Object result;
    public final ApiRequestHandler handler;

    public UploadFileContinuation(ApiRequestHandler handler, RequestFile requestFile, String url, m2.d_2 completion){
        super(completion);
        this.url = url;
        this.requestFile = requestFile;
        this.handler = handler;
    }

    /** @noinspection rawtypes*/
    @Override
    public final Object d(Object p1, Object p2) {
        // Runs the upload as a fresh copy bound to the given scope and completion, so this
        // instance is never resumed twice; the caller always gets the unit value back.
        UploadFileContinuation cont = (UploadFileContinuation) e ((E2.n_2)p1, (m2.d_2) p2);
        j2.g_2 unit = j2.g_2.c;
        cont.j(unit);
        return unit;
    }

    @Override
    public final m2.d_2 e(Object value, m2.d_2 completion) {
        // Each run gets its own instance; the scope passed in is kept in result and read back by
        // j.
        UploadFileContinuation cont = new UploadFileContinuation(handler, requestFile, url,completion);
        cont.result = value;
        return cont;
    }

    @Override
    public final Object j(Object param) {
        RequestFile requestFile = this.requestFile;
        M2.i_2.x(param);
        // Only valid after e has stored the scope; a continuation built by the constructor alone
        // has a null result here.
        E2.n_2 scope = (E2.n_2) result;
        String response = null;
        try {
            j0.g_2 httpRequester = new j0.g_2();
            // multipart field "Request" holding the request text
            try {
                httpRequester.j();
                httpRequester.k("Request", null);
                httpRequester.d.a(url);
            } catch (IOException ioEx) {
                throw new j0.d_2(ioEx);
            }
            { //file
                File file = requestFile.file;
                w2.d_2.b(file);
                String fileField = file.getName();
                File upload = requestFile.file;
                w2.d_2.b(upload);
                httpRequester.h(fileField, upload);
            }
            // Any status other than 200 leaves response null, so the failure path below is taken.
            if(200 == httpRequester.d())
                response = httpRequester.a();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        D2.d_2 responseRef = new D2.d_2(1);
        ApiRequestHandler handler = this.handler;
        {
            if(null != response){
                if(AppUtils.environment == BuildMode.Debug) {
                    Log.d("Response", response);

                }
                ResponseData parsed = handler.dispatcher.parse(response);
                // A parse result that is not an FTResponse counts as no response.
                responseRef.b = ((parsed instanceof FTResponse) ? (FTResponse) parsed : null);
            }
        }
        // Covers a failed request, a non-200 status and an unusable parse alike: the handler
        // always gets a non-null FTResponse, with status -1 for failure.
        if(null == responseRef.b) {
            FTResponse fallback = new FTResponse();
            responseRef.b = fallback;
            fallback.setStatus(new Integer(-1));
        }

        kotlinx.coroutines.scheduling.d_2 dispatcher = E2.v_2.a;
       // Hands the response to FileRequestContinuation on the scope passed in, rather than
       // finishing the work in this block.
       E2.p_2.e(scope, kotlinx.coroutines.internal.k_2.a, new FileRequestContinuation(handler, requestFile, responseRef,  null));

        j2.g_2 unit = j2.g_2.c;
        return unit;
    }
}
