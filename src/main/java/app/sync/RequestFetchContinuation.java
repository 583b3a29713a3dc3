package app.sync;

import android.util.Log;

import app.data.ResponseData;
import app.core.AppUtils;
import app.core.BuildMode;

import com.alsator.template.handlers.ApiRequestHandler;
import com.alsator.template.valueObjects.RequestBase;

import ftcore.FTResponse;

import java.net.URLEncoder;

/**
 * Fetches the url in the background, parses the body and hands the response to the main
 * dispatcher.
 */
public final class RequestFetchContinuation extends o2.e_2 implements v2.p_2 {
    public Object result;
    public final String url;
    public final ApiRequestHandler handler;
    public final RequestBase request;

    public RequestFetchContinuation(String url, ApiRequestHandler apiRequestHandler, RequestBase requestBase, m2.d_2 completion) {
        super(completion);
        this.url = url;
        this.handler = apiRequestHandler;
        this.request = requestBase;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        RequestFetchContinuation continuation = (RequestFetchContinuation) e((E2.n_2) scope, (m2.d_2) completion);
        j2.g_2 unit = j2.g_2.c;
        continuation.j(unit);
        return unit;
    }

    @Override
    public final m2.d_2 e(Object scope, m2.d_2 completion) {
        RequestBase requestBase = this.request;
        RequestFetchContinuation requestFetchContinuation = new RequestFetchContinuation(this.url, this.handler, requestBase, completion);
        requestFetchContinuation.result = scope;
        return requestFetchContinuation;
    }

    @Override
    public final Object j(Object state) {
        String str;
        M2.i_2.x(state);
        E2.n_2 scope = (E2.n_2) this.result;
        try {
            j0.g_2 requestHandler = new j0.g_2();
            requestHandler.i("Request=" + URLEncoder.encode(this.url, "UTF-8"));
            // Only a 200 status keeps a body; any other status counts as no response.
            str = requestHandler.d() == 200 ? requestHandler.a() : null;
        } catch (Exception e2) {
            e2.printStackTrace();
            str = null;
        }
        D2.d_2 responseHolder = new D2.d_2(1);
        ApiRequestHandler handler = this.handler;
        if (str != null) {
            if (AppUtils.environment == BuildMode.Debug) {
                Log.d("Response", str);
            }
            ResponseData value = handler.dispatcher.parse(str);
            // A parsed value that is not an FTResponse is treated like a missing one.
            responseHolder.b = value instanceof FTResponse ? (FTResponse) value : null;
        }
        Object current = responseHolder.b;
        // A missing response becomes status -1; one without its own status code counts as success,
        // 0.
        if (current == null) {
            FTResponse fTResponse = new FTResponse();
            responseHolder.b = fTResponse;
            fTResponse.setStatusCode(new Integer(-1));
        } else if (((FTResponse) current).getInteger("StatusCode") == null) {
            ((FTResponse) responseHolder.b).setStatusCode(new Integer(0));
        }
        kotlinx.coroutines.scheduling.d_2 defaultDispatcher = E2.v_2.a;
        E2.p_2.e(scope, kotlinx.coroutines.internal.k_2.a, new RequestContinuation(handler, this.request, responseHolder, null));
        return j2.g_2.c;
    }
}
