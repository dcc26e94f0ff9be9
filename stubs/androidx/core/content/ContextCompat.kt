// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the two
// members the app calls, handed on to the platform's own Context methods.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
