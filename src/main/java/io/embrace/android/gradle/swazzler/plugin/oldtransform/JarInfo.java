/*
 * Pairs a JAR name with whether it belongs to the layout before or after AGP 4.2, and maps each
 * JarType to a readable label.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

@Deprecated
public class JarInfo {
    private static final String PRE_AGP_42_LABEL = "Pre AGP 4.2";
    private static final String POST_AGP_42_LABEL = "Post AGP 4.2";
    private static final String UNKNOWN_AGP_LABEL = "Unknown";

    private final String jarName;
    private final JarType type;

    public JarInfo(String jarName, JarType type) {
        this.jarName = jarName;
        this.type = type;
    }

    public String getJarName() {
        return jarName;
    }

    public JarType getJarType() {
        return type;
    }

    public enum JarType {
        PRE_4_2,
        POST_4_2;

        /**
         * Each of the two constants has its own case, so the default label is returned only for a
         * constant added without one.
         */
        String getType() {
            switch (this) {
                case PRE_4_2:
                    return PRE_AGP_42_LABEL;
                case POST_4_2:
                    return POST_AGP_42_LABEL;

                default:
                    return UNKNOWN_AGP_LABEL;
            }
        }
    }

}
