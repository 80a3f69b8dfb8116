// Stand-in for the app framework's class-info annotation, which can't be had here. It only
// carries the four values that the library's classes set, and nothing reads them.
package com.alipay.mobile.framework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface MpaasClassInfo {
    String BundleName();

    String ExportJarName();

    String Level();

    String Product();
}
