package app.sync;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestFile;

import ftcore.FTResponse;

/**
 * Applies a finished file download's response to the handler on the scope it is launched on.
 */
public final class FileResponseContinuation extends o2.e_2 implements v2.p_2 {
    public final ApiRequestHandler handler;
    public final RequestFile file;
    public final FTResponse response;

    public FileResponseContinuation(ApiRequestHandler apiRequestHandler, RequestFile requestFile, FTResponse fTResponse, m2.d_2 completion) {
        super(completion);
        this.handler = apiRequestHandler;
        this.file = requestFile;
        this.response = fTResponse;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        // Creates a fresh instance bound to this completion and runs it at once with the unit
        // value.
        FileResponseContinuation continuation = (FileResponseContinuation) e((E2.n_2) scope, (m2.d_2) completion);
        j2.g_2 unit = j2.g_2.c;
        continuation.j(unit);
        return unit;
    }

    @Override
    public final m2.d_2 e(Object scope, m2.d_2 completion) {
        RequestFile file = this.file;
        FTResponse response = this.response;
        return new FileResponseContinuation(this.handler, file, response, completion);
    }

    @Override
    public final Object j(Object state) {
        // Checks the incoming state first; it rethrows a failure passed in instead of applying
        // responses.
        M2.i_2.x(state);
        RequestFile file = this.file;
        FTResponse response = this.response;
        ApiRequestHandler.applyResponses(this.handler, file, response);
        return j2.g_2.c;
    }
}
