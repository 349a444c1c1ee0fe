package cn.calsalio.jibao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
