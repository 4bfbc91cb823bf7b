package ru.selrenix.nosmoke;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
