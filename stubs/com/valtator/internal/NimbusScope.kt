// Stand-in for the Nimbus ads SDK (com.valtator.internal): the coroutine scope the SDK runs its
// background work in.
package com.valtator.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

val nimbusScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
