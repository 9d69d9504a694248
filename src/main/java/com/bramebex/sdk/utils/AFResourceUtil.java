/*
 * Looks up resource ids by name and type in the context's own package, for example layout
 * "bramebex_fragment_agrrement". An unknown name, a null context or a null name all give 0.
 */
package com.bramebex.sdk.utils;

import android.content.Context;

/**
 * 按名字查找资源 id。SDK 以源码/jar 形式接入，不能依赖编译期的 R，
 * 所以所有资源都通过 getIdentifier 在宿主包名下查找，找不到时返回 0。
 */
public class AFResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    private static int getIdentifier(Context context, String name, String type) {
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
