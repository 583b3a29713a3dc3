package app.sync;

import com.alsator.template.valueObjects.RequestFile;

import ftcore.FTResponse;

import com.alsator.template.handlers.ApiRequestHandler;

/**
 * Applies the response in the holder to the handler for a file request.
 */
public final class FileRequestContinuation extends o2.e_2 implements v2.p_2 {
    public final ApiRequestHandler handler;
    public final RequestFile file;
    public final D2.d_2 holder;

    public FileRequestContinuation(ApiRequestHandler apiRequestHandler, RequestFile requestFile, D2.d_2 responseHolder, m2.d_2 completion) {
        super(completion);
        this.handler = apiRequestHandler;
        this.file = requestFile;
        this.holder = responseHolder;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        FileRequestContinuation continuation = (FileRequestContinuation) e((E2.n_2) scope, (m2.d_2) completion);
        j2.g_2 unit = j2.g_2.c;
        continuation.j(unit);
        return unit;
    }

    @Override
    public final m2.d_2 e(Object scope, m2.d_2 completion) {
        RequestFile file = this.file;
        D2.d_2 holder = this.holder;
        return new FileRequestContinuation(this.handler, file, holder, completion);
    }

    @Override
    public final Object j(Object state) {
        M2.i_2.x(state);
        // The holder is read when this runs, so it must already contain the response.
        FTResponse response = (FTResponse) this.holder.b;
        ApiRequestHandler.applyResponses(this.handler, this.file, response);
        return j2.g_2.c;
    }
}
