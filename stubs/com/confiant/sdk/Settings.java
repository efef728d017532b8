// Stand-in for the Confiant ad-quality SDK, com.confiant.sdk.Settings: the property key (and
// options) the SDK is initialised with.
package com.confiant.sdk;

public final class Settings {

    private final String propertyId;
    private final String environment;
    private final String host;
    private final boolean enablePrebid;

    private Settings(String propertyId, String environment, String host, boolean enablePrebid) {
        this.propertyId = propertyId;
        this.environment = environment;
        this.host = host;
        this.enablePrebid = enablePrebid;
    }

    public static Result<Settings, ConfiantError> with(String propertyId) {
        return with(propertyId, null, null, false);
    }

    public static Result<Settings, ConfiantError> with(String propertyId, String environment, String host,
            boolean enablePrebid) {
        if (propertyId == null || propertyId.trim().isEmpty()) {
            return new Result.Failure<>(new ConfiantError(ConfiantError.INVALID_SETTINGS, "Empty property id"));
        }
        return new Result.Success<>(new Settings(propertyId, environment, host, enablePrebid));
    }
}
