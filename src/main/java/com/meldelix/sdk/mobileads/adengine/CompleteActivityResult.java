/*
 * Turns a completed-activity response into its reward. Only when the response has data holding a
 * "reward" object is an IncentivizedReward built; otherwise getReward returns null.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONObject;

/**
 * The reward granted, from data {"reward": {"name", "amount"}}.
 */
public class CompleteActivityResult extends AdEngineResult {
    private final IncentivizedReward mReward;

    CompleteActivityResult(SimpleHttpResponse response) {
        super(response);
        JSONObject reward = hasData() ? getData().optJSONObject("reward") : null;
        mReward = reward == null ? null : new IncentivizedReward(reward);
    }

    public IncentivizedReward getReward() {
        return mReward;
    }
}
