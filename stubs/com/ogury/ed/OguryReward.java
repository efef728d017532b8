// Stand-in for the Ogury SDK, com.ogury.ed.OguryReward: the reward of an opt-in video (never granted here).
package com.ogury.ed;

public class OguryReward {
    private OguryReward() {
    }
}
