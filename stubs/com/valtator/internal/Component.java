// Stand-in for the Nimbus ads SDK (com.valtator.internal): an optional SDK part that registers
// itself.
package com.valtator.internal;

public interface Component {
    void install();
}
