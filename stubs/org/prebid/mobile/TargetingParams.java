// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.TargetingParams: request targeting.
package org.prebid.mobile;

public final class TargetingParams {

    private static Boolean subjectToCOPPA;

    private TargetingParams() {
    }

    public static void setSubjectToCOPPA(Boolean subjectToCOPPA) {
        TargetingParams.subjectToCOPPA = subjectToCOPPA;
    }
}
