/*
 * A function object that, when invoked, calls startConnectProcess(false) on the given
 * MainViewModel.
 */
package app.viewmodel

import com.fenvetor.vpn.fast.viewmodel.MainViewModel

class MainCloseAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startConnectProcess(false)
    }
}
