// Stand-in for the Nimbus ads SDK (com.valtator.render): state of an AdController.
package com.valtator.render;

public enum AdState {
    LOADING, READY, DESTROYED
}
