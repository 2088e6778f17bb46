package com.MiraLor.Latestsong.SAINtJHN;

/**
 * Where a playlist manager is in loading, expanding or saving a playlist. The managers persist it
 * by name, so readStatus can report it from any component.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
} /* PlaylistStatus */
