package org.telvenia.firetv;

/**
 * The subset of {@code R} resource ids this build uses.
 */
public final class R {
    public static final class drawable {
        public static final int banner = 2130771968;
        public static final int ic_launcher = 2130771969;
    }

    /** App name: mirrors {@code app_name} in res/values/strings.xml. */
    public static final class string {
        public static final int app_name = 2130837504;
    }

    /** Network-security-config XML resource. */
    public static final class xml {
        public static final int network_security_config = 2130903040;
    }
}
