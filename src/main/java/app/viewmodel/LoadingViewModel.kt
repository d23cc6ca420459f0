/*
 * Holds the loaded flag that LoadingStartJob sets once its wait ends.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LoadingViewModel : ViewModel() {
    val loaded = MutableLiveData(false)
}
