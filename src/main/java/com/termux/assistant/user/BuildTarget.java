/*
 * Reports whether the app's recorded installer equals one fixed package name. It uses
 * getInstallSourceInfo on API 30 and later and the older getInstallerPackageName below that; a
 * null installer or any exception gives false.
 */
package com.termux.assistant.user;

import android.content.Context;
import android.os.Build;

/** Откуда установлено приложение. */
public final class BuildTarget {
    private BuildTarget() {}

    /** true, только если установщик — RuStore (пакет ru.vk.store). */
    public static boolean isRuStore(Context ctx) {
        try {
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
                    : ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            return "ru.vk.store".equals(installer);
        } catch (Throwable t) {
            return false;
        }
    }
}
