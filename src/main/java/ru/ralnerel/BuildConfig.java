package ru.ralnerel;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
