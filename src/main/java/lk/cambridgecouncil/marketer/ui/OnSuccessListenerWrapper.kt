package lk.cambridgecouncil.marketer.ui

import com.google.android.gms.tasks.OnSuccessListener

// Adapts a Kotlin function to the Play Services OnSuccessListener interface.
internal class OnSuccessListenerWrapper<T>(private val function: (T) -> Unit) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        // The result is passed unchanged, and exceptions from function are not caught.
        function(result)
    }
}
