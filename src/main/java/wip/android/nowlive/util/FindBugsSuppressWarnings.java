package wip.android.nowlive.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the FindBugs patterns to ignore on the annotated element. Kept in class files only.
 */
@Retention(RetentionPolicy.CLASS)
public @interface FindBugsSuppressWarnings {
    String[] value();
}
