package app.choreographer

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // The handler is only created here; a failure is swallowed and the result is not kept
        runCatching { createAsyncHandler(Looper.getMainLooper()).asCoroutineDispatcher() }
            .getOrNull()
    }

    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        // Handler.createAsync is looked up by reflection and invoked statically with a null
        // receiver; any lookup or invocation failure propagates to the caller.
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
    }
}
