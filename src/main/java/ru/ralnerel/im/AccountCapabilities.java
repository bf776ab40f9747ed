package ru.ralnerel.im;

/**
 * Интерфейс для чтения доступных для аккаунта возможностей ядра.
 */

public interface AccountCapabilities {
    int getMaximumMessageLength();

    /**
     * Create, edit and delete are reported separately, so each may be allowed alone.
     */
    boolean canCreateGroup();

    boolean canEditGroup();

    boolean canDeleteGroup();

    boolean canTrackMessageState();

    boolean hasUserInfo();
}
