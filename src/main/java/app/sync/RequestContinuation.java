package app.sync;

import com.alsator.template.valueObjects.RequestBase;

import ftcore.FTResponse;

import com.alsator.template.handlers.ApiRequestHandler;

/**
 * Applies the parsed response held in the holder to the handler for the given request.
 */
public final class RequestContinuation extends o2.e_2 implements v2.p_2 {
    public final ApiRequestHandler handler;
    public final RequestBase request;
    public final D2.d_2 holder;

    public RequestContinuation(ApiRequestHandler apiRequestHandler, RequestBase requestBase, D2.d_2 responseHolder, m2.d_2 completion) {
        super(completion);
        this.handler = apiRequestHandler;
        this.request = requestBase;
        this.holder = responseHolder;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        RequestContinuation continuation = (RequestContinuation) e((E2.n_2) scope, (m2.d_2) completion);
        j2.g_2 unit = j2.g_2.c;
        continuation.j(unit);
        return unit;
    }

    @Override
    public final m2.d_2 e(Object scope, m2.d_2 continuation) {
        return new RequestContinuation(this.handler, this.request, this.holder, continuation);
    }

    @Override
    public final Object j(Object state) {
        M2.i_2.x(state);
        // The holder is always filled with a response before this runs, with -1 marking a failure.
        ApiRequestHandler.applyResponses(this.handler, this.request, (FTResponse) this.holder.b);
        return j2.g_2.c;
    }
}
